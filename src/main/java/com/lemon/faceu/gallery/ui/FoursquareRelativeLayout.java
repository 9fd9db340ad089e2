/*
 * Relative layout kept square and animated on touch: a press plays a down animation and a release
 * or cancel plays an up animation.
 */
package com.lemon.faceu.gallery.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.lemon.faceu.gallery.GalleryResource;

public class FoursquareRelativeLayout extends RelativeLayout {
	
	private Animation mDownAnimation;
	private Animation mUpAnimation;

	public FoursquareRelativeLayout(Context context) {
		this(context, null);
	}

	public FoursquareRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FoursquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Passing the width spec for both dimensions sizes the height from the width, so the
		// layout is square.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean result = super.dispatchTouchEvent(event);
		// getAction is not masked, so only single-pointer down, up and cancel match.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (mDownAnimation == null) {
					mDownAnimation = AnimationUtils.loadAnimation(getContext(), GalleryResource.Anim.foursquare_down);
					mDownAnimation.setFillAfter(true);
				}
				startAnimation(mDownAnimation);
				// Returning true on down, whatever the children returned, keeps the rest of the
				// gesture coming here so the up animation can run.
				return true;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (mUpAnimation == null) {
					mUpAnimation = AnimationUtils.loadAnimation(getContext(), GalleryResource.Anim.foursquare_up);
					mUpAnimation.setFillAfter(true);
				}
				// Clearing stops the held down animation before the up one starts.
				clearAnimation();
				startAnimation(mUpAnimation);
				break;
		}
		return result;
	}
	
}
