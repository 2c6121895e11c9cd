/*
 * Adds a pull-up-to-load footer to the parent's pull-to-refresh container. The footer moves
 * through three states: 2 while pulling, 3 once dragged past its own height, and 4 while loading.
 * Move events update the arrow, release in state 3 starts the load, and loadMoreComplete() slides
 * it away again. On first layout the footer is measured, pinned to the bottom, and the inner list
 * or scroll view is placed above it. Its padding follows the scroll offset so it seems to be
 * pulled out.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obtazo.library.R;
import com.obtazo.library.interfaces.LoadMoreable;
import com.obtazo.library.listener.OnLoadMoreListener;
import com.obtazo.library.util.ViewUtil;

import java.util.Random;

public class LoadMoreRefreshOverScrollView extends ReFreshOverScrollView implements LoadMoreable
{
	private OnLoadMoreListener onLoadMoreListener;
	private int mFooterViewHeight;
	private View mFooterView;
	private ImageView mFooterImageView;
	private ProgressBar mFooterProgressBar;
	// 2: 上拉加载, 3: 松开加载, 4: 正在加载
	private int mFooterState = 2;

	public LoadMoreRefreshOverScrollView(Context context)
	{
		super(context);
		init();
	}

	public LoadMoreRefreshOverScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		// Reuses the refresh header's layout; the arrow is turned 180 degrees to point the other
		// way.
		mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.widget_refresh_header, this,false);
		mFooterImageView = (ImageView) mFooterView.findViewById(R.id.pull_to_refresh_image);
		mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.pull_to_refresh_progress);
		mFooterImageView.setRotation(180);
		// Gives the footer an id so the RelativeLayout ABOVE rule in setTotalHeight can refer to
		// it.
		mFooterView.setId(new Random().nextInt());
	}
	
	@Override
	protected void setTotalHeight() 
	{
		super.setTotalHeight();
		// A height of 0 marks the footer as not yet added, so this block runs until a non-zero
		// height is measured.
		if(mFooterViewHeight == 0)
		{
			addFooterView();
			setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() - mFooterViewHeight);
			View view = null;
			if(listView != null)
			{
				view = listView;
			}
			else if(scrollView != null)
			{
				view = scrollView;
			}
			else
			{
				// With neither inner view present, the footer is still added, but nothing is
				// placed above it.
				return;
			}
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ABOVE, mFooterView.getId());
			view.requestLayout();
		}
	}
	
	@Override
	public void scrollTo(int x, int y)
	{
		// While loading, the footer has no padding. Otherwise its bottom padding is its height
		// minus the scroll offset: height 120 at y 40 gives 80, and at y 120 gives 0.
		super.scrollTo(x, y);
		if(mFooterState == 4)
		{
			mFooterView.setPadding(0,0,0,0);
		}
		else
		{
			mFooterView.setPadding(0,0,0, mFooterViewHeight - y);
		}
	}
	
	private void addFooterView()
	{
		ViewUtil.measureViewHeight(mFooterView);
		mFooterViewHeight = mFooterView.getMeasuredHeight();
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mFooterViewHeight);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Index 1 places the footer straight after the container's first child, and it is pinned
		// to the bottom with a fixed height.
		addView(mFooterView, 1, layoutParams);
		mFooterView.setPadding(0, mFooterViewHeight, 0, 0);
	}

	@Override
	protected void onActionMove()
	{
		if(mFooterView != null)
		{
			// The footer is hidden, and its arrow left alone, while mHeaderState is 4.
			if(mHeaderState != 4)
			{
				mFooterView.setVisibility(View.VISIBLE);
				footerPrepareToLoadMore();
			}
			else
			{
				mFooterView.setVisibility(View.INVISIBLE);
			}
		}
		// While the footer loads, the header is hidden and the parent's move handling is skipped.
		if(mFooterState == 4)
		{
			mHeaderView.setVisibility(View.INVISIBLE);
		}
		else
		{
			mHeaderView.setVisibility(View.VISIBLE);
			super.onActionMove();
		}
	}
	
	@Override
	protected void onActionUp()
	{
		// scrollY below 0 means a pull-down, which goes to the parent's refresh; above 0 is a
		// pull-up for the footer.
		if(scrollY == 0)
		{
			return;
		}
		else if(scrollY < 0)
		{
			super.onActionUp();
		}
		else
		{
			if(footerRefreshing())
			{
				// Shifts the padding by the footer height to keep it revealed, then scrolls back
				// from scrollY minus that height to 0: scrollY 200 with height 120 slides from 80
				// to 0 over 400 ms.
				setPadding(getPaddingLeft(), getPaddingTop() - mFooterViewHeight, getPaddingRight(), getPaddingBottom() + mFooterViewHeight);
				mScroller.startScroll(0, (int) scrollY - mFooterViewHeight, 0, (int) -scrollY + mFooterViewHeight, 400);
				invalidate();
				scrollY = 0;
			}
			else
			{
				super.onActionUp();
			}
		}
		
	}
	
	private void footerPrepareToLoadMore()
	{
		if(mFooterView != null)
		{
			// With a height of 120, scrolling to 130 flips the arrow into state 3, and dropping
			// back to 100 returns it to state 2.
			if (getScrollY() >= mFooterViewHeight)
			{
				if (mFooterState == 2)
				{
					mFooterImageView.startAnimation(mFlipAnimation);
					mFooterState = 3;
				}
			}
			else
			{
				if (mFooterState == 3)
				{
					mFooterImageView.startAnimation(mReverseFlipAnimation);
					mFooterState = 2;
				}
			}
		}
	}
	
	private boolean footerRefreshing()
	{
		// A load starts only from state 3 with a listener set; otherwise the release is handled as
		// a normal pull.
		if(mFooterView == null || mFooterState != 3 || onLoadMoreListener == null)
		{
			return false;
		}
		mFooterState = 4;
		mFooterImageView.clearAnimation();
		mFooterImageView.setVisibility(View.INVISIBLE);
		mFooterProgressBar.setVisibility(View.VISIBLE);
		onLoadMoreListener.onLoadMore(this);
		return true;
	}
	
	private boolean onFooterRefreshComplete()
	{
		if(mFooterState != 4)
		{
			return false;
		}
		
		// Reverses the padding shift made in onActionUp, then slides the footer out from its full
		// height to 0.
		setPadding(getPaddingLeft(), getPaddingTop() + mFooterViewHeight, getPaddingRight(), getPaddingBottom() - mFooterViewHeight);
		mFooterImageView.setVisibility(View.VISIBLE);
		mFooterProgressBar.setVisibility(View.INVISIBLE);
		
		mFooterState = 2;
		
		// Detached, there is no scroller and nothing to slide.
		if(mScroller != null)
		{
			mScroller.startScroll(0, mFooterViewHeight, 0, - mFooterViewHeight, 400);
			invalidate();
		}
		return true;
	}

	@Override
	public void loadMoreComplete() 
	{
		// Outside state 4 this changes nothing.
		onFooterRefreshComplete();
	}

	@Override
	public void setHasMore(boolean hasMore)
	{
		
	}

	@Override
	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener)
	{
		this.onLoadMoreListener = onLoadMoreListener;
	}

}
