/*
 * Advances a Gallery by one item every three seconds. A Timer thread posts this Runnable to the UI
 * thread, which presses right only while the gallery sits at the window's left edge.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

import java.util.Timer;
import java.util.TimerTask;

public final class AutoFlingGallery extends Gallery implements Runnable {

	/** 自动滚动时间间隔：3000毫秒 **/
	private TimerTask timerTask;
	/** 每次开始时新建，停止时连同线程一起取消 **/
	private Timer timer;

	public AutoFlingGallery(Context context) {
		super(context);
		init();
	}

	public AutoFlingGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoFlingGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setSpacing(0);
		setSoundEffectsEnabled(false);
		setAnimationDuration(3000);
		setUnselectedAlpha(255f);
	}

	/**
	 * Skips super.onScroll, so dragging only notifies the listener and never moves the items.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (onScrollListener != null) {
			onScrollListener.onGalleryScroll();
		}
		return true;
	}

	public void startAutoFling() {
		// Only one timer runs at a time, and only while the adapter has items; the first tick
		// comes after 3000 ms.
		if (timerTask == null && getAdapter() != null
				&& !getAdapter().isEmpty()) {
			timer = new Timer();
			timer.schedule(timerTask = new TimerTask() {
				@Override
				public void run() {
					post(AutoFlingGallery.this);
				}
			}, 3000, 3000);
		}
	}

	@Override
	public void run() {
		if (getBottom() > getHeight() >> 1) {//only visible
			int[] p = new int[2];
			getLocationInWindow(p);
			// Ticks are skipped while the left edge is anywhere but window x 0; the right key
			// press selects the next item.
			if (p[0] == 0) {
				onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
			}
		}
	}

	/**
	 * Cancels the task and its Timer, ending the timer thread, so startAutoFling can start a fresh
	 * one.
	 */
	public void stopAutoFling() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
			timer.cancel();
		}
	}

	private OnScrollListener onScrollListener;

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	public interface OnScrollListener {
		public void onGalleryScroll();
	}
}
