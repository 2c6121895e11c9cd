package com.obtazo.library.interfaces;

import android.view.View;

/**
 * A scrolling view that lets others watch its touch events, as NestedScrollHelper does.
 */
public interface ScrollableView
{
	/**
	 * The view itself.
	 */
	View getView();

	/**
	 * Adds a listener that sees every touch event before the view handles it.
	 */
	void addOnTouchListener(View.OnTouchListener listener);
}
