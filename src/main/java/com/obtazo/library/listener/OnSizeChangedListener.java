package com.obtazo.library.listener;

import android.view.View;

/**
 * Size changes of a view, as passed to View.onSizeChanged.
 */
public interface OnSizeChangedListener
{
	void sizeChanged(View v, int w, int h, int oldw, int oldh);
}
