package com.obtazo.library.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.OverScroller;

/**
 * ViewPager that can be dragged past its first and last page and springs back on release.
 */
public class OverScrollViewPager extends ViewPager
{
	/**
	 * Finger movement past an edge is divided by SPEED, so a 30 px drag moves 10 px.
	 */
	private static final short SPEED = 3;

	private OverScroller mScroller;

	private GestureDetector gestureDetector;

	/**
	 * Offset past the edge: negative before the first page, positive after the last, 0 at rest.
	 */
	private float overScrollX;

	/**
	 * The pager's own scrollX at the edge, where overScrollX is 0.
	 */
	private int edgeScrollX;

	private int scrollState = SCROLL_STATE_IDLE;

	public OverScrollViewPager(Context context)
	{
		super(context);
		init();
	}

	public OverScrollViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		// The platform glow is turned off because the bounce is drawn here.
		setOverScrollMode(OVER_SCROLL_NEVER);
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				return overScroll(distanceX);
			}
		});
		mScroller = new OverScroller(getContext());
		// Only a drag the pager itself has taken may overscroll.
		addOnPageChangeListener(new SimpleOnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state)
			{
				scrollState = state;
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && !mScroller.isFinished())
		{
			// A new touch ends the bounce at once, so the pager starts from its page.
			mScroller.abortAnimation();
			setOverScrollX(0);
		}
		boolean result = super.onInterceptTouchEvent(ev);
		// Every event reaches either this method or onTouchEvent, so the detector sees each
		// once. The down event always comes here first.
		gestureDetector.onTouchEvent(ev);
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (ev.getActionMasked() != MotionEvent.ACTION_DOWN)
		{
			gestureDetector.onTouchEvent(ev);
		}
		if (overScrollX == 0)
		{
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The pager is put back at its edge and told the drag was cancelled, so it ends the
			// drag on the current page. Then the offset returns to 0 over 400 ms.
			int from = (int) overScrollX;
			setOverScrollX(0);
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			if (from != 0)
			{
				setOverScrollX(from);
				mScroller.startScroll(from, 0, -from, 0, 400);
				invalidate();
			}
			break;
		}
		// While an offset is held the pager does not see the moves, so it does not clamp the
		// offset away.
		return true;
	}

	@Override
	public void computeScroll()
	{
		if (!mScroller.isFinished() && mScroller.computeScrollOffset())
		{
			setOverScrollX(mScroller.getCurrX());
			postInvalidate();
			return;
		}
		super.computeScroll();
	}

	private void setOverScrollX(float x)
	{
		if (overScrollX == 0)
		{
			if (x == 0)
			{
				return;
			}
			// Leaving the edge: the pager's scroll position there is the base of the offset.
			edgeScrollX = getScrollX();
		}
		overScrollX = x;
		scrollTo(edgeScrollX + (int) x, getScrollY());
	}

	private boolean overScroll(float distanceX)
	{
		// distanceX is positive when the finger moves left. Each side is clamped at 0, so a
		// reverse drag hands the pager back its normal paging.
		if (overScrollX == 0 && scrollState != SCROLL_STATE_DRAGGING)
		{
			return false;
		}
		boolean atFirst = !canScrollHorizontally(-1);
		boolean atLast = !canScrollHorizontally(1);
		float x = overScrollX;
		if (overScrollX == 0 && atFirst && atLast)
		{
			x += distanceX / SPEED;
		}
		else if (overScrollX < 0 || overScrollX == 0 && atFirst && distanceX < 0)
		{
			x += distanceX / SPEED;
			if (x > 0)
			{
				x = 0;
			}
		}
		else if (overScrollX > 0 || overScrollX == 0 && atLast && distanceX > 0)
		{
			x += distanceX / SPEED;
			if (x < 0)
			{
				x = 0;
			}
		}
		else
		{
			return false;
		}
		setOverScrollX(x);
		return true;
	}
}
