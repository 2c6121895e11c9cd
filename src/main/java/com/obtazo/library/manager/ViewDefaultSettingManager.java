package com.obtazo.library.manager;

/**
 * App-wide defaults for the library's widgets. Set them once, before the widgets are created;
 * each value read as unset keeps the widget's own default.
 */
public class ViewDefaultSettingManager
{
	/**
	 * Load-more footer text when there is no more data; null means "已无更多数据".
	 */
	public static CharSequence loadmore_text_nomore;

	/**
	 * Load-more footer text while more data can load; null means "正在加载更多".
	 */
	public static CharSequence loadmore_text_loading;

	/**
	 * Load-more footer text colour as ARGB; 0 means unset.
	 */
	public static int loadmore_text_color;

	/**
	 * Load-more footer text size in sp; 0 means unset.
	 */
	public static float loadmore_text_size;

	/**
	 * Drawable resource of the pull-to-refresh arrow; 0 means the layout's own.
	 */
	public static int refresh_icon_res;
}
