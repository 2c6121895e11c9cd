package com.obtazo.library.interfaces;

import com.obtazo.library.listener.OnSizeChangedListener;

/**
 * A view that reports its size changes.
 */
public interface ResizeChangeInterface
{
	void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener);
}
