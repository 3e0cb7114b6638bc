package com.cyrinix.magazine.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A paint for text on a canvas at (x, y) in a colour; the toolbar uses it without a canvas, only
 * to measure text.
 */
public class PaintContext {
	private Paint		__paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PaintContext(Canvas canvas, int x, int y, int color) {
		__paint.setColor(color);
	}

	public void initTypeface(int size, int style) {
		__paint.setTypeface(Typeface.defaultFromStyle(style));
		__paint.setTextSize(size);
	}

	public int getStringWidth(String text) {
		return (int)Math.ceil(__paint.measureText(text));
	}
}
