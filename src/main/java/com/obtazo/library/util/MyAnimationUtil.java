package com.obtazo.library.util;

import android.view.View;

/**
 * Fades views in and out.
 */
public class MyAnimationUtil
{
	private static final long DURATION = 200;

	/**
	 * Makes the view VISIBLE and fades it in. A hide still running is cancelled, so it does not
	 * make the view GONE afterwards; the fade then starts from the alpha the hide had reached.
	 */
	public static void show(View view)
	{
		view.animate().cancel();
		if (view.getVisibility() != View.VISIBLE || view.getAlpha() >= 1f)
		{
			view.setAlpha(0f);
		}
		view.setVisibility(View.VISIBLE);
		view.animate().alpha(1f).setDuration(DURATION).start();
	}

	/**
	 * Fades the view out and makes it GONE. A view that is not VISIBLE is made GONE at once,
	 * without showing it again for the fade.
	 */
	public static void hide(final View view)
	{
		view.animate().cancel();
		if (view.getVisibility() != View.VISIBLE)
		{
			view.setVisibility(View.GONE);
			view.setAlpha(1f);
			return;
		}
		view.animate().alpha(0f).setDuration(DURATION).withEndAction(new Runnable()
		{
			@Override
			public void run()
			{
				// Full alpha again, so a later setVisibility(VISIBLE) shows the view.
				view.setVisibility(View.GONE);
				view.setAlpha(1f);
			}
		}).start();
	}
}
