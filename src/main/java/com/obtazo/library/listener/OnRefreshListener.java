package com.obtazo.library.listener;

import com.obtazo.library.interfaces.Refreshable;

public interface OnRefreshListener
{
	/**
	 * A refresh has started. Call refreshComplete on the view when it is done.
	 */
	void onHeaderRefresh(Refreshable view);
}
