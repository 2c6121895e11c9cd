/*
 * Pages a ViewPager forward on a timer and pauses while the user touches it. startAutoFling sets
 * startFling and starts a Timer whose task posts this Runnable to the UI thread. Touch-down
 * cancels the timer and touch-up restarts it while startFling holds; stopAutoFling or detaching
 * clears the flag. run() advances only when activated and idle, wrapping past the last page to
 * page 0.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.Timer;
import java.util.TimerTask;

public final class AutoFlingViewPager extends FixSpeedViewPager implements Runnable, GestureDetector.OnGestureListener {

	/**
	 * When false, onTouchEvent returns false at once, so the pager ignores drags there and those
	 * touches no longer pause the timer.
	 */
	private boolean canScrollByTouch = true;
	/**
	 * Delay in ms before the first advance; it is read only when a timer starts, so setDuration
	 * applies from the next start.
	 */
	private long duration = 3000L;
	private TimerTask timerTask;
	/**
	 * startFling is the caller's request and survives touch pauses; isAlwayFling drops the
	 * window-position check in run().
	 */
	private boolean startFling, isAlwayFling;
	private OnPageChangeListener onPageChangeListener;
	/**
	 * Registered on the pager itself; it keeps scroll_state current and forwards each event to the
	 * one listener from setOnPageChangeListener.
	 */
	private final OnPageChangeListener interalOnPageChangeListener = new OnPageChangeListener() {

		@Override
		public void onPageSelected(int arg0) {
			if (onPageChangeListener != null) {
				onPageChangeListener.onPageSelected(arg0);
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			if (onPageChangeListener != null) {
				onPageChangeListener.onPageScrolled(arg0, arg1, arg2);
			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			scroll_state = arg0;
			if (onPageChangeListener != null) {
				onPageChangeListener.onPageScrollStateChanged(arg0);
			}
		}
	};

	private int scroll_state = SCROLL_STATE_IDLE;

	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * if true，auto fling viewPager
	 * 
	 * @param isAlwayFling
	 */
	public void setAlwayFling(boolean isAlwayFling) {
		this.isAlwayFling = isAlwayFling;
	}

	/**
	 * One per scheduled task, so stopping ends its thread too.
	 */
	private Timer timer;

	public AutoFlingViewPager(Context context) {
		super(context);
		init();
	}

	public AutoFlingViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private GestureDetector gestureDetector;

	private void init() {
		gestureDetector = new GestureDetector(getContext(), this);
		super.addOnPageChangeListener(interalOnPageChangeListener);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent arg0) {
		// Pauses and resumes here only while the pager does not intercept; once it does,
		// onTouchEvent handles the gesture.
		boolean result = super.onInterceptTouchEvent(arg0);
		if (!result) {
			switch (arg0.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (startFling) {
					stopAutoFlingInternal();
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Re-enable auto-sliding of images.
				if (startFling) {
					startAutoFlingInternal();
				}
				break;

			default:
				break;
			}
		}
		return result;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Clears startFling, so reattaching does not resume auto-paging until startAutoFling is
		// called again.
		stopAutoFling();
	}

	@Override
	public boolean onTouchEvent(MotionEvent arg0) {
		
		if(!canScrollByTouch)
			return false;
		
		switch (arg0.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (startFling) {
				stopAutoFlingInternal();
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Re-enable auto-sliding of images.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			if (startFling) {
				startAutoFlingInternal();
			}
			break;

		default:
			break;
		}
		// The gesture callbacks below all return false, so the detector only reports scrolls and
		// flings to the scroll listener before super handles the event.
		if (gestureDetector.onTouchEvent(arg0))
			return false;
		return super.onTouchEvent(arg0);
	}
	
	public void startAutoFling() {
		startFling = true;
		startAutoFlingInternal();
	}

	private void startAutoFlingInternal() {
		// The timerTask check keeps at most one timer; setActivated(true) sets the state run()
		// requires.
		if (timerTask == null && getAdapter() != null && getAdapter().getCount() != 0) {
			setActivated(true);
			timer = new Timer();
			// The period adds mScroller.mDuration to the delay: with duration 3000 and mDuration
			// 500, the first tick comes at 3000 ms and later ones every 3500 ms.
			timer.schedule(timerTask = new TimerTask() {
				@Override
				public void run() {
					post(AutoFlingViewPager.this);
				}
			}, duration, duration + mScroller.mDuration);
		}
	}

	@Override
	public void run() {
		// Idle only, so a tick never cuts into a drag or a settling scroll.
		if (isActivated() && (scroll_state == SCROLL_STATE_IDLE)) {
			if (getBottom() > getHeight() >> 1) {
				if (isAlwayFling) {
					setCurrentItem(getCurrentItem() + 1, true);
				} else {
					int[] p = new int[2];
					getLocationInWindow(p);
					if (p[0] == 0) {
						setCurrentItem(getCurrentItem() + 1, true);
					}
				}
			}
		}
	}
	
	@Override
	public void setCurrentItem(int arg0, boolean arg1) {
		// Smooth moves past the end wrap to 0: with 5 pages, setCurrentItem(5, true) goes to page
		// 0, while non-smooth calls pass the index through.
		super.setCurrentItem(arg1 && getAdapter() != null && arg0 >= getAdapter().getCount() ? 0 
				: arg0 , arg1);
	}

	public void stopAutoFling() {
		startFling = false;
		stopAutoFlingInternal();
	}
	
	public boolean isFling(){
		return startFling;
	}

	private void stopAutoFlingInternal() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
			timer.cancel();
		}
	}

	private OnViewPagerScrollListener onViewPagerScrollListener;

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (onViewPagerScrollListener != null) {
			onViewPagerScrollListener.onViewPagerScroll();
			return false;
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (onViewPagerScrollListener != null) {
			onViewPagerScrollListener.onViewPagerScroll();
			return false;
		}
		return false;
	}

	/**
	 * Replaces rather than adds: only the last listener set gets events, through the internal
	 * listener.
	 */
	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.onPageChangeListener = listener;
	}

	public void setOnViewPagerScrollListener(OnViewPagerScrollListener l) {
		this.onViewPagerScrollListener = l;
	}

	public interface OnViewPagerScrollListener {
		public void onViewPagerScroll();

	}

	public void setCanScrollByTouch(boolean canScrollByTouch) {
		this.canScrollByTouch = canScrollByTouch;
	}
	
	
}
