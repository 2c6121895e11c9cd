/*
 * Adds pull-to-refresh and load-more on top of the over-scrolling list. A header is inflated into
 * the frame and shifted up by its own height, so it only shows when the content is pulled down.
 * Moves flip its arrow between the "pull" state 2 and the "release" state 3 as the offset crosses
 * the header height. A release in state 3 with a listener set enters state 4, reserves the
 * header's height as top padding, and calls the refresh listener until refreshComplete undoes
 * this. Reaching the bottom while hasMore is set calls the load-more listener once, until
 * loadMoreComplete.
 */
package com.obtazo.library.widget.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obtazo.library.R;
import com.obtazo.library.interfaces.LoadMoreRefreshable;
import com.obtazo.library.listener.OnLoadMoreListener;
import com.obtazo.library.listener.OnRefreshListener;
import com.obtazo.library.manager.ViewDefaultSettingManager;
import com.obtazo.library.util.ViewUtil;

public class RefreshRecyclerView extends OverScrollRecyclerView implements LoadMoreRefreshable {
    // header states: 2 = pull to refresh, 3 = release to refresh, 4 = refreshing
    protected int mHeaderState = 2;
    /**
     * Both rotations keep their end angle (fill after), so the arrow stays turned until the
     * opposite flip runs.
     */
    protected RotateAnimation mFlipAnimation;
    protected RotateAnimation mReverseFlipAnimation;
    protected View mHeaderView;
    /**
     * False until setHasMore(true), so load-more never fires before that.
     */
    private boolean hasMore;
    private boolean isLoading;
    private ImageView mHeaderImageView;
    private ProgressBar mHeaderProgressBar;
    private int mHeaderViewHeight;
    private OnRefreshListener mOnRefreshListener;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Registered alongside the parent's scroll listener, so both run for the same list.
     */
    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (hasMore && !isLoading && onLoadMoreListener != null) {
                if (isAtBottom()) {
                    // Set before calling the listener so a loadMoreComplete() made inside it is
                    // not overwritten.
                    isLoading = true;
                    onLoadMoreListener.onLoadMore(RefreshRecyclerView.this);
                }
            }
        }
    };
    private boolean refreshable = true;

    public RefreshRecyclerView(Context context) {
        super(context);

        init();
    }

    public RefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public RefreshRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        mFlipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mFlipAnimation.setInterpolator(new LinearInterpolator());
        mFlipAnimation.setDuration(250);
        mFlipAnimation.setFillAfter(true);
        mReverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
        mReverseFlipAnimation.setDuration(250);
        mReverseFlipAnimation.setFillAfter(true);
        recyclerView.addOnScrollListener(onScrollListener);

        inflate(getContext(), R.layout.widget_refresh_header, this);
        mHeaderView = findViewById(R.id.pull_to_refresh_header_parent);
        mHeaderImageView = (ImageView) mHeaderView.findViewById(R.id.pull_to_refresh_image);
        mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress);
        ViewUtil.measureViewHeight(mHeaderView);
        mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        // Placed just above the frame's top edge; a negative scroll offset reveals it.
        mHeaderView.setTranslationY(-mHeaderViewHeight);
        // While refreshing, the header is drawn in the top padding, so that must not clip.
        setClipToPadding(false);
        if (ViewDefaultSettingManager.refresh_icon_res != 0) {
            mHeaderImageView.setImageResource(ViewDefaultSettingManager.refresh_icon_res);
        }
    }

    @Override
    protected void onMotionMove() {
        if (refreshable) {
            headerPrepareToRefresh();
        }
    }

    /**
     * Calls the listener directly without changing the header state or the padding.
     */
    public final void refresh() {
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onHeaderRefresh(this);
        }
    }

    @Override
    protected void onMotionUp(int scrollY) {
        if (scrollY != 0) {
            // headerRefreshing comes last in the condition, so its state change and listener call
            // only happen on a downward pull.
            if (refreshable && scrollY < 0 && headerRefreshing()) {
                // Adding the header height as padding moves the content down by the same amount,
                // so the scroll start is shifted to keep the picture still. For example, with a
                // 100 px header and an offset of -150, it animates from -50 to 0 and leaves the
                // header showing in the padding.
                setPadding(getPaddingLeft(), getPaddingTop() + mHeaderViewHeight, getPaddingRight(), getPaddingBottom());
                mScroller.startScroll(0, mHeaderViewHeight + scrollY, 0, -scrollY - mHeaderViewHeight, 400);
            } else {
                mScroller.startScroll(0, scrollY, 0, -scrollY, 400);
            }
            invalidate();
        }
    }

    private void headerPrepareToRefresh() {
        if (mHeaderView != null) {
            // The threshold is the full header height: for example, with a 100 px header, an
            // offset of -100 or beyond arms the refresh.
            if (getScrollY() <= -mHeaderViewHeight) {
                if (mHeaderState == 2) {
                    mHeaderImageView.startAnimation(mFlipAnimation);
                    mHeaderState = 3;
                }
            } else {
                if (mHeaderState == 3) {
                    mHeaderImageView.startAnimation(mReverseFlipAnimation);
                    mHeaderState = 2;
                }
            }
        }
    }

    private boolean headerRefreshing() {
        boolean ret = false;
        // Without a listener, the pull is armed but a release only springs back, and the state
        // stays 3.
        if (mHeaderView != null && mHeaderState == 3) {
            if (mOnRefreshListener != null) {
                mHeaderState = 4;

                mHeaderImageView.clearAnimation();
                mHeaderImageView.setVisibility(View.INVISIBLE);
                mHeaderProgressBar.setVisibility(View.VISIBLE);
                mOnRefreshListener.onHeaderRefresh(this);
                ret = true;
            }
        }
        return ret;
    }

    private boolean onHeaderRefreshComplete() {
        boolean ret = false;
        // Padding is only removed when state 4 has added it, so each add is matched by one
        // removal. Any other state returns false and changes nothing.
        if (mHeaderState == 4) {
            setPadding(getPaddingLeft(), getPaddingTop() - mHeaderViewHeight, getPaddingRight(), getPaddingBottom());
            mHeaderImageView.setVisibility(View.VISIBLE);
            mHeaderProgressBar.setVisibility(View.INVISIBLE);
            mHeaderState = 2;
            // Removing the padding shifts the content up by the header height, so the scroll
            // starts at minus that height to keep the picture still, then slides the header out of
            // view.
            mScroller.startScroll(0, -mHeaderViewHeight, 0, mHeaderViewHeight, 400);
            invalidate();
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean refreshComplete() {
        return onHeaderRefreshComplete();
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.mOnRefreshListener = onRefreshListener;
    }

    @Override
    public void setRefreshIcon(int resId) {
        mHeaderImageView.setImageResource(resId);
    }

    @Override
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public void loadMoreComplete() {
        this.isLoading = false;
    }

    @Override
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    @Override
    public void setRefreshable(boolean refreshable) {
        // When refresh is turned off, the header is hidden, and releases only spring back because
        // onMotionUp checks the flag.
        if (this.refreshable != refreshable) {
            this.refreshable = refreshable;
            if (refreshable) {
                mHeaderView.setVisibility(View.VISIBLE);
            } else {
                mHeaderView.setVisibility(View.GONE);
            }
        }
    }
}
