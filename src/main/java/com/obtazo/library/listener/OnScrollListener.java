package com.obtazo.library.listener;

import android.view.View;

/**
 * Scroll position changes of a scroll view, as passed to View.onScrollChanged.
 */
public interface OnScrollListener
{
	void onScroll(View v, int l, int t, int oldl, int oldt);
}
