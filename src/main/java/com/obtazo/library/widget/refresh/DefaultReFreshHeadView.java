package com.obtazo.library.widget.refresh;

import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.obtazo.library.R;
import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnRefreshListener;
import com.obtazo.library.manager.ViewDefaultSettingManager;
import com.obtazo.library.util.ViewUtil;

/**
 * Pull-to-refresh header of a list. The list hands it the pulled distance through
 * setHeaderHeight, and the header shows that many px of widget_refresh_header, from its bottom
 * edge up.
 */
public class DefaultReFreshHeadView extends FrameLayout
{
	private final Refreshable refreshView;
	private final RotateAnimation mFlipAnimation;
	private final RotateAnimation mReverseFlipAnimation;
	private final ImageView mHeaderImageView;
	private final ProgressBar mHeaderProgressBar;
	/**
	 * Natural height of the layout, measured once.
	 */
	private final int mHeaderViewHeight;
	/**
	 * Header state: 2 at rest, 3 once pulled at least getHeaderViewHeight() (arrow flipped), 4
	 * while the listener refreshes. refreshComplete sets it back to 2.
	 */
	private int mHeaderState = 2;
	/**
	 * The height last given to setHeaderHeight. The list's divider below the header is part of
	 * it.
	 */
	private int headerHeight;
	private int dividerHeight;
	private boolean refreshable = true;
	private OnRefreshListener mOnRefreshListener;

	/**
	 * @param listView the list this header belongs to; the refresh listener receives it
	 */
	public <T extends ListView & Refreshable> DefaultReFreshHeadView(T listView)
	{
		super(listView.getContext());
		refreshView = listView;

		mFlipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(250);
		mFlipAnimation.setFillAfter(true);
		mReverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(250);
		mReverseFlipAnimation.setFillAfter(true);

		inflate(getContext(), R.layout.widget_refresh_header, this);
		View content = findViewById(R.id.pull_to_refresh_header_parent);
		// Kept at the bottom, so a short header shows the lower part of the content.
		((FrameLayout.LayoutParams) content.getLayoutParams()).gravity = Gravity.BOTTOM;
		mHeaderImageView = (ImageView) content.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgressBar = (ProgressBar) content.findViewById(R.id.pull_to_refresh_progress);
		if (ViewDefaultSettingManager.refresh_icon_res != 0)
		{
			mHeaderImageView.setImageResource(ViewDefaultSettingManager.refresh_icon_res);
		}
		ViewUtil.measureViewHeight(content);
		mHeaderViewHeight = content.getMeasuredHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The content is measured at its natural height; this view is as tall as the header
		// height minus the divider the list draws below it, so header and divider together take
		// headerHeight. Example: height 60, divider 2 gives 58.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		setMeasuredDimension(getMeasuredWidth(), Math.max(0, headerHeight - dividerHeight));
	}

	/**
	 * The list's divider height, taken off the header's own height.
	 */
	public void setDividerHeight(int dividerHeight)
	{
		if (this.dividerHeight != dividerHeight)
		{
			this.dividerHeight = dividerHeight;
			requestLayout();
		}
	}

	/**
	 * Shows the header at the given height, the distance the list is pulled down (0 at rest).
	 * Called many times during a pull.
	 *
	 * @return true if the header took the pull, so the list stays at scroll 0; false if refresh
	 * is off, and the list scrolls itself
	 */
	public boolean setHeaderHeight(int height)
	{
		if (!refreshable || height < 0)
		{
			height = 0;
		}
		if (height == 0 && mHeaderState == 3)
		{
			// Released without refreshing: the arrow is put back while the header is hidden, so
			// the next pull starts from state 2.
			mHeaderImageView.clearAnimation();
			mHeaderState = 2;
		}
		if (headerHeight != height)
		{
			headerHeight = height;
			requestLayout();
		}
		return refreshable;
	}

	/**
	 * Height needed to show the whole header: the trigger for a refresh and the height kept
	 * while refreshing.
	 */
	public int getHeaderViewHeight()
	{
		return mHeaderViewHeight + dividerHeight;
	}

	/**
	 * Called on every move of a pull. The arrow turns when the threshold is crossed, once each
	 * way.
	 */
	public void onMotionMove()
	{
		if (!refreshable)
		{
			return;
		}
		if (headerHeight >= getHeaderViewHeight())
		{
			if (mHeaderState == 2)
			{
				mHeaderImageView.startAnimation(mFlipAnimation);
				mHeaderState = 3;
			}
		}
		else if (mHeaderState == 3)
		{
			mHeaderImageView.startAnimation(mReverseFlipAnimation);
			mHeaderState = 2;
		}
	}

	/**
	 * Called on release when pulled past getHeaderViewHeight(). With the arrow flipped and a
	 * listener, starts a refresh.
	 *
	 * @return true if a refresh is running, so the list keeps the header shown
	 */
	public boolean headerRefreshing()
	{
		if (mHeaderState == 4)
		{
			return true;
		}
		// Without a listener a release only springs back.
		if (mHeaderState == 3 && mOnRefreshListener != null)
		{
			startRefreshing();
			return true;
		}
		return false;
	}

	/**
	 * Starts a refresh from code. The header is not pulled into view, but refreshComplete ends
	 * it as it ends a pulled one.
	 */
	public void refresh()
	{
		if (mHeaderState != 4 && mOnRefreshListener != null)
		{
			startRefreshing();
		}
	}

	private void startRefreshing()
	{
		mHeaderState = 4;
		mHeaderImageView.clearAnimation();
		mHeaderImageView.setVisibility(View.INVISIBLE);
		mHeaderProgressBar.setVisibility(View.VISIBLE);
		mOnRefreshListener.onHeaderRefresh(refreshView);
	}

	/**
	 * Ends a running refresh. The list then scrolls the header away.
	 *
	 * @return true if a refresh was running
	 */
	public boolean refreshComplete()
	{
		if (mHeaderState == 4)
		{
			mHeaderImageView.setVisibility(View.VISIBLE);
			mHeaderProgressBar.setVisibility(View.INVISIBLE);
			mHeaderState = 2;
			return true;
		}
		return false;
	}

	/**
	 * When off, pulls no longer show the header or turn the arrow.
	 */
	public void setRefreshable(boolean refreshable)
	{
		this.refreshable = refreshable;
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener)
	{
		this.mOnRefreshListener = onRefreshListener;
	}

	public void setRefreshIcon(int resId)
	{
		mHeaderImageView.setImageResource(resId);
	}
}
