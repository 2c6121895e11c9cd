/*
 * Asks a listener for older items when the list is scrolled exactly to its top, and jumps to the
 * last row after each adapter is set. When a request fires, isLoading is set and blocks further
 * requests until loadMoreComplete clears it. hasMore also gates requests, and it shows or hides an
 * optional header row. That header is inflated in setAdapter only if setNeedHeadView(true) was
 * called before.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.obtazo.library.R;
import com.obtazo.library.interfaces.LoadMoreable;
import com.obtazo.library.listener.OnLoadMoreListener;

public final class TopLoadMoreOverScrollListView extends OverScrollListView implements LoadMoreable {

    /**
     * Set when a request fires and cleared only by loadMoreComplete, so scrolling at the top
     * doesn't fire repeated requests.
     */
    private boolean isLoading;

    private boolean hasMore;

    /**
     * Read in setAdapter, so it must be set before the adapter is, or no header is added.
     */
    private boolean needHeadView;

    private View headView;

    public OnLoadMoreListener onLoadMoreListener;

    public TopLoadMoreOverScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TopLoadMoreOverScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopLoadMoreOverScrollListView(Context context) {
        super(context);
        init();
    }

    private void init() {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // Load more once the list is scrolled fully to the top
        if (needParentOnScrollListener && hasMore && !isLoading && onLoadMoreListener != null && getChildCount() > 0
                && firstVisibleItem == 0 && getChildAt(0).getTop() == 0) {
            // Set before calling the listener, because onScroll keeps firing while the list rests
            // at the top.
            isLoading = true;
            onLoadMoreListener.onLoadMore(this);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (needHeadView && headView == null) {
            // Built once; later setAdapter calls reuse it rather than adding a second header.
            headView = View.inflate(getContext(), R.layout.loadmore, (ViewGroup) null);
            addHeaderView(headView, null, false);
        }
        super.setAdapter(adapter);
        // Posted so the selection runs after the list takes the new adapter; getCount includes the
        // header, so 10 items plus a header give 11 and position 10, the last item.
        post(new Runnable() {
            @Override
            public void run() {
                setSelection(getCount() - 1);
            }
        });
    }

    @Override
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        // The header is null until setAdapter and its layout params stay null until it is attached;
        // hiding also pulls it up by its own height.
        if (needHeadView && headView != null && headView.getLayoutParams() != null) {
            if (hasMore) {
                headView.setPadding(0, 0, 0, 0);
                headView.setVisibility(VISIBLE);
            } else {
                headView.setPadding(0, -headView.getHeight(), 0, 0);
                headView.setVisibility(GONE);
            }
        }
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setNeedHeadView(boolean needHeadView) {
        this.needHeadView = needHeadView;
    }

    @Override
    public void loadMoreComplete() {
        // Until the listener's owner calls this, no further load request fires.
        isLoading = false;
    }

    @Override
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }
}
