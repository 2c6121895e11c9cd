/*
 * A vertical list that can be dragged past its top or bottom edge and springs back when released.
 * The frame takes every touch itself, feeds it to a gesture detector, and turns drags made at an
 * edge into a scroll offset of the frame (scrollY) at one third of the finger's travel. On lift or
 * cancel, an OverScroller animates that offset back to zero, stepped in computeScroll. The same
 * scroll state drives image-loading locks on the adapter and where the progress indicator is
 * drawn. Subclasses hook into moves and releases through onMotionMove and onMotionUp.
 */
package com.obtazo.library.widget.recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.obtazo.library.R;
import com.obtazo.library.interfaces.AdapterInterface;
import com.obtazo.library.interfaces.AdapterViewInterface;
import com.obtazo.library.interfaces.ResizeChangeInterface;
import com.obtazo.library.interfaces.ScrollableView;
import com.obtazo.library.listener.OnSizeChangedListener;
import com.obtazo.library.widget.progress.MyProgressBar;

import java.util.HashSet;
import java.util.Set;

public class OverScrollRecyclerView extends FrameLayout implements ScrollableView, AdapterViewInterface,
        GestureDetector.OnGestureListener, ResizeChangeInterface {
    /**
     * Divisor for finger travel while over-scrolled, and also the offset in pixels above which the
     * parent may no longer intercept.
     */
    private static final short SPEED = 3;
    protected boolean needParentOnScrollListener = true;
    /**
     * Current over-scroll offset, negative when pulled down past the top and positive when pushed
     * up past the bottom; it is used as this frame's own scroll position.
     */
    protected float scrollY;
    /**
     * Last drag step from the gesture detector, where positive means the finger moved up;
     * onTouchEvent reads it to decide whether the list also gets the event.
     */
    protected float distanceY;
    protected boolean isAtTop;
    protected boolean isAtBottom;
    protected RecyclerView recyclerView;
    protected OverScroller mScroller;
    protected MyProgressBar progressBar;
    private int scrollState;
    private GestureDetector gestureDetector;
    /**
     * Locks the adapter's image loading while the list moves and unlocks it for the visible item
     * range once it comes to rest.
     */
    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Kept for the whole class, even when there is no matching adapter or forwarding is
            // turned off.
            scrollState = newState;
            AdapterInterface<?> adapter = getAbsAdapter();
            if (adapter != null && needParentOnScrollListener) {
                switch (scrollState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                        if (null != lm) {
                            int firstItemIndex = 0;
                            int lastItemIndex = 0;
                            // GridLayoutManager is a LinearLayoutManager, so this branch and the
                            // next one read the same positions.
                            if (lm instanceof GridLayoutManager) {
                                firstItemIndex = ((GridLayoutManager) lm)
                                        .findFirstVisibleItemPosition();
                                lastItemIndex = ((GridLayoutManager) lm)
                                        .findLastVisibleItemPosition();
                            } else if (lm instanceof LinearLayoutManager) {
                                firstItemIndex = ((LinearLayoutManager) lm)
                                        .findFirstVisibleItemPosition();
                                lastItemIndex = ((LinearLayoutManager) lm)
                                        .findLastVisibleItemPosition();
                            } else if (lm instanceof StaggeredGridLayoutManager) {
                                int[] first = ((StaggeredGridLayoutManager) lm)
                                        .findFirstVisibleItemPositions(null);
                                int[] last = ((StaggeredGridLayoutManager) lm)
                                        .findLastVisibleItemPositions(null);
                                // Takes the smallest first and largest last position across all
                                // spans; for example, first {4, 3} and last {9, 10} give the range
                                // 3 to 10.
                                firstItemIndex = first[0];
                                for (int i = 0; i < first.length; i++) {
                                    firstItemIndex = Math.min(firstItemIndex, first[i]);
                                    lastItemIndex = Math.max(lastItemIndex, last[i]);
                                }
                            }
                            // A layout manager of another type leaves the range at 0 to 0.
                            adapter.unlockloadingImageThread(firstItemIndex,
                                    lastItemIndex);
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        adapter.lockLoadingImageThreadWhenScrolling();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        adapter.lockLoadingImageThreadWhenScrolling();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    };
    private Set<OnTouchListener> onTouchListeners;
    private View.OnClickListener onClickListener;
    private OnSizeChangedListener onSizeChangedListener;

    public OverScrollRecyclerView(Context context) {
        super(context);

        init();
    }

    public OverScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public OverScrollRecyclerView(Context context, AttributeSet attrs,
                                  int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        // The list is inflated with no parent and then added as a child, so it takes the frame's
        // default layout parameters.
        recyclerView = (RecyclerView) LayoutInflater.from(getContext()).inflate(R.layout.recycler_view, null);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        addView(recyclerView);
        recyclerView.addOnScrollListener(onScrollListener);

        gestureDetector = new GestureDetector(getContext(), this);
        mScroller = new OverScroller(getContext());
    }

    /**
     * Claiming every event routes the whole stream to onTouchEvent, which chooses what the inner
     * list sees.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Extra listeners see each raw event before gesture handling; their return values are
        // ignored.
        if (onTouchListeners != null) {
            for (OnTouchListener onTouchListener : onTouchListeners) {
                onTouchListener.onTouch(this, ev);
            }
        }
        // The detector runs first so that onScroll has already updated scrollY, distanceY and the
        // edge flags when the steps below and the forwarding check read them.
        gestureDetector.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrollY != 0) {
                    onMotionUp((int) scrollY);
                }
                if (getParent() != null) {
                    // Once the finger lifts, the parent may intercept again for the next gesture.
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                onMotionMove();
                break;
            case MotionEvent.ACTION_DOWN:
                break;
            default:
                break;
        }
        // The list only sees the event when there is no offset, or when the last step pushed
        // further past the edge it already sits at. It always sees the lift, so its drag ends.
        if (scrollY == 0 || (isAtTop && distanceY < 0) || (isAtBottom && distanceY > 0)
                || ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            recyclerView.dispatchTouchEvent(ev);
        }
        // Always true, so this view keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void addOnTouchListener(OnTouchListener onTouchListener) {
        if (onTouchListeners == null) {
            // A set, so adding the same listener twice notifies it only once, in no fixed order.
            onTouchListeners = new HashSet<OnTouchListener>();
        }
        onTouchListeners.add(onTouchListener);
    }

    /**
     * Hook called on every move after the offset has been updated; empty here.
     */
    protected void onMotionMove() {

    }

    /**
     * Animates from the current offset back to zero over 400 ms, for example from -60 with a
     * change of +60.
     */
    protected void onMotionUp(int scrollY) {
        if (scrollY != 0) {
            mScroller.startScroll(0, scrollY, 0, -scrollY, 400);
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        // Each frame takes the scroller's position until the animation ends, keeping scrollY in
        // step so that a new drag continues from where the spring-back stopped.
        if (mScroller.computeScrollOffset()) {

            scrollY = mScroller.getCurrY();

            scrollTo(0, (int) scrollY);
            postInvalidate();
        }
    }

    @Override
    public void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener) {
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        onClickListener = l;
    }

    @Override
    public AdapterInterface<?> getAbsAdapter() {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        return adapter instanceof AdapterInterface ? (AdapterInterface<?>) adapter : null;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (onClickListener != null) {
            onClickListener.onClick(this);
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Edges are checked again on every step, because the list may have scrolled through the
        // forwarded events.
        isAtTop = isAtTop();
        isAtBottom = isAtBottom();
        // When the content fits completely, both edges hold, and the offset moves freely in either
        // direction without clamping.
        if (isAtTop && isAtBottom) {
            scrollY += distanceY / SPEED;
        } else if (isAtTop && distanceY < 0 || scrollY < 0) {
            scrollY += distanceY / SPEED;
            if (scrollY > 0) {
                scrollY = 0f;
            }
        } else if (isAtBottom && distanceY > 0 || scrollY > 0) {
            scrollY += distanceY / SPEED;
            if (scrollY < 0) {
                scrollY = 0f;
            }
        } else {
            // The list can still scroll and there is no offset, so the drag is left to the list,
            // which gets the event because scrollY is zero.
            return false;
        }
        this.distanceY = distanceY;
        // A new drag stops any spring-back still running.
        mScroller.abortAnimation();

        scrollTo(0, (int) scrollY);
        // Beyond a few pixels of offset, the parent is kept from taking the gesture over.
        if (Math.abs(scrollY) > SPEED && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    @Override
    public void setTranslationY(float translationY) {
        // The translation applied is reduced by the current offset; for example, 50 with scrollY
        // -10 applies 60.
        super.setTranslationY(translationY - scrollY);
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A new touch freezes the spring-back where it is; scrollY keeps the last value from
        // computeScroll.
        mScroller.abortAnimation();
        return false;
    }

    protected boolean isAtTop() {
        return !recyclerView.canScrollVertically(-1);
    }

    protected boolean isAtBottom() {
        return !recyclerView.canScrollVertically(1);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void showProgress() {
        // Created on first use and kept, so later calls only restart its animation.
        if (progressBar == null) {
            progressBar = new MyProgressBar(this);
        }
        progressBar.startAnimation();
    }

    @Override
    public void hideProgress() {
        if (progressBar != null) {
            progressBar.stopAnimation();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (progressBar != null) {
            if (progressBar.isStart()) {
                // Drawn at the current scroll position so it moves with the offset content, and
                // invalidated on each frame while it runs so that it keeps animating.
                progressBar.draw(canvas, 0, getScrollY());
                invalidate();
            }
        }
    }
}
