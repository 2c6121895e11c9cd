package com.obtazo.library.util;

import android.text.TextUtils;

public final class StringUtil
{
	/**
	 * true for null and "".
	 */
	public static boolean isEmpty(String text)
	{
		return TextUtils.isEmpty(text);
	}
}
