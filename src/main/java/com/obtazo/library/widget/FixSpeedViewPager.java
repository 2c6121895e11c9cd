package com.obtazo.library.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.lang.reflect.Field;

/**
 * ViewPager whose page changes take a fixed time, set by setFlingDuration (1000 ms by default).
 */
public class FixSpeedViewPager extends ViewPager
{
	protected FixSpeedScroller mScroller;

	public FixSpeedViewPager(Context context)
	{
		super(context);
		init();
	}

	public FixSpeedViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		mScroller = new FixSpeedScroller(getContext());
		mScroller.mDuration = 1000;
		try
		{
			Field mField;
			// Swaps ViewPager's private mScroller for the FixSpeedScroller. If the field is
			// missing, the error is printed and the default scroller stays.
			mField = ViewPager.class.getDeclaredField("mScroller");
			mField.setAccessible(true);
			mField.set(this, mScroller);
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 滑动动画时间
	 * 
	 * @param duration
	 */
	public void setFlingDuration(int duration)
	{
		// AutoFlingViewPager also adds mDuration to its timer period at the next start.
		mScroller.mDuration = duration;
	}
}
