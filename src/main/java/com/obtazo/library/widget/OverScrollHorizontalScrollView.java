/*
 * Replaces HorizontalScrollView's own touch scrolling with a GestureDetector and an OverScroller.
 * onScroll moves a tracked scrollX that is damped past either edge. onFling runs the scroller with
 * 50dp of overshoot. scrollBack animates back into range after release or once an animation ends.
 * computeScroll applies the scroller's position through onOverScrolled and otherwise defers to the
 * parent's scrolling. Scroll changes are passed to an optional OnScrollListener.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;

import com.obtazo.library.interfaces.ListSaveInstanceStateInterface;
import com.obtazo.library.listener.OnScrollListener;
import com.obtazo.library.util.DipUtil;

public final class OverScrollHorizontalScrollView extends HorizontalScrollView
		implements GestureDetector.OnGestureListener, ListSaveInstanceStateInterface {
	/**
	 * Damping divisor for drags beyond an edge: a 30px move shifts the content 10px.
	 */
	private static final short SPEED = 3;

	private OverScroller mScroller;
	/**
	 * Tracked horizontal offset, which may fall outside the content range. It is resynced from
	 * getScrollX on every DOWN.
	 */
	private float scrollX;

	private GestureDetector gestureDetector;

	private boolean isTouching;

	private OnScrollListener onScrollListener;

	public OverScrollHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public OverScrollHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OverScrollHorizontalScrollView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setFadingEdgeLength(0);
		setOverScrollMode(OVER_SCROLL_NEVER);

		gestureDetector = new GestureDetector(getContext(), this);
		mScroller = new OverScroller(getContext());
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
			int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// Touch-driven over-scroll from the base class is swallowed, so only the gesture detector
		// moves content during a drag; other over-scrolls may reach a third of the width.
		if (isTouchEvent) {
			return true;
		}

		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
				scrollRangeX, scrollRangeY, getWidth() / 3, maxOverScrollY,
				isTouchEvent);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener != null) {
			onScrollListener.onScroll(this, l, t, oldl, oldt);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Every event reaches the gesture detector, even drags that start over children.
		onTouchEvent(ev);
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(event);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				isTouching = true;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				isTouching = false;
				// If a bounce back started, the release is consumed so the base class does not
				// also react to it.
				if (scrollBack()) {
					return true;
				}
				break;
			}
		}

		return super.onTouchEvent(event);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	/**
	 * Returns whether an animation started. Negative offsets and content no wider than the view go
	 * back to 0. Otherwise, with width 300, content 1000 and scrollX 750, 750 + 300 > 1000, so it
	 * animates by 1000 - 300 - 750 = -50 to 700.
	 */
	protected boolean scrollBack() {
		boolean result = false;
		if (getChildCount() > 0) {
			if (scrollX < 0) {
				mScroller.startScroll((int) scrollX, 0, -(int) scrollX, 0, 400);
				invalidate();
				result = true;
			} else {
				int width = getWidth();
				View contentView = getChildAt(0);
				if (contentView.getWidth() <= width) {
					mScroller
							.startScroll((int) scrollX, 0, -(int) scrollX, 0, 400);
					invalidate();
					result = true;
				} else if (!(scrollX + width <= contentView.getWidth())) {
					mScroller.startScroll((int) scrollX, 0,
							contentView.getWidth() - width - (int) scrollX, 0,
							400);
					invalidate();
					result = true;
				}
			}
		}

		return result;
	}

	/** 滚动效果计算 */
	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollX = mScroller.getCurrX();

			onOverScrolled((int) scrollX, 0, false, false);

			/** 更新界面 */
			postInvalidate();
		} else {
			// The parent's scroller runs smoothScrollTo and arrow-key scrolls.
			super.computeScroll();
			// Once a fling or bounce finishes with no finger down, any leftover overshoot is
			// pulled back into range.
			if (!isTouching) {
				scrollBack();
			}
		}
	}

	private boolean isAtLeft() {
		return !canScrollHorizontally(-1);
	}

	private boolean isAtRight() {
		return !canScrollHorizontally(1);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		boolean atLeft = isAtLeft();
		boolean atRight = isAtRight();
		// Largest in-range scroll offset.
		int right = getChildAt(0).getWidth() - getWidth();

		// Content that fits on both sides follows the damped drag freely. At an edge moving
		// outward, or already past it, movement is damped and clamped at that edge. Elsewhere the
		// content follows the finger 1:1.
		if (atLeft && atRight) {
			scrollX += distanceX / SPEED;
		} else if (atLeft && distanceX < 0 || scrollX < 0) {
			scrollX += distanceX / SPEED;
			if (scrollX > 0) {
				scrollX = 0;
			}
		} else if (atRight && distanceX > 0 || scrollX > right) {
			scrollX += distanceX / SPEED;
			if (scrollX < right) {
				scrollX = right;
			}
		} else {
			scrollX += distanceX;
		}

		onOverScrolled((int) scrollX, 0, false, false);

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (getChildCount() > 0) {
			// Flings may overshoot each edge by 50dp; returning false leaves the release to
			// onTouchEvent, which then bounces back.
			int maxOverScrollX = DipUtil.getIntDip(50.0F);
			mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, -maxOverScrollX,
					getChildAt(0).getWidth() - getWidth() + maxOverScrollX, 0,
					0);
			invalidate();
		}
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		mScroller.abortAnimation();
		// The view may have been scrolled from code or restored state since the last drag.
		scrollX = getScrollX();
		return false;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
	}

}
