/*
 * Puts a LoadMoreGridView inside a ReFreshOverScrollView, so the outer view supplies
 * pull-to-refresh and the inner grid handles adapter and load-more work. Every adapter and
 * load-more method just forwards to that grid. init creates the grid in both constructors right
 * after super, before any forwarding call can run.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.interfaces.LoadMoreRefreshable;
import com.obtazo.library.listener.OnLoadMoreListener;

public final class ReFreshGridView extends ReFreshOverScrollView implements
        LoadMoreRefreshable {
    private LoadMoreGridView gridView;

    public ReFreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ReFreshGridView(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        gridView = new LoadMoreGridView(getContext());
        setContentView(gridView);
    }

    @Override
    public void setOnLoadMoreListener(OnLoadMoreListener mLoadMoreWatcher) {
        gridView.setOnLoadMoreListener(mLoadMoreWatcher);
    }

    /**
     * Returns the same adapter as getAdapter, exposed through the LoadMoreRefreshable interface.
     */
    @Override
    public AbsAdapter<?> getAbsAdapter() {
        return gridView.getAdapter();
    }

    public void setAdapter(AbsAdapter<?> mAdapter) {
        gridView.setAdapter(mAdapter);
    }

    public AbsAdapter<?> getAdapter() {
        return gridView.getAdapter();
    }

    @Override
    public void setHasMore(boolean hasMore) {
        gridView.setHasMore(hasMore);
    }

    public LoadMoreGridView getGridView() {
        return gridView;
    }

    @Override
    public void loadMoreComplete() {
        gridView.loadMoreComplete();
    }
}
