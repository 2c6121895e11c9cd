/*
 * Wraps a GridView so that scrolling to within one item of the end asks a listener for more data.
 * It also pauses the adapter's image loading while the grid moves, and resumes it for the visible
 * range when scrolling stops or the data changes. The grid listens to its own scroll events and
 * passes each one on to a separate outer listener. After a load starts, loadMoreComplete() must be
 * called before another can fire, and setHasMore(true) is needed before the first.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.obtazo.library.R;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.interfaces.AdapterInterface;
import com.obtazo.library.interfaces.LoadMoreable;
import com.obtazo.library.listener.OnLoadMoreListener;

public final class LoadMoreGridView extends GridView implements AbsListView.OnScrollListener,LoadMoreable
{
	private boolean			hasMore;
	private boolean			isLoading;
	private OnScrollListener	onScrollListener;
	private AbsAdapter<?>		adapter;

	public LoadMoreGridView(Context context)
	{
		super(context);
		init();
	}

	public LoadMoreGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public LoadMoreGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		// A cache color hint of 0 makes the scrolling cache transparent.
		setCacheColorHint(0);
		// Below API 19 the selector is replaced with the library's transparent color; from 19 on
		// the default selector is kept but drawn over the items.
		if (Build.VERSION.SDK_INT < 19)
		{
			setSelector(R.color.transparent);
		}
		else
		{
			setDrawSelectorOnTop(true);
		}
	}

	/**
	 * Every adapter must be an AbsAdapter; any other ListAdapter fails this cast with a
	 * ClassCastException.
	 */
	public void setAdapter(ListAdapter adapter)
	{
		setAdapter((AbsAdapter<?>) adapter);
	}

	/**
	 * Moves the data set observer from the old adapter to the new one, so only the current adapter
	 * triggers image reloading; passing null just detaches.
	 */
	public void setAdapter(AbsAdapter<?> adapter)
	{
		if (this.adapter != null)
		{
			this.adapter.unregisterDataSetObserver(observer);
		}

		if (adapter != null)
		{
			adapter.registerDataSetObserver(observer);
		}

		this.adapter = adapter;
		super.setAdapter(adapter);
		// Goes through super because the overridden setOnScrollListener only stores the outer
		// listener; this keeps the grid receiving its own scroll events.
		super.setOnScrollListener(this);
	}
	
	public AdapterInterface<?> getAbsAdapter()
	{
		return adapter;
	}

	public OnLoadMoreListener	onLoadMoreListener;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		if (adapter != null)
			switch (scrollState)
			{
			case OnScrollListener.SCROLL_STATE_IDLE:
				adapter.unlockloadingImageThread(getFirstVisiblePosition(), getLastVisiblePosition());
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				adapter.lockLoadingImageThreadWhenScrolling();
				break;

			case OnScrollListener.SCROLL_STATE_FLING:
				adapter.lockLoadingImageThreadWhenScrolling();
				break;
			}
		if (onScrollListener != null)
			onScrollListener.onScrollStateChanged(view, scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if (hasMore && !isLoading && (onLoadMoreListener != null))
		{
			// Fires once at most one item lies beyond the last visible one: first 10, visible 8,
			// total 19 gives 10 + 8 + 1 = 19 >= 19, so loading starts while item 18 is still off
			// screen.
			if ((firstVisibleItem + visibleItemCount + 1) >= totalItemCount)
			{
				// Set before calling the listener so a loadMoreComplete() made inside it is not
				// overwritten.
				isLoading = true;
				onLoadMoreListener.onLoadMore(this);
			}
		}
		if (onScrollListener != null)
			onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void setOnScrollListener(OnScrollListener onScrollListener)
	{
		this.onScrollListener = onScrollListener;
	}
	
	@Override
	public void loadMoreComplete()
	{
		this.isLoading = false;
	}

	@Override
	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener)
	{
		this.onLoadMoreListener = onLoadMoreListener;
	}

	@Override
	public void setHasMore(boolean hasMore)
	{
		this.hasMore = hasMore;
	}

	@Override
	public void showProgress()
	{

	}

	@Override
	public void hideProgress()
	{

	}

	/**
	 * Called on each data change of the current adapter, and resumes image loading for the cells
	 * now on screen.
	 */
	private DataSetObserver	observer	= new DataSetObserver()
										{
											@Override
											public void onChanged()
											{
												if (adapter != null)
												{
													adapter.unlockloadingImageThread(getFirstVisiblePosition(), getLastVisiblePosition());
												}
											}
										};

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
	}

	@Override
	public AbsAdapter<?> getAdapter()
	{
		return (AbsAdapter<?>) super.getAdapter();
	}
}
