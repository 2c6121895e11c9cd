package com.obtazo.library.interfaces;

import com.obtazo.library.listener.OnRefreshListener;

/**
 * A view with a pull-to-refresh header.
 */
public interface Refreshable extends AdapterViewInterface
{
	/**
	 * Ends a running refresh and hides the header.
	 *
	 * @return true if a refresh was running, false otherwise
	 */
	boolean refreshComplete();

	void setOnRefreshListener(OnRefreshListener onRefreshListener);

	/**
	 * Replaces the header's arrow image.
	 */
	void setRefreshIcon(int resId);

	void setRefreshable(boolean refreshable);
}
