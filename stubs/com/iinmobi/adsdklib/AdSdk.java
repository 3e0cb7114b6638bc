/*
 * Stand-in for the ad SDK, which is not rebuilt here: it starts no ad service and shows no
 * floating ad, so both calls do nothing.
 */
package com.iinmobi.adsdklib;

import android.app.Activity;

public class AdSdk {
	public static void initSdk(Activity activity) {
	}

	public static void dismissFloat(Activity activity) {
	}
}
