/*
 * Static helpers shared across the app: they hold the application context and the main activity,
 * and they cover full-screen setup, short toasts, the SD-card state, the thumbnail-strip flag and
 * the screen width. showHint, getShowThumbnail and every MagazineConfig call dereference context,
 * so it must be set before any of them runs.
 */
package com.cyrinix.magazine.util;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.cyrinix.magazine.main.MagazineActivity;
import com.cyan.adultimages.vpussy.R;

public class Application {
	public static Context				context = null;
	/**
	 * Gesture callbacks in ImagePageWidget call into this activity, so it must be set before the
	 * page view gets touches or changes page.
	 */
	public static MagazineActivity		mainActivity = null;

	/**
	 * This must run before setContentView, since window features cannot be requested later.
	 */
	public static void setFullScreen(Activity activity) {
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static void showHint(int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static boolean SDCardExists() {
		// Only a read-write mount counts, because MEDIA_MOUNTED_READ_ONLY is a separate state and
		// yields false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean getShowThumbnail() {
		// The flag is read through the shared context instead of an activity, so replacing context
		// changes what this returns.
		return context.getResources().getBoolean(R.bool.show_thumbnail);
	}

	public static int getScreenWidth(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}
}
