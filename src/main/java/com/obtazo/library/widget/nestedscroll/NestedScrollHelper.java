/*
 * On API levels below 21, listens to the touches of a ScrollableView's view and turns them into
 * nested-scroll calls through a NestedScrollingChildHelper, so a nested-scrolling parent can take
 * part of a vertical drag before and after the view. On 21 and above, register only sets the
 * view's own nested-scrolling flag. Nothing happens unless setNestedEnable(true) was called before
 * register. Each gesture starts the nested scroll on DOWN, sends a pre-scroll and then a scroll on
 * each MOVE, and stops on UP or CANCEL.
 */
package com.obtazo.library.widget.nestedscroll;

import android.os.Build;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;

import com.obtazo.library.interfaces.ScrollableView;

/**
 * 支持嵌套滑动协助类；
 */
public final class NestedScrollHelper implements NestedScrollingChild, View.OnTouchListener {

    private View view;

    /**
     * True below API 21, where View itself lacks setNestedScrollingEnabled and the helper path is
     * needed.
     */
    private static final boolean isNeedNestedScrolling = Build.VERSION.SDK_INT < 21;

    /**
     * Static, so it applies to every later register call; false by default, so register does
     * nothing until setNestedEnable(true).
     */
    private static boolean isNestedEnable = false;

    private final NestedScrollingChildHelper helper;

    /**
     * Total window shift of the view during one gesture, cleared on each DOWN.
     */
    private final int[] mNestedOffsets = new int[2];

    /**
     * This array and mScrollOffset are out-arrays reused on every MOVE, filled by the helper with
     * the parent's consumed distance and the view's shift in the window.
     */
    private final int[] mScrollConsumed = new int[2];

    private final int[] mScrollOffset = new int[2];

    private int mLastTouchX;

    private int mLastTouchY;

    /**
     * Reached only from register; enables the helper, whose dispatch calls return false while
     * disabled, and installs itself as the view's touch listener.
     */
    private NestedScrollHelper(ScrollableView scrollableView) {
        view = scrollableView.getView();
        helper = new NestedScrollingChildHelper(view);
        helper.setNestedScrollingEnabled(true);
        scrollableView.addOnTouchListener(this);
    }

    public static void setNestedEnable(boolean isEnable) {
        isNestedEnable = isEnable;
    }

    public static void register(ScrollableView view) {
        if (isNestedEnable) {
            if (isNeedNestedScrolling) {
                new NestedScrollHelper(view);
            } else {
                view.getView().setNestedScrollingEnabled(true);
            }
        }
    }

    /**
     * Always returns false, so the view's own touch handling still runs; this listener only
     * reports the drag to the parent.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                mNestedOffsets[0] = 0;
                mNestedOffsets[1] = 0;
                // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative
                // coordinates.
                mLastTouchX = (int) (event.getX() + 0.5f);
                mLastTouchY = (int) (event.getY() + 0.5f);

                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                stopNestedScroll();

                break;
            case MotionEvent.ACTION_MOVE:

                final int x = (int) event.getX();
                final int y = (int) event.getY();

                // Positive dy means the finger moved up, toward larger scrollY; e.g. last y 200
                // and current y 180 give dy 20.
                int dx = mLastTouchX - x;
                int dy = mLastTouchY - y;
                if (dispatchNestedPreScroll(dx, dy, mScrollConsumed, mScrollOffset)) {

                    dx -= mScrollConsumed[0];
                    dy -= mScrollConsumed[1];

                    mNestedOffsets[0] += mScrollOffset[0];
                    mNestedOffsets[1] += mScrollOffset[1];
                }

                // Subtracting the view's shift keeps the next delta relative to the view, not to
                // where the parent moved it.
                mLastTouchX = x - mScrollOffset[0];
                mLastTouchY = y - mScrollOffset[1];

                // If the view stays scrolled past the top after dy, all of dy is reported as
                // consumed. If dy takes it past the top, only the way back to 0 is consumed and
                // the rest is passed on. If the view is at scrollY 0 and dy is not positive,
                // nothing is dispatched.
                boolean dispatched = false;
                if (view.getScrollY() + dy > 0) {
                    dispatched = dispatchNestedScroll(0, dy, dx, 0,
                            mScrollOffset);
                } else if (view.getScrollY() > 0) {

                    // Example: scrollY 30 and dy -50 report -30 as consumed and -20 as unconsumed
                    // for the parent.
                    dispatched = dispatchNestedScroll(0, -view.getScrollY(), dx, dy + view.getScrollY(),
                            mScrollOffset);
                }
                // A shift of this view by the parent here is subtracted and accumulated as well.
                if (dispatched) {
                    mLastTouchX -= mScrollOffset[0];
                    mLastTouchY -= mScrollOffset[1];
                    mNestedOffsets[0] += mScrollOffset[0];
                    mNestedOffsets[1] += mScrollOffset[1];
                }

                break;
        }

        return false;
    }

    /**
     * The NestedScrollingChild methods from here on only forward to the helper, which keeps the
     * parent found by startNestedScroll until stopNestedScroll.
     */
    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return helper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return helper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return helper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed,
                                        int[] offsetInWindow) {
        return helper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return helper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return helper.isNestedScrollingEnabled();
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        helper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return helper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        helper.stopNestedScroll();
    }
}
