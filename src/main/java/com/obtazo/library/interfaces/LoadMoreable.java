package com.obtazo.library.interfaces;

import com.obtazo.library.listener.OnLoadMoreListener;

/**
 * A view that asks its listener for more data when scrolled to its end.
 */
public interface LoadMoreable extends AdapterViewInterface
{
	void setHasMore(boolean hasMore);

	/**
	 * Must be called after every load, so the next one can start.
	 */
	void loadMoreComplete();

	void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener);
}
