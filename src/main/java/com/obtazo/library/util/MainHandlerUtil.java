/*
 * Posts, delays or removes runnables on the main thread through one shared Handler, so code on any
 * thread can reach the UI.
 */
package com.obtazo.library.util;

import android.os.Handler;
import android.os.Looper;

/**
 * One Handler on the main looper, usable from any thread.
 */
public final class MainHandlerUtil
{
	private static final Handler handler = new Handler(Looper.getMainLooper());

	public static void post(Runnable runnable)
	{
		handler.post(runnable);
	}

	public static void postDelayed(Runnable runnable, long delayMillis)
	{
		handler.postDelayed(runnable, delayMillis);
	}

	public static void removeCallbacks(Runnable runnable)
	{
		// Drops only pending runs of this same Runnable instance.
		handler.removeCallbacks(runnable);
	}
}
