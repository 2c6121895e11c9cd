/*
 * Combines pull-to-refresh from the parent with a load-more footer at the list's end. A load fires
 * from onScroll only if the parent's needParentOnScrollListener is true, loading is enabled, more
 * data exists, no load is running and a listener is set. Each load must end with
 * loadMoreComplete() before the next. The footer tracks the divider height: setDividerHeight
 * shifts it with negative top padding and resizes its content area, so footer and divider stay in
 * step. The public methods are final, so subclasses cannot change this behaviour.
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
import com.obtazo.library.interfaces.LoadMoreRefreshable;
import com.obtazo.library.listener.OnLoadMoreListener;
import com.obtazo.library.manager.ViewDefaultSettingManager;

public class LoadMoreReFreshOverScrollListView extends ReFreshOverScrollListView implements LoadMoreRefreshable
{

	private boolean loadMoreable = true;// 是否可加载更多
	public OnLoadMoreListener	onLoadMoreListener; // 加载更多事件回调
	private boolean				isLoading;	// 是否正在加载更多
	private boolean				hasMore;	// 是否有更多
	private ViewGroup			footView;	// foot模块
	private ProgressBar			progressBar;// 进度条
	private TextView			textView;	// 显示的文字
	private ViewGroup.LayoutParams	params;		// contentLay的布局参数
	private View				contentLay;	//foot模块内容布局，除分割线和padding

	public LoadMoreReFreshOverScrollListView(Context context)
	{
		super(context);
		init();
	}

	public LoadMoreReFreshOverScrollListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public LoadMoreReFreshOverScrollListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public LoadMoreReFreshOverScrollListView(Context context, int pBlankHeadHeight)
	{
		super(context, pBlankHeadHeight);
		init();
	}

	private void init()
	{
		// Configured text, color and size replace the layout's values only when non-null, non-zero
		// and positive respectively.
		footView = (ViewGroup) View.inflate(getContext(), R.layout.loadmore, null);
		textView = (TextView) footView.findViewById(android.R.id.text1);
		progressBar = (ProgressBar) footView.findViewById(android.R.id.progress);
		contentLay = footView.findViewById(R.id.contentLay);
		if (ViewDefaultSettingManager.loadmore_text_nomore != null)
		{
			textView.setText(ViewDefaultSettingManager.loadmore_text_nomore);
		}
		if(ViewDefaultSettingManager.loadmore_text_color != 0)
		{
			textView.setTextColor(ViewDefaultSettingManager.loadmore_text_color);
		}
		if (ViewDefaultSettingManager.loadmore_text_size > 0)
		{
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewDefaultSettingManager.loadmore_text_size);
		}
		addFooterView(footView);
		setFooterHeight(0);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		// Triggers when at most one row is left past the last visible one: first 5, visible 10,
		// total 16 gives 5 + 10 + 1 = 16 >= 16.
		if (needParentOnScrollListener && loadMoreable && hasMore && !isLoading && (onLoadMoreListener != null))
		{
			if ((firstVisibleItem + visibleItemCount + 1) >= totalItemCount)
			{
				isLoading = true;
				onLoadMoreListener.onLoadMore(this);
			}
		}
	}

	@Override
	protected final boolean setFooterHeight(int height)
	{
		// contentLay stays null until init() has run, so any earlier call, such as one from
		// setDividerHeight during superclass construction, does nothing.
		if (contentLay != null)
		{
			if (params == null)
			{
				params = contentLay.getLayoutParams();
			}
			// This holds only while position 0 is visible and the adapter has items, since the
			// last visible position is the first plus child count minus one; the requested height
			// is then dropped.
			if (getAbsAdapter() != null && getAbsAdapter().getCount() > 0 && getChildCount() - 1 == getLastVisiblePosition())
			{
				height = 0;
			}
			height += 1;
			// A negative divider adds its size back: divider -2 turns 0 + 1 into 3.
			if (getDividerHeight() < 0)
			{
				height -= getDividerHeight();
			}
			if (params.height != height)
			{
				params.height = height;
				contentLay.requestLayout();
			}
		}
		return false;
	}
	
	@Override
	public final void setDividerHeight(int height) 
	{
		// Same-height calls are skipped. A new height h sets footView's top padding to -h, so a
		// divider of 2 pulls the footer up 2 pixels, and -2 pushes it down 2. The content height
		// is then recomputed with the new divider.
		if(getDividerHeight() != height)
		{
			super.setDividerHeight(height);
			if(footView != null)
			{
				footView.setPadding(0, -height, 0, 0);
			}
			setFooterHeight(0);
		}
	}

	public final void addViewAboveFooter(View v)
	{
		footView.addView(v);
		contentLay.bringToFront();
	}

	public final void hideLoadMore()
	{
		contentLay.setVisibility(View.GONE);
	}
	
	@Override
	public final void loadMoreComplete()
	{
		isLoading = false;
	}
	
	public final boolean isHasMore()
	{
		return hasMore;
	}

	@Override
	public final void setHasMore(boolean hasMore)
	{
		if (this.hasMore != hasMore)
		{
			this.hasMore = hasMore;
			contentLay.setVisibility(View.VISIBLE);
			if (hasMore)
			{
				progressBar.setVisibility(View.VISIBLE);
				// The loading label can be configured too, unlike in the other load-more lists.
				if(ViewDefaultSettingManager.loadmore_text_loading != null)
				{
					textView.setText(ViewDefaultSettingManager.loadmore_text_loading);
				}
				else
				{
					textView.setText("正在加载更多");
				}
			}
			else
			{
				progressBar.setVisibility(View.GONE);
				if (ViewDefaultSettingManager.loadmore_text_nomore != null)
				{
					textView.setText(ViewDefaultSettingManager.loadmore_text_nomore);
				}
				else
				{
					textView.setText("已无更多数据");
				}
			}
			// Re-shows the label after any change, unless loading is disabled.
			if(this.loadMoreable)
			{
				textView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 设置是否可以加载更多
	 * @param loadMoreable
	 */
	public final void setLoadMoreable(boolean loadMoreable)
	{
		this.loadMoreable = loadMoreable;
		if (loadMoreable)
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
	public final void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener)
	{
		this.onLoadMoreListener = onLoadMoreListener;
	}

	
}
