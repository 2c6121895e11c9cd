package com.obtazo.library.util;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

public class ViewUtil
{
	/**
	 * Measures a view that is not laid out yet, so getMeasuredHeight() gives its natural
	 * height. A positive width or height in its layout params is kept; anything else is
	 * measured unbounded.
	 */
	public static void measureViewHeight(View view)
	{
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		int widthSpec;
		int heightSpec;
		if (lp != null && lp.width > 0)
		{
			widthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
		}
		else
		{
			widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		if (lp != null && lp.height > 0)
		{
			heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
		}
		else
		{
			heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		view.measure(widthSpec, heightSpec);
	}
}
