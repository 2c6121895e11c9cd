package com.obtazo.library.widget;

import android.content.Context;
import android.widget.Scroller;

/**
 * Scroller whose scrolls all take mDuration ms, whatever duration is asked for.
 */
public class FixSpeedScroller extends Scroller
{
	/**
	 * Duration of every scroll in ms; the owner sets it.
	 */
	int mDuration = 250;

	public FixSpeedScroller(Context context)
	{
		super(context);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy)
	{
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration)
	{
		super.startScroll(startX, startY, dx, dy, mDuration);
	}
}
