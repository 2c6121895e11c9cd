/*
 * Puts a pull-to-refresh header on OverScrollListView. init adds a DefaultReFreshHeadView as a
 * list header, and the overridden move, release and header-height hooks delegate to it. Release
 * animates back to 0, or keeps the header shown while it refreshes. refreshComplete posts this
 * Runnable to close the header once the finger is up.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnRefreshListener;
import com.obtazo.library.widget.refresh.DefaultReFreshHeadView;

public class ReFreshOverScrollListView extends OverScrollListView implements Runnable,
        Refreshable {
    private DefaultReFreshHeadView refreshHeadView;

    public ReFreshOverScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ReFreshOverScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * blankHeadHeight goes to the superclass before the header is added.
     */
    public ReFreshOverScrollListView(Context context, int blankHeadHeight) {
        super(context, blankHeadHeight);
        init();
    }

    public ReFreshOverScrollListView(Context context) {
        super(context);
        init();

    }

    /**
     * Runs last in each constructor; the header copies the current divider height before it is
     * added.
     */
    private void init() {
        refreshHeadView = new DefaultReFreshHeadView(this);
        refreshHeadView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        refreshHeadView.setDividerHeight(getDividerHeight());
        this.addHeaderView(refreshHeadView);
    }

    @Override
    protected final boolean setHeaderHeight(int height) {
        return refreshHeadView.setHeaderHeight(height);
    }

    /**
     * Skips calls that keep the same height. The null check covers calls made while the super
     * constructors run, before init; a real change collapses the header to zero.
     */
    @Override
    public void setDividerHeight(int height) {
        if (getDividerHeight() != height) {
            super.setDividerHeight(height);
            if (refreshHeadView != null) {
                refreshHeadView.setDividerHeight(height);
                setHeaderHeight(0);
            }
        }
    }

    public void setHeaderViewBackgroundResource(int resid) {
        refreshHeadView.setBackgroundResource(resid);
    }

    @Override
    protected final void onMotionMove() {
        refreshHeadView.onMotionMove();
    }

    /**
     * With a 60px header, a release at -90 while refreshing scrolls 30 and stops at -60 with the
     * header open; otherwise it scrolls 90 back to 0. Both take 400 ms.
     */
    @Override
    protected final void onMotionUp(int scrolledY) {
        mScroller.abortAnimation();
        if (scrolledY < -refreshHeadView.getHeaderViewHeight() && refreshHeadView.headerRefreshing()) {
            mScroller.startScroll(0, scrolledY, 0, -scrolledY - refreshHeadView.getHeaderViewHeight(), 400);
        } else {
            mScroller.startScroll(0, scrolledY, 0, -scrolledY, 400);
        }
        invalidate();
    }

    /**
     * Nothing happens while inTouch is set or scrollY is not negative; scrollY is truncated toward
     * zero when cast to int.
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
     * True only when the header reports a refresh to finish; the post happens only once mScroller
     * exists and defers the closing animation.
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
