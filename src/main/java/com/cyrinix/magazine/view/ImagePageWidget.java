/*
 * Shows one page bitmap at a time and slides between pages. Taps, flings, long presses and callers
 * reach moveTo or autoFlipTo, and both end in show. show swaps the bitmap, saves the index through
 * MagazineConfig and reports it to the main activity. While a flip runs, __direction and
 * __progress drive onDraw to place both bitmaps, and a second flip is refused until the first
 * ends.
 */
package com.cyrinix.magazine.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.cyrinix.magazine.util.Application;
import com.cyrinix.magazine.util.MagazineConfig;

/**
 * Draws the current page. A tap shows or hides the toolbar, a horizontal swipe flips by one page
 * and a long press opens the page's link.
 */
public class ImagePageWidget extends View {
	private int					__index = 0;
	private Bitmap				__page = null;
	private Bitmap				__nextPage = null;
	// 1 while flipping forward, -1 while flipping back, 0 when no flip runs
	private int					__direction = 0;
	/**
	 * Fraction of the running flip, from 0 to 1. It stays at 1 after a flip, but onDraw multiplies
	 * it by __direction, which is 0 then, so the offset is 0.
	 */
	private float				__progress = 0;
	private GestureDetector		__gestures;

	public ImagePageWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		__gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			public boolean onDown(MotionEvent e) {
				// Returning true on down keeps the detector receiving the rest of the gesture;
				// otherwise taps, flings and long presses would never be reported.
				return true;
			}

			public boolean onSingleTapUp(MotionEvent e) {
				Application.mainActivity.showOrHideToolbar();
				return true;
			}

			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only mostly horizontal flings flip. A leftward fling has negative velocity and
				// moves forward one page; a rightward fling moves back.
				if (Math.abs(velocityX) > Math.abs(velocityY)) {
					autoFlipBy(velocityX < 0 ? 1 : -1);
				}
				return true;
			}

			public void onLongPress(MotionEvent e) {
				Application.mainActivity.startUrl(ImageResource.Instance().getLink(__index));
			}
		});
	}

	public int ImageCount() {
		return ImageResource.Instance().imageCount();
	}

	public void refresh() {
		moveTo(MagazineConfig.getImageIndex());
	}

	public void moveTo(int index) {
		// Out-of-range indices are ignored, so the current page stays shown.
		if (ImageResource.Instance().isEffective(index)) {
			show(index, ImageResource.Instance().getPage(index));
		}
	}

	public void autoFlipBy(int delta) {
		autoFlipTo(__index + delta);
	}

	/**
	 * The new page slides in over 300 ms; meanwhile the activity is told it is busy and further
	 * flips are dropped.
	 */
	public void autoFlipTo(final int index) {
		// A flip starts only when none is running, the target differs from the current page and
		// lies within the page count.
		if (__direction == 0 && index != __index && ImageResource.Instance().isEffective(index)) {
			__direction = index > __index ? 1 : -1;
			__nextPage = ImageResource.Instance().getPage(index);
			Application.mainActivity.setBusy(true);
			ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
			animator.setDuration(300);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator animation) {
					__progress = (Float)animation.getAnimatedValue();
					invalidate();
				}
			});
			animator.addListener(new AnimatorListenerAdapter() {
				public void onAnimationEnd(Animator animation) {
					Application.mainActivity.setBusy(false);
					// Hands the preloaded bitmap to show, which clears __direction, so the next
					// flip is allowed and onDraw stops offsetting.
					show(index, __nextPage);
				}
			});
			animator.start();
		}
	}

	private void show(int index, Bitmap page) {
		// The old bitmap is recycled unless it is the same object being shown again, which would
		// otherwise recycle the page just set.
		if (__page != null && __page != page) {
			__page.recycle();
		}
		__page = page;
		__nextPage = null;
		__direction = 0;
		__index = index;
		MagazineConfig.setImageIndex(index);
		invalidate();
		Application.mainActivity.setImageProgress(index);
	}

	public void freeBitmaps() {
		if (__page != null) {
			__page.recycle();
		}
		if (__nextPage != null) {
			__nextPage.recycle();
		}
		__page = null;
		__nextPage = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int iWidth = getWidth();
		// For example, with width 480, progress 0.5 and direction 1, the offset is 240. The
		// current page is drawn at -240..240 and the next at 240..720. With direction -1 the
		// offset is -240, so the current page sits at 240..720 and the previous one at -240..240.
		int iOffset = (int)(__progress * iWidth) * __direction;
		if (__page != null) {
			canvas.drawBitmap(__page, null, new Rect(-iOffset, 0, iWidth - iOffset, getHeight()), null);
		}
		if (__nextPage != null) {
			int iLeft = __direction * iWidth - iOffset;
			canvas.drawBitmap(__nextPage, null, new Rect(iLeft, 0, iLeft + iWidth, getHeight()), null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return __gestures.onTouchEvent(event);
	}
}
