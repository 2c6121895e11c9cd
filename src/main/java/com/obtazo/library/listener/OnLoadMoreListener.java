package com.obtazo.library.listener;

import com.obtazo.library.interfaces.LoadMoreable;

public interface OnLoadMoreListener
{
	/**
	 * The view has reached its end. Call loadMoreComplete on it when the load is done.
	 */
	void onLoadMore(LoadMoreable view);
}
