/*
 * Stand-in for the ad network's AdView, which is not rebuilt here: a plain placeholder that shows
 * the word "Ad" (given by the layout) and takes touches. It loads and shows no ads.
 */
package com.admoda;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
