/*
 * Adds a load-more footer, with a progress bar and a label, to an over-scrolling expandable list.
 * Scrolling within one row of the end calls the listener once, and it cannot fire again until
 * loadMoreComplete() clears isLoading. Loading also needs hasMore, loadMoreable and a listener.
 * setHasMore switches the footer between its loading and no-more states, and setFooterHeight, a
 * parent hook, sizes the footer's content area.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtazo.library.R;
import com.obtazo.library.interfaces.LoadMoreable;
import com.obtazo.library.listener.OnLoadMoreListener;
import com.obtazo.library.manager.ViewDefaultSettingManager;

public class LoadMoreOverScrollExpandableListView extends OverScrollExpandableListView implements LoadMoreable{
	public OnLoadMoreListener onLoadMoreListener;
	private boolean isLoading;
	private boolean hasMore;
	private boolean loadMoreable = true;
	private ViewGroup footView;
	private ProgressBar progressBar;
	private TextView textView;
	private ViewGroup.LayoutParams params;
	private View contentLay;
	
	public LoadMoreOverScrollExpandableListView(Context context)
	{
		super(context);
		init();
	}

	public LoadMoreOverScrollExpandableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}


	public LoadMoreOverScrollExpandableListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		footView = (ViewGroup) View.inflate(getContext(), R.layout.loadmore, null);
		textView = (TextView) footView.findViewById(android.R.id.text1);
		progressBar = (ProgressBar) footView.findViewById(android.R.id.progress);
		contentLay = footView.findViewById(R.id.contentLay);
		needHoldGroupTitle = false;
		// Each configured default is applied only when set: a null text, a color of 0 and a size
		// of 0 or less count as unset, and the size is read as sp.
		if(ViewDefaultSettingManager.loadmore_text_nomore != null)
		{
			textView.setText(ViewDefaultSettingManager.loadmore_text_nomore);
		}
		if(ViewDefaultSettingManager.loadmore_text_color != 0)
		{
			textView.setTextColor(ViewDefaultSettingManager.loadmore_text_color);
		}
		if(ViewDefaultSettingManager.loadmore_text_size > 0)
		{
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewDefaultSettingManager.loadmore_text_size);
		}
		addFooterView(footView);
		// Runs once the footer is attached; the first call caches contentLay's layout params in
		// params.
		setFooterHeight(0);
	}
	

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		if (hasMore && loadMoreable && !isLoading && (onLoadMoreListener != null))
		{
			if ((firstVisibleItem + visibleItemCount + 1) >= totalItemCount)
			{
				isLoading = true;
				onLoadMoreListener.onLoadMore(this);
			}
		}
	}

	@Override
	protected boolean setFooterHeight(int height)
	{
		if(params == null)
		{
			params = contentLay.getLayoutParams();
		}
		// getLastVisiblePosition() equals the first visible position plus the child count minus
		// one, so this holds only while row 0 is on screen and groups exist; the requested height
		// is then dropped. The +1 keeps at least one pixel, so a request of 0 always ends as 1.
		if(getAbsAdapter() != null && getAbsAdapter().getGroupCount() > 0 && getChildCount() - 1 == getLastVisiblePosition())
		{
			height = 0;
		}
		height += 1;
		if(params.height != height)
		{
			params.height = height;
			contentLay.requestLayout();
		}
		return false;
	}
	
	
	/**
	 * 添加view到footer上面
	 * @param v
	 */
	public void addViewAboveFooter(View v)
	{
		// bringToFront moves contentLay to the end of footView's children, so each added view sits
		// before the loading area.
		footView.addView(v);
		contentLay.bringToFront();
	}
	

	public void hideLoadMore()
	{
		contentLay.setVisibility(View.GONE);
	}
	
	public void setHasMore(boolean hasMore)
	{
		// Acts only on a change: hasMore starts false, so a first setHasMore(false) keeps the
		// label from init(). Any change also re-shows contentLay after hideLoadMore().
		if(this.hasMore != hasMore)
		{
			this.hasMore = hasMore;
			contentLay.setVisibility(View.VISIBLE);
			if(hasMore)
			{
				progressBar.setVisibility(View.VISIBLE);
				textView.setText("正在加载更多");
			}
			else
			{
				progressBar.setVisibility(View.GONE);
				if(ViewDefaultSettingManager.loadmore_text_nomore != null)
				{
					textView.setText(ViewDefaultSettingManager.loadmore_text_nomore);
				}
				else
				{
					textView.setText("已无更多数据");
				}
			}
		}
	}
	
	public void setLoadMoreable(boolean loadMoreable)
	{
		this.loadMoreable = loadMoreable;
		// Enabling brings back only the label; the progress bar stays as setHasMore last left it.
		if(loadMoreable)
		{
			textView.setVisibility(View.VISIBLE);
		}
		else
		{
			progressBar.setVisibility(View.GONE);
			textView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void loadMoreComplete()
	{
		isLoading = false;
	}
	
	@Override
	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener)
	{
		this.onLoadMoreListener = onLoadMoreListener;
	}

	public boolean isHasMore()
	{
		return hasMore;
	}

}
