package com.obtazo.library.util;

/**
 * Called by the library's screens and fragments as they are destroyed; it holds nothing of
 * theirs, so there is nothing to release.
 */
public final class DestoryUtil
{
	public static void onDestory(Object object)
	{
	}
}
