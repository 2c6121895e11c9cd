/*
 * A WebView that lets page content be dragged past its edges at a third of finger speed and
 * springs it back on release, with flings run by its own OverScroller. Single-finger drags and
 * flings go through the GestureDetector callbacks, which move the view with scrollTo and track the
 * offset in the float fields scrollX and scrollY. Multi-finger moves are passed to WebView so
 * pinch zoom still works. computeScroll applies scroller frames, and scrollBack, called on up or
 * cancel, animates back into the range given by content size times scale. Calling
 * setOverScrollEnable(false) hands touch handling and scroll computation back to WebView.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.OverScroller;

import com.obtazo.library.util.DipUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class OverScrollWebView extends WebView implements GestureDetector.OnGestureListener {

    private static final short SPEED = 3;

    private GestureDetector gestureDetector;
    /**
     * Offsets tracked by this class. They can be negative or past getMaxScrollX/getMaxScrollY
     * while over-scrolled, and onDown resyncs them from the real scroll position.
     */
    private float scrollX, scrollY;
    protected OverScroller mScroller;
    /**
     * How far a fling may run past each edge, 100 dp.
     */
    private int max_overscroll_distance = DipUtil.getIntDip(100);
    private boolean overScrollEnable = true;

    public OverScrollWebView(Context context) {
        super(context);
        init();
    }

    public OverScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OverScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public OverScrollWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        init();
    }

    private void init() {
        setHapticFeedbackEnabled(false);
        gestureDetector = new GestureDetector(getContext(), this);
        mScroller = new OverScroller(getContext());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When over-scroll is enabled, this method always returns true, and WebView sees only the
        // events forwarded below.
        if (!overScrollEnable)
            return super.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // The gesture detector has already run onDown, so scrollX and scrollY match the
                // current position. A down while out of range is kept from WebView.
                if (scrollX < 0 || scrollX > getMaxScrollX() || scrollY < 0 || scrollY > getMaxScrollY()) {
                    return true;
                } else
                    super.onTouchEvent(ev);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel reach WebView first, then scrollBack starts a spring-back if the
                // content is out of range.
                super.onTouchEvent(ev);
                scrollBack();
                break;

            case MotionEvent.ACTION_MOVE:
                // Single-finger moves never reach WebView; only onScroll moves the page.
                // Multi-finger moves go to WebView unless the page is out of range, and the
                // tracked offsets are re-read afterwards.
                if (ev.getPointerCount() > 1) {
                    if (scrollX < 0 || scrollX > getMaxScrollX() || scrollY < 0 || scrollY > getMaxScrollY()) {
                        return true;
                    }
                    super.onTouchEvent(ev);
                    scrollX = getScrollX();
                    scrollY = getScrollY();
                }
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (!overScrollEnable) {
            super.computeScroll();
            return;
        }
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            scrollX = mScroller.getCurrX();
            scrollY = mScroller.getCurrY();
            postInvalidate();
        }
    }

    private void scrollBack() {
        // Does nothing while a fling or spring-back is still running. Horizontal correction
        // applies only when the page is wider than the view. For example, a max Y of 1000 with
        // scrollY 1090 gives a 400 ms scroll of -90.
        if (mScroller.isFinished()) {
            int width = getMaxScrollX();
            int height = getMaxScrollY();
            float flingDistanceX = 0, flingDistanceY = 0;
            if (width > 0) {
                if (scrollX < 0 || scrollX > width) {
                    if (scrollX > width)
                        flingDistanceX = (int) (width - scrollX);
                    else
                        flingDistanceX = -(int) scrollX;
                }
            }
            if (scrollY < 0 || scrollY > height) {
                if (scrollY > height)
                    flingDistanceY = (int) (height - scrollY);
                else
                    flingDistanceY = -(int) scrollY;
            }
            if (flingDistanceX != 0 || flingDistanceY != 0) {
                mScroller.startScroll(getScrollX(), getScrollY(), (int) flingDistanceX, (int) flingDistanceY, 400);
                invalidate();
            }
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Resyncs the tracked offsets and returns true so the detector goes on to report scrolls
        // and flings for this gesture.
        scrollX = getScrollX();
        scrollY = getScrollY();
        mScroller.abortAnimation();// 停止之前惯性动画
        return true;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        // Multi-finger drags are left to WebView through onTouchEvent.
        if (e2.getPointerCount() > 1)
            return false;

        boolean isAtTop = !canScrollVertically(-1);
        boolean isAtBottom = !canScrollVertically(1);
        boolean isScrollBack = false;

        if (getMaxScrollX() > 0) {
            boolean isAtLeft = !canScrollHorizontally(-1);
            boolean isAtRight = !canScrollHorizontally(1);
            // The one-third damping applies whenever the page touches an edge, including when
            // moving away from that edge. At the top, distanceY -30 moves scrollY by -10.
            if (isAtLeft || isAtRight) {
                scrollX += distanceX / SPEED;
                isScrollBack = true;
            } else
                scrollX += distanceX;
        }

        if (isAtTop || isAtBottom) {
            scrollY += distanceY / SPEED;
            isScrollBack = true;
        } else
            scrollY += distanceY;

        // The return value reports whether damping was applied.
        scrollTo((int) scrollX, (int) scrollY);

        return isScrollBack;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Turns the event into a cancel before passing it on, so WebView ends the gesture it was
        // tracking.
        e.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        if (e2.getPointerCount() > 1)
            return false;
        // WebView receives a cancel so that only this class's scroller runs the fling.
        e2.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(e2);

        int width = getMaxScrollX();
        int height = getMaxScrollY();

        // An axis gets zero velocity when it has no range or when the fling would push further
        // out. For example, scrollY < 0 with a positive velocityY means the finger is moving down
        // above the top. Velocities are negated because scroll offsets move opposite to the
        // finger.
        if (velocityX == 0 || width == 0 || scrollX < 0 && velocityX > 0 || scrollX > width && velocityX < 0)
            velocityX = 0;
        if (velocityY == 0 || scrollY < 0 && velocityY > 0 || scrollY > height && velocityY < 0)
            velocityY = 0;

        if (velocityX != 0 || velocityY != 0) {
            mScroller.fling(getScrollX(), getScrollY(), (int) -velocityX, (int) -velocityY, 0, width, //
                    0, height, max_overscroll_distance, max_overscroll_distance);
            invalidate();
        }

        return true;
    }

    private int getMaxScrollX() {
        // Content width times scale, minus view width, floored at 0. For example, 400 × 2.5 − 1080
        // = −80, which becomes 0.
        int max = (int) (getContentWidth_2() * getScale() - getWidth());
        if (max < 0)
            max = 0;
        return max;
    }

    private int getMaxScrollY() {
        int max = (int) (getContentHeight() * getScale() - getHeight());
        if (max < 0)
            max = 0;
        return max;
    }

    private int getContentWidth_2() {
        int value = 0;
        try {
            // Calls WebView's non-public getContentWidth through reflection. Any failure prints a
            // stack trace and returns 0, which makes the horizontal range 0.
            Method method = WebView.class.getDeclaredMethod("getContentWidth");
            method.setAccessible(true);
            value = (Integer) method.invoke(this);
        } catch (InvocationTargetException e) {
            e.getTargetException().printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return value;
    }

    public void setOverScrollEnable(boolean overScrollEnable) {
        // When false, onTouchEvent and computeScroll defer entirely to WebView.
        this.overScrollEnable = overScrollEnable;
    }

}
