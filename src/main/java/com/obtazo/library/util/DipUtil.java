package com.obtazo.library.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.obtazo.library.abs.AbsApplication;

/**
 * dp to px and the screen size in px for the current orientation, with no Context, so field
 * initializers can use them.
 */
public final class DipUtil
{
	private static DisplayMetrics getMetrics()
	{
		Resources resources = AbsApplication.getInstance() != null ? AbsApplication.getInstance().getResources() : Resources.getSystem();
		return resources.getDisplayMetrics();
	}

	/**
	 * Rounded, so 1 dp never becomes 0 px.
	 */
	public static int getIntDip(float dip)
	{
		return Math.round(dip * getMetrics().density);
	}

	public static int getScreenWidth()
	{
		return getMetrics().widthPixels;
	}

	public static int getScreenHeight()
	{
		return getMetrics().heightPixels;
	}
}
