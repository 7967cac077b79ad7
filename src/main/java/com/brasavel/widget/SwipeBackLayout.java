package com.brasavel.widget;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Root layout that closes its activity when the page is dragged to the right: a horizontal drag
 * moves the first child along, and a release past a third of the width (or a fast swipe) slides
 * it out and finishes the activity; otherwise it slides back. While the page moves, a context that
 * implements SwipeBackListener is told the position. setEnabled(false) turns swiping off.
 */
public class SwipeBackLayout extends FrameLayout {
	private static final float CLOSE_FRACTION = 1f / 3;

	private final int mTouchSlop;
	private final int mMinFling;
	private float mDownX, mDownY;
	private long mDownTime;
	private boolean mDragging;

	public interface SwipeBackListener {
		/**
		 * fractionAnchor: drag distance over the close distance (1 = will close);
		 * fractionScreen: drag distance over the width (0 = at rest).
		 */
		void onViewPositionChanged(float fractionAnchor, float fractionScreen);
	}

	public SwipeBackLayout(Context context) {
		this(context, null);
	}

	public SwipeBackLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFling = vc.getScaledMinimumFlingVelocity();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isEnabled() || getChildCount() == 0) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownTime = ev.getEventTime();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY) * 2) {
				mDragging = true;
			}
			break;
		default:
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled()) {
			return false;
		}
		if (!mDragging) {
			// Drags that start where no child takes the touch arrive here without interception.
			onInterceptTouchEvent(ev);
			if (!mDragging) {
				return true;
			}
		}
		float dx = Math.max(0, ev.getX() - mDownX);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			moveTo(dx);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			long time = Math.max(1, ev.getEventTime() - mDownTime);
			boolean fast = dx * 1000 / time > mMinFling * 10;
			boolean close = ev.getActionMasked() == MotionEvent.ACTION_UP
					&& (dx > getWidth() * CLOSE_FRACTION || fast);
			settle(dx, close ? getWidth() : 0);
			break;
		default:
			break;
		}
		return true;
	}

	private void moveTo(float x) {
		View page = getChildAt(0);
		page.setTranslationX(x);
		int width = Math.max(1, getWidth());
		if (getContext() instanceof SwipeBackListener) {
			((SwipeBackListener) getContext()).onViewPositionChanged(
					Math.min(1f, x / (width * CLOSE_FRACTION)), x / width);
		}
	}

	private void settle(float from, final float to) {
		ValueAnimator animator = ValueAnimator.ofFloat(from, to);
		animator.setDuration(200);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float x = (Float) animation.getAnimatedValue();
				moveTo(x);
				if (x == to && to > 0 && getContext() instanceof Activity) {
					Activity activity = (Activity) getContext();
					activity.finish();
					activity.overridePendingTransition(0, 0);
				}
			}
		});
		animator.start();
	}
}
