/*
 * Adds a pull-to-refresh header to OverScrollExpandableListView. init puts a
 * DefaultReFreshHeadView in as a list header, and the overridden hooks for moving, release and
 * header height delegate to it. On release, mScroller animates back either to rest or, while the
 * header is refreshing, to a point that leaves the header shown. refreshComplete posts this
 * Runnable, which springs the header closed once the finger is up; the Refreshable calls all go to
 * the header.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnRefreshListener;
import com.obtazo.library.widget.refresh.DefaultReFreshHeadView;

public class ReFreshOverScrollExpandableListView extends
		OverScrollExpandableListView implements Runnable, Refreshable {
	private DefaultReFreshHeadView refreshHeadView;


	public ReFreshOverScrollExpandableListView(Context context,
                                               AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ReFreshOverScrollExpandableListView(Context context,
                                               AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ReFreshOverScrollExpandableListView(Context context) {
		super(context);
		init();
	}

	/**
	 * Runs after every super constructor; the header takes the current divider height before it is
	 * added.
	 */
	private void init() {
		refreshHeadView = new DefaultReFreshHeadView(this);
		refreshHeadView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		refreshHeadView.setDividerHeight(getDividerHeight());
		this.addHeaderView(refreshHeadView);
	}

	private void setHeadHeight(int scrolledY) {
		refreshHeadView.setHeaderHeight(scrolledY);
	}


	@Override
	protected void onOverScrolled(int scrollX, int scrolledY,
			boolean clampedX, boolean clampedY) {
		// Pulling above the top grows the header by the pulled distance. The parent is handed the
		// real offset, as it takes 0 for rest and would collapse the header; it passes the offset
		// to the header, so rows do not shift. For example, scrolledY -80 gives a header height
		// of 80.
		if (scrolledY <= 0) {
			setHeadHeight(-scrolledY);
			super.onOverScrolled(scrollX, scrolledY, clampedX, clampedY);
		} else {
			super.onOverScrolled(scrollX, scrolledY, clampedX, clampedY);
		}
	}

	public void setHeaderViewBackgroundResource(int resid) {
		refreshHeadView.setBackgroundResource(resid);
	}

	@Override
	protected void onMotionMove() {
		refreshHeadView.onMotionMove();
	}

	@Override
	protected final boolean setHeaderHeight(int height) {
		return refreshHeadView.setHeaderHeight(height);
	}

	@Override
	public void setDividerHeight(int height) {
		if (getDividerHeight() != height) {
			super.setDividerHeight(height);
			// may be called from the super constructor before the header exists
			if (refreshHeadView != null) {
				refreshHeadView.setDividerHeight(height);
				// Collapses the header to zero height after a divider change.
				setHeaderHeight(0);
			}
		}
	}
	

	/**
	 * Example with a 100px header: released at -150 while refreshing, the scroll moves 50 and
	 * stops at -100, keeping the header open; otherwise it moves 150 back to 0. Both animations
	 * take 400 ms.
	 */
	@Override
	protected final void onMotionUp(int scrolledY) {
		mScroller.abortAnimation();
		if (scrolledY < -refreshHeadView.getHeaderViewHeight()
				&& refreshHeadView.headerRefreshing()) {
			mScroller.startScroll(0, scrolledY, 0, -scrolledY
					- refreshHeadView.getHeaderViewHeight(), 400);
		} else {
			mScroller.startScroll(0, scrolledY, 0, -scrolledY, 400);
		}
		invalidate();
	}

	/**
	 * Does nothing while inTouch is set or when scrollY is not negative; the float scrollY is
	 * truncated to int, so -80.6 starts the return from -80.
	 */
	private void onHeaderRefreshComplete() {
		if (!inTouch && scrollY < 0) {
			mScroller.abortAnimation();
			mScroller.startScroll(0, (int) scrollY, 0, -(int) scrollY, 400);
			invalidate();
		}
	}

	public final void refresh() {
		refreshHeadView.refresh();
	}

	/**
	 * Returns false and schedules nothing when the header reports no refresh to finish; post
	 * defers the return animation to the view's message queue.
	 */
	@Override
	public final boolean refreshComplete() {
		if (refreshHeadView.refreshComplete()) {
			if (mScroller != null) {
				post(this);
			}
			return true;
		}
		return false;
	}

	@Override
	public final void run() {
		onHeaderRefreshComplete();
	}

	@Override
	public void setRefreshable(boolean enable) {
		refreshHeadView.setRefreshable(enable);
	}

	@Override
	public void setOnRefreshListener(OnRefreshListener mOnRefreshListener) {
		refreshHeadView.setOnRefreshListener(mOnRefreshListener);
	}

	@Override
	public void setRefreshIcon(int resid) {
		refreshHeadView.setRefreshIcon(resid);
	}

}
