/*
 * A ScrollView that handles its own drags through a GestureDetector, so content can be pulled past
 * either end at a third of finger speed and animated back when released. Touch events from
 * onInterceptTouchEvent and onTouchEvent go first to the registered touch listeners, then to the
 * gesture detector, then to the base class. onScroll changes the float field scrollY and applies
 * it through onOverScrolled. onFling and scrollBack drive an OverScroller, and computeScroll reads
 * it on each frame. scrollY is the state they share, and layout, drags, flings and spring-back all
 * read or write it. The view can also draw a progress indicator at the current scroll offset.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.OverScroller;
import android.widget.ScrollView;

import com.obtazo.library.interfaces.ListSaveInstanceStateInterface;
import com.obtazo.library.interfaces.ScrollableView;
import com.obtazo.library.listener.OnScrollListener;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.widget.nestedscroll.NestedScrollHelper;
import com.obtazo.library.widget.progress.MyProgressBar;

import java.util.HashSet;
import java.util.Set;

public final class OverScrollScrollView extends ScrollView implements GestureDetector.OnGestureListener, ScrollableView,
        ListSaveInstanceStateInterface {

    /**
     * Divisor applied to drag distance when the view is past an end or the content fits, so
     * over-scroll moves at a third of finger travel.
     */
    private static final short SPEED = 3;

    /**
     * Runs both flings and the spring-back animation; computeScroll copies its current Y into
     * scrollY on each frame.
     */
    private OverScroller mScroller;
    private GestureDetector gestureDetector;
    private OnScrollListener onScrollListener;
    /**
     * isTouching keeps computeScroll from springing back while a finger is down.
     * requestDisallowInterceptTouchEvent records that the parent has already been asked not to
     * intercept during the current gesture.
     */
    private boolean isTouching, requestDisallowInterceptTouchEvent;
    /**
     * scrollY is this view's own vertical offset and may be negative or past the content end while
     * over-scrolled. down_y is the Y of the last ACTION_DOWN.
     */
    private float scrollY, down_y;
    /**
     * Created by the first addOnTouchListener call. Being a HashSet, adding the same listener
     * twice keeps one entry.
     */
    private Set<OnTouchListener> onTouchListeners;
    protected MyProgressBar progressBar;

    public OverScrollScrollView(Context context) {
        super(context);
        init();
    }

    public OverScrollScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public OverScrollScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Fading edges and the platform over-scroll glow are switched off because this class draws
        // the offset and runs the spring-back itself.
        setFadingEdgeLength(0);
        setOverScrollMode(OVER_SCROLL_NEVER);
        NestedScrollHelper.register(this);
        gestureDetector = new GestureDetector(getContext(), this);
        mScroller = new OverScroller(getContext());
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Touch-driven scrolling from the base class is swallowed by returning true, so during a
        // drag only onScroll moves the view. Non-touch scrolls keep the base behaviour, with the
        // vertical over-scroll limit set to a third of the height.
        if (isTouchEvent)
            return true;
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                getHeight() / 3, isTouchEvent);
    }

    @Override
    protected void onScrollChanged(final int x, final int y, final int oldX, final int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (onScrollListener != null)
            onScrollListener.onScroll(this, x, y, oldX, oldY);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A disabled view intercepts every event, so its children receive no touches.
        if (!isEnabled())
            return true;
        boolean result = super.onInterceptTouchEvent(ev);
        // When the base class does not intercept, the event is still fed to onTouchEvent. This
        // lets the gesture detector and the down/move bookkeeping see events that are headed for
        // child views.
        if (!result)
            onTouchEvent(ev);
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled())
            return true;

        if (onTouchListeners != null)
            for (OnTouchListener listener : onTouchListeners)
                listener.onTouch(this, ev);

        gestureDetector.onTouchEvent(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                down_y = ev.getY();
                isTouching = true;
                break;

            case MotionEvent.ACTION_MOVE:
                // After 100 ms since the down, or more than 10 px of vertical travel, the parent
                // is asked once per gesture to stop intercepting, so an enclosing scrollable
                // container does not take over the drag.
                if (!requestDisallowInterceptTouchEvent && (ev.getEventTime() - ev.getDownTime() > 100
                        || Math.abs(ev.getY() - down_y) > 10)) {
                    requestDisallowInterceptTouchEvent = true;
                    ViewParent parent = getParent();
                    if (parent != null)
                        parent.requestDisallowInterceptTouchEvent(true);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The parent is released and both flags are cleared before scrollBack runs. If a
                // spring-back starts, the event is consumed and the base class never sees the up.
                ViewParent parent = getParent();
                if (parent != null)
                    parent.requestDisallowInterceptTouchEvent(false);
                requestDisallowInterceptTouchEvent = false;
                isTouching = false;
                if (scrollBack())
                    return true;
                break;
        }

        return super.onTouchEvent(ev);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    /**
     * Starts a 400 ms animation back into range and returns whether it started one. Above the top,
     * and whenever the child fits the view, it returns to 0. Otherwise it returns to
     * contentHeight - height; e.g. height 800, contentHeight 2000, scrollY 1300 moves by -100 to
     * 1200.
     */
    protected boolean scrollBack() {
        boolean result = false;
        if (getChildCount() > 0) {
            // When scrollY lies within 0 to contentHeight - height, none of the branches applies
            // and no animation starts.
            if (scrollY < 0) {
                mScroller.startScroll(0, (int) scrollY, 0, -(int) scrollY, 400);
                invalidate();
                result = true;
            } else if (scrollY > 0) {
                int height = getHeight(), contentHeight = getChildAt(0).getHeight();
                if (contentHeight <= height) {
                    mScroller.startScroll(0, (int) scrollY, 0, -(int) scrollY, 400);
                    invalidate();
                    result = true;
                } else if (scrollY + height > contentHeight) {
                    mScroller.startScroll(0, (int) scrollY, 0, contentHeight - height - (int) scrollY, 400);
                    invalidate();
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Reapplies the stored scrollY after every layout, so a relayout keeps the current,
        // possibly over-scrolled, position.
        onOverScrolled(0, (int) scrollY, false, false);
    }

    @Override
    public void computeScroll() {
        // While the scroller is running, each frame copies its Y into scrollY and applies it. Once
        // the scroller has finished and no finger is down, scrollBack runs; it starts an animation
        // only when out of range, so a fling that stops past an end springs back.
        if (mScroller.computeScrollOffset()) {
            scrollY = mScroller.getCurrY();
            onOverScrolled(0, (int) scrollY, false, false);
            postInvalidate();
        } else if (!isTouching)
            scrollBack();
    }

    private boolean isAtTop() {
        return !canScrollVertically(-1);
    }

    private boolean isAtBottom() {
        return !canScrollVertically(1);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        // Both checks are true when the content fits inside the view.
        boolean isAtTop = isAtTop();
        boolean isAtBottom = isAtBottom();
        // Assumes one child is present; this is the largest in-range offset.
        int scrollHeight = getChildAt(0).getHeight() - getHeight();

        // distanceY is positive when the finger moves up. At top, with scrollY 0, dragging down 30
        // px gives distanceY -30 and scrollY becomes -10.
        if (isAtTop && isAtBottom) {
            scrollY += distanceY / SPEED;
        } else if ((isAtTop && distanceY < 0) || scrollY < 0) {
            scrollY += distanceY / SPEED;
            // Keeps a damped drag from crossing into the content. For example, scrollY -5 with
            // distanceY 30 gives 5, which is clamped to 0.
            if (scrollY > 0)
                scrollY = 0;
        } else if ((isAtBottom && distanceY > 0) || scrollY > scrollHeight) {
            scrollY += distanceY / SPEED;
            if (scrollY < scrollHeight) {
                // Mirrors the top clamp, so moving back from below the bottom stops exactly at
                // scrollHeight.
                scrollY = scrollHeight;
            }
        } else {
            scrollY += distanceY;
        }

        onOverScrolled(0, (int) scrollY, false, false);

        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (getChildCount() > 0) {
            // The fling may travel 50 dp past each end. When it stops out of range,
            // computeScroll's call to scrollBack brings it back.
            int overY = DipUtil.getIntDip(50);
            mScroller.fling(0, getScrollY(), 0, (int) -velocityY, 0, 0, -overY, getChildAt(0).getHeight()
                    - getHeight() + overY);
            invalidate();
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A finger landing stops any running fling or spring-back.
        mScroller.abortAnimation();
        return false;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    public void showProgress() {
        if (progressBar == null)
            progressBar = new MyProgressBar(this);
        progressBar.startAnimation();
    }

    public void hideProgress() {
        if (progressBar != null)
            progressBar.stopAnimation();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (progressBar != null && progressBar.isStart()) {
            progressBar.draw(canvas, 0, getScrollY());
            // While the bar is started, it is drawn at the current scroll offset and the view
            // invalidates itself on every frame, so the bar keeps animating until hideProgress.
            invalidate();
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void addOnTouchListener(OnTouchListener listener) {
        if (onTouchListeners == null)
            onTouchListeners = new HashSet<>();
        onTouchListeners.add(listener);
    }
}
