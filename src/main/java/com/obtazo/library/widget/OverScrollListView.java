/*
 * A ListView that stretches past its top and bottom like a rubber band. Finger scroll distances at
 * either edge are added into the scrollY field at one third speed and applied through
 * onOverScrolled, and on release an OverScroller animates scrollY back to zero through
 * computeScroll. Subclasses can take the stretch over through setHeaderHeight and setFooterHeight;
 * returning true keeps the list itself at scroll 0. The view also keeps a blank spacer header, an
 * optional blank footer and an empty view placed inside the list as its last header. An adapter
 * observer shows or hides that empty view and tells an AbsAdapter when to lock or unlock image
 * loading.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.OverScroller;

import com.obtazo.library.R;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.interfaces.AdapterViewInterface;
import com.obtazo.library.interfaces.BlankInterface;
import com.obtazo.library.interfaces.ListSaveInstanceStateInterface;
import com.obtazo.library.interfaces.ResizeChangeInterface;
import com.obtazo.library.interfaces.ScrollableView;
import com.obtazo.library.listener.OnSizeChangedListener;
import com.obtazo.library.widget.nestedscroll.NestedScrollHelper;
import com.obtazo.library.widget.progress.MyProgressBar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 支持overscroll的 
 * ListView。<br/>
 * 其中{@link #setHeaderHeight(int)}、{@link #setFooterHeight(int)}为子类预留的的方法
 */
public class OverScrollListView extends ListView implements ScrollableView, AdapterViewInterface,
        BlankInterface, AbsListView.OnScrollListener, GestureDetector.OnGestureListener, ResizeChangeInterface,
        ListSaveInstanceStateInterface {

    /**
     * Divisor for each gesture scroll distance, so the list stretches one pixel for every three
     * the finger moves; also the stretch in pixels beyond which onScroll stops the parent from
     * intercepting.
     */
    private static final short SPEED = 3;

    /**
     * Animates scrollY back to zero after release; while it runs, onInterceptTouchEvent claims
     * every event.
     */
    protected OverScroller mScroller;

    /**
     * Current stretch built up in onScroll, kept apart from the view's own scroll position:
     * negative when pulled down past the top, positive when pushed up past the bottom, zero when
     * not stretched.
     */
    protected float scrollY;

    /**
     * Set only when setAdapter receives an AbsAdapter; otherwise null, and the observer falls back
     * on getAdapter().
     */
    private AbsAdapter<?> adapter;

    /**
     * Fed every event by onTouchEvent and calls back into this view's onDown, onScroll and
     * onSingleTapUp.
     */
    private GestureDetector gestureDetector;

    /**
     * When false, onScrollStateChanged skips the image-loading lock and unlock calls but still
     * forwards to onScrollListener.
     */
    protected boolean needParentOnScrollListener = true;

    /**
     * Handles to AbsListView private fields; they stay null if the lookup in init throws, and
     * every later use sits inside a try/catch.
     */
    private Field mPendingCheckForTap;

    private Field mPendingCheckForLongPress;

    /**
     * The caller's listener. The view registers itself with super in init and forwards both scroll
     * callbacks here.
     */
    private OnScrollListener onScrollListener;

    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; set by both the intercept and the
     * touch handlers.
     */
    protected boolean inTouch;

    /**
     * True while emptyView is in the header list.
     */
    protected boolean isEmptyViewShown;

    private Field mTouchMode;

    /**
     * Spacer whose top padding equals blankHeaderHeight. Added in init, so it is the first header
     * and is counted by getHeaderViewsCount.
     */
    private View blankHeader;

    private OnSizeChangedListener onSizeChangedListener;

    /**
     * A HashSet, so a listener added twice is called once, in no defined order.
     */
    private Set<OnTouchListener> onTouchListeners;

    /**
     * Empty view shown as a header inside the list; used when the view given to setEmptyView has
     * no other parent.
     */
    private View emptyView;

    protected MyProgressBar progressBar;
    private View.OnClickListener onClickListener;
    private OnSingleTapUpListener onSingleTapUpListener;
    private OnSingleTapUpInNoItemListener onSingleTapUpInNoItemListener;
    /**
     * Pixel height of the blank header, from the int constructor or the blankHeadHeight attribute;
     * also subtracted when sizing the empty view.
     */
    private int blankHeaderHeight;
    /**
     * State from the last onSaveInstanceState, preferred by onRestoreInstanceState over its
     * argument.
     */
    private Parcelable state;
    /**
     * Last state passed to onScrollStateChanged, one of the OnScrollListener SCROLL_STATE
     * constants.
     */
    private int scrollState;

    public OverScrollListView(Context context) {
        super(context);
        init(null);
    }

    /**
     * The height is stored before init so the blank header is padded with it; attrs is null, so no
     * attribute overrides it.
     */
    public OverScrollListView(Context context, int blankHeadHeight) {
        super(context);
        this.blankHeaderHeight = blankHeadHeight;
        init(null);
    }

    public OverScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public OverScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setFadingEdgeLength(0);
        setCacheColorHint(0);
        setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        NestedScrollHelper.register(this);
        // Above KitKat the selector is drawn over the rows; on KitKat and older it is replaced by
        // a transparent color resource.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            setDrawSelectorOnTop(true);
        } else {
            setSelector(R.color.transparent);
        }
        // Calls super directly because the overridden setOnScrollListener only stores the caller's
        // listener.
        super.setOnScrollListener(this);
        gestureDetector = new GestureDetector(getContext(), this);
        mScroller = new OverScroller(getContext());
        // Read before blankHeader is built below, so the header gets the attribute height.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.OverScrollListView);
            blankHeaderHeight = a.getDimensionPixelSize(R.styleable.OverScrollListView_blankHeadHeight, 0);
            a.recycle();
        }
        blankHeader = new LinearLayout(getContext());
        // The negative bottom padding (kept by a LinearLayout; a FrameLayout clamps it to 0)
        // offsets the divider drawn after this header, so the visible gap is blankHeaderHeight
        // alone. It must be reapplied whenever the divider height changes.
        blankHeader.setPadding(0, blankHeaderHeight, 0, -getDividerHeight());
        addHeaderView(blankHeader);
        // If one lookup throws, the ones after it in this block are skipped and their fields stay
        // null.
        try {
            mPendingCheckForTap = AbsListView.class.getDeclaredField("mPendingCheckForTap");
            mPendingCheckForTap.setAccessible(true);
            mPendingCheckForLongPress = AbsListView.class.getDeclaredField("mPendingCheckForLongPress");
            mPendingCheckForLongPress.setAccessible(true);
            mTouchMode = AbsListView.class.getDeclaredField("mTouchMode");
            mTouchMode.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the progress animation so draw no longer requests a redraw every frame.
        hideProgress();
        super.onDetachedFromWindow();
    }

    @Override
    public void showProgress() {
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
        // While the progress bar runs it is drawn at the current vertical scroll offset and
        // invalidate is called each frame, keeping a redraw loop going until hideProgress.
        if (progressBar != null && progressBar.isStart()) {
            progressBar.draw(canvas, 0, getScrollY());
            invalidate();
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Zero resets both stretches. For scrollY -30, setHeaderHeight(30) runs; if it returns
        // true, super gets 0 and the list is not offset; if false, super gets -30 and the whole
        // list is offset by it.
        if (scrollY == 0) {
            setHeaderHeight(0);
            setFooterHeight(0);
        } else if (scrollY < 0 && setHeaderHeight(-scrollY) || scrollY > 0 && setFooterHeight(scrollY)) {
            super.onOverScrolled(scrollX, 0, clampedX, clampedY);
            return;
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    /**
     * 拉伸头部
     *
     * @param scrollY 正数的滚动值，累加的滚动值
     *
     * @return 如果返回
     * <ul>
     * <li><b>true</b>调用<code>super.onOverScrolled(scrollX, 0, clampedX, clampedY)</code></li>
     * <li><b>false</b>继续调用<code>super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)</code>让继续滚动</li>
     * </ul>
     * <br/><b>（注意：本方法会回调多次）</b>
     */
    protected boolean setHeaderHeight(int scrollY) {
        // Default keeps the built-in behavior: the whole list is offset by the stretch.
        return false;
    }

    /**
     * 拉伸尾部
     *
     * @param scrollY 大于0的正数的滚动值
     *
     * @return 如果返回
     * <ul>
     * <li><b>true</b>调用<code>super.onOverScrolled(scrollX, 0, clampedX, clampedY)</code></li>
     * <li><b>false</b>继续调用<code>super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)</code>让继续滚动</li>
     * </ul>
     */
    protected boolean setFooterHeight(int scrollY) {
        // Default returns false, so a bottom stretch offsets the whole list.
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Sizes the empty view to the visible height minus the spacers, e.g. h 800, header 100,
        // footer 0 gives 700; a WRAP_CONTENT height is left alone.
        if (emptyView != null) {
            if (emptyView.getLayoutParams() == null) {
                emptyView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams
                        .MATCH_PARENT, h - blankHeaderHeight - blankFooterHeight));
            } else {
                ViewGroup.LayoutParams lp = emptyView.getLayoutParams();
                if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {// 如果高度为wrap-content则不需要改变
                    lp.height = h - blankHeaderHeight - blankFooterHeight;
                    emptyView.requestLayout();
                }
            }
        }

        // When the cap applies, the layout height is clamped and relayout requested, and the size
        // listener is skipped on this pass; it is called on the next size change if that one is
        // within the cap.
        if (max_height > 0 && h > max_height) {// 设置了最高高度，且实际高度超过了此值
            getLayoutParams().height = max_height;
            requestLayout();
        } else if (onSizeChangedListener != null) {
            onSizeChangedListener.sizeChanged(this, w, h, oldw, oldh);
        }
    }

    /**
     * Tracks inTouch and moved here too, because a child may consume events before onTouchEvent
     * sees them.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                inTouch = true;
                moved = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                inTouch = false;
                break;
        }
        // While the spring-back runs the whole gesture is taken over. Otherwise events the list
        // does not intercept are also passed to onTouchEvent so the gesture detector sees them
        // while a child handles them.
        if (mScroller.isFinished()) {
            boolean result = super.onInterceptTouchEvent(ev);
            if (!result) {
                this.onTouchEvent(ev);
            }
            return result;
        } else {
            return true;
        }
    }

    /**
     * Reset on ACTION_DOWN and set on the first ACTION_MOVE that produced a stretch.
     */
    protected boolean moved;// 是否滑动过

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every added touch listener sees each event first; their return values are ignored.
        if (onTouchListeners != null) {
            for (OnTouchListener onTouchListener : onTouchListeners) {
                onTouchListener.onTouch(this, ev);
            }
        }
        // For ACTION_MOVE this is true only when onScroll returned true, that is when the stretch
        // changed.
        boolean originDeal = gestureDetector.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                inTouch = true;
                moved = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                inTouch = false;
                // Starts the spring-back on release and lets the parent intercept again after
                // onScroll blocked it.
                if (scrollY != 0) {// 手指放开时回弹
                    onMotionUp((int) scrollY);
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // On the first stretching move, pending tap and long-press checks are removed from
                // the handler and the first pressed row is unpressed, so no row highlight or click
                // follows the drag.
                if (originDeal) {
                    onMotionMove();
                    if (!moved) {// 移动了
                        moved = true;
                        if (getHandler() != null) {
                            try {
                                getHandler().removeCallbacks((Runnable) mPendingCheckForTap.get(this));
                                getHandler()
                                        .removeCallbacks((Runnable) mPendingCheckForLongPress.get(this));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        for (int i = 0, count = getChildCount(); i < count; i++) {
                            View child = getChildAt(i);
                            if (child.isPressed()) {
                                child.setPressed(false);
                                break;
                            }
                        }
                    }
                }
                break;
        }
        // While stretched the event is consumed here and ListView's own scrolling is skipped, so
        // the rows do not move under the stretch.
        return scrollY == 0 ? super.onTouchEvent(ev) : true;
    }

    /**
     * Writes AbsListView's private touch mode; errors are printed and ignored.
     */
    private void setTouchMode(int mode) {
        try {
            mTouchMode.set(this, mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hook for subclasses, called on each move that changed the stretch.
     */
    protected void onMotionMove() {
    }

    /**
     * Animates from the current stretch to zero over 400 ms, e.g. -60 to 0; computeScroll applies
     * each step.
     */
    protected void onMotionUp(int scrollY) {
        if (scrollY != 0) {
            mScroller.startScroll(0, scrollY, 0, -scrollY, 400);
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        // Each frame copies the scroller position into scrollY and reapplies it through
        // onOverScrolled, so the stretch hooks see shrinking values down to 0, which resets them.
        if (mScroller.computeScrollOffset()) {
            scrollY = mScroller.getCurrY();
            onOverScrolled(0, (int) scrollY, false, false);
            postInvalidate();
        }
    }

    @Override
    public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Rebases positions past the headers, e.g. with only the blank header row 1
                // becomes 0; the id is passed unchanged.
                listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
            }
        });
    }

    @Override public void setOnItemLongClickListener(final AdapterView.OnItemLongClickListener listener) {
        super.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                    long id) {
                return listener.onItemLongClick(parent, view, position - getHeaderViewsCount(), id);
            }
        });
    }

    @Override
    public void addHeaderView(View v) {
        // Unlike ListView's one-argument form, the header is added with no data and is not
        // selectable.
        addHeaderView(v, null, false);
    }

    /**
     * 添加头部；空视图显示时，新头部加在空视图之前。
     *
     * @param v The view to add.
     * @param data Data to associate with this view
     * @param isSelectable whether the item is selectable
     */
    @Override
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        // Keeps the shown empty view as the last header: it is removed, the new header added, then
        // the empty view re-added with the new header's data and selectable flag.
        if (v != emptyView) {
            boolean hasEmptyView = false;
            if (emptyView != null && isEmptyViewShown) {
                removeHeaderView(emptyView);
                hasEmptyView = true;
            }
            super.addHeaderView(v, data, isSelectable);
            if (hasEmptyView) {
                super.addHeaderView(emptyView, data, isSelectable);
            }
        } else {
            super.addHeaderView(v, data, isSelectable);
        }
    }

    @Override public void addFooterView(View v) {
        // Footers added this way carry no data and are not selectable.
        addFooterView(v, null, false);
    }

    /**
     * @param v            The view to add.
     * @param data         Data to associate with this view
     * @param isSelectable true if the footer view can be selected
     */
    @Override
    public void addFooterView(View v, Object data, boolean isSelectable) {
        super.addFooterView(v, data, isSelectable);
    }

    @Override public boolean onSingleTapUp(MotionEvent e) {
        // The click listener fires on every single tap, rows included, because setOnClickListener
        // only stores it here.
        if (onClickListener != null) {
            onClickListener.onClick(this);
        }
        boolean result = false;
        if (onSingleTapUpListener != null) {
            result = onSingleTapUpListener.onSingleTapUp(e);
        }
        // The no-item listener runs only when the tap listener did not return true and the tap
        // falls on no row, where pointToPosition gives a negative value.
        if (!result && onSingleTapUpInNoItemListener != null
                && pointToPosition((int) e.getX(), (int) e.getY()) < 0) {
            onSingleTapUpInNoItemListener.onSingleTapUpInNoItem(e);
        }
        return result;
    }

    @Override public void onShowPress(MotionEvent e) {

    }

    @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceY is positive when the finger moves up. With all content fitting, the stretch
        // goes freely either way; at the top, pulling down or an existing negative stretch is
        // added and clamped at 0.
        boolean top = isAtTop();
        boolean bottom = isAtBottom();
        if (top && bottom) {
            scrollY += distanceY / SPEED;
        } else if ((top && distanceY < 0 || scrollY < 0)) {// 顶部下拉
            scrollY = scrollY + distanceY / SPEED;
            if (scrollY > 0) {
                scrollY = 0;
            }
        } else if ((bottom && distanceY > 0) || scrollY > 0) {// 底部上拉
            scrollY = scrollY + distanceY / SPEED;
            if (scrollY < 0) {
                scrollY = 0;
            }
        } else {
            // Not at an edge and not stretched: false lets ListView scroll the rows normally.
            return false;
        }
        // Stops any spring-back, applies the new stretch, and once it exceeds SPEED pixels stops
        // the parent from intercepting.
        mScroller.abortAnimation();
        onOverScrolled(0, (int) scrollY, false, false);
        if (Math.abs(scrollY) > SPEED && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    @Override public void onLongPress(MotionEvent e) {

    }

    @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override public boolean onDown(MotionEvent e) {
        // A new touch catches the list mid spring-back; false leaves the event to the other
        // handlers.
        mScroller.abortAnimation();
        return false;
    }

    protected boolean isAtTop() {
        // True only when the first visible row is position 0, the blank header, and its top is not
        // above the top padding; false with no children.
        return getChildCount() > 0 && getFirstVisiblePosition() == 0 && (getChildAt(0).getTop() - getPaddingTop()) >= 0;
    }

    protected boolean isAtBottom() {
        // True only when the last adapter position is visible and its bottom plus the bottom
        // padding fits inside the view height.
        return getChildCount() > 0 && getLastVisiblePosition() == getCount() - 1 && getChildAt
                (getChildCount() - 1).getBottom() + getPaddingBottom() <= getHeight();
    }

    @Override public AbsAdapter<?> getAbsAdapter() {
        return adapter;
    }

    public void stopFling() {
        // Calls endFling on AbsListView's private fling runnable; if that fails it is ignored and
        // only the spring-back is stopped.
        mScroller.abortAnimation();
        try {
            Field mFlingEndField = AbsListView.class.getDeclaredField("mFlingRunnable");
            mFlingEndField.setAccessible(true);
            Method mFlingEndMethod = mFlingEndField.getType().getDeclaredMethod("endFling");
            mFlingEndMethod.setAccessible(true);
            mFlingEndMethod.invoke(mFlingEndField.get(this));
        } catch (Exception e) {
        }

    }

    /**
     * Registered on the adapter given to setAdapter. For an AbsAdapter with items, the visible
     * range is shifted past the headers, image loading is unlocked for it and the empty view is
     * hidden.
     */
    private final DataSetObserver observer = new DataSetObserver() {

        @Override
        public void onChanged() {
            if (adapter != null) {
                if (!adapter.isEmpty()) {
                    int headerViewsCount = getHeaderViewsCount();
                    adapter.unlockloadingImageThread(getFirstVisiblePosition() - headerViewsCount,
                            getLastVisiblePosition() - headerViewsCount);
                    OverScrollListView.this.hideEmptyView();
                    return;
                }
            } else if (getAdapter() != null
                    && getAdapter().getCount() > getHeaderViewsCount() + getFooterViewsCount()) {
                OverScrollListView.this.hideEmptyView();
                return;
            }
            OverScrollListView.this.showEmptyView();
        }
    };

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
        // FLING and TOUCH_SCROLL lock image loading; IDLE unlocks the visible range shifted past
        // the headers, e.g. first 3, last 10 and one header give 2 to 9.
        this.scrollState = scrollState;
        if (adapter != null && needParentOnScrollListener) {
            switch (scrollState) {
                case OnScrollListener.SCROLL_STATE_FLING:
                    adapter.lockLoadingImageThreadWhenScrolling();
                    break;
                case OnScrollListener.SCROLL_STATE_IDLE: {
                    int headerViewsCount = getHeaderViewsCount();
                    adapter.unlockloadingImageThread(getFirstVisiblePosition() - headerViewsCount,
                            getLastVisiblePosition() - headerViewsCount);
                    break;
                }
                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    adapter.lockLoadingImageThreadWhenScrolling();
                    break;
            }
        }
        if (onScrollListener != null) {
            onScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        if (onScrollListener != null) {
            onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregisters the observer from the previous adapter; exceptions from unregistering are
        // swallowed.
        if (this.adapter != null) {
            try {
                this.adapter.unregisterDataSetObserver(observer);
            } catch (Exception e) {
            }
            this.adapter = null;
        } else if (getAdapter() != null) {
            try {
                getAdapter().unregisterDataSetObserver(observer);
            } catch (Exception e) {
            }
        }
        // Clears the old adapter before the new one is set; a non-AbsAdapter leaves this.adapter
        // null, so the lock and unlock calls are skipped.
        super.setAdapter(null);
        if (adapter instanceof AbsAdapter) {
            this.adapter = (AbsAdapter<?>) adapter;
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            // The observer is registered on the adapter passed in, not on the one getAdapter
            // returns.
            adapter.registerDataSetObserver(observer);
        }
        // The empty view follows the new adapter's items.
        if (adapter == null || adapter.isEmpty()) {
            showEmptyView();
        } else {
            hideEmptyView();
        }
    }

    @Override
    public void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener) {
        this.onSizeChangedListener = onSizeChangedListener;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Only stored; onSingleTapUp fires it on any tap, and View's own click handling never
        // receives it.
        onClickListener = l;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        onScrollListener = l;
    }

    /**
     * 点击时回调
     */
    public void setOnSingleTapUpListener(OnSingleTapUpListener onSingleTapUpListener) {
        this.onSingleTapUpListener = onSingleTapUpListener;
    }

    /**
     * 在子项以外的地方被点击时回调
     */
    public void setOnSingleTapUpInNoItemListener(OnSingleTapUpInNoItemListener onSingleTapUpInNoItemListener) {
        this.onSingleTapUpInNoItemListener = onSingleTapUpInNoItemListener;
    }

    public void setNeedParentOnScrollListener(boolean needParentOnScrollListener) {
        this.needParentOnScrollListener = needParentOnScrollListener;
    }

    @Override public int getBlankHeaderHeight() {
        return blankHeaderHeight;
    }

    @Override public void setBlankHeaderHeight(final int blankHeadHeight) {
        this.blankHeaderHeight = blankHeadHeight;
        // The empty view height is not updated here; it changes on the next size change or when
        // shown without layout params.
        blankHeader.setPadding(0, blankHeadHeight, 0, -getDividerHeight());
    }

    /**
     * Reads ListView's private header list; the result is that same list object, or null if the
     * lookup fails.
     */
    protected List<FixedViewInfo> getHeaderViewInfos() {
        List<FixedViewInfo> list = null;
        try {
            Field declaredField = ListView.class.getDeclaredField("mHeaderViewInfos");
            declaredField.setAccessible(true);
            list = (List<FixedViewInfo>) declaredField.get(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override public void setDividerHeight(int height) {
        // Only when the height changes are both spacers' bottom paddings reset to the negative of
        // the new divider height.
        if (getDividerHeight() != height) {
            super.setDividerHeight(height);
            if (blankHeader != null) {
                blankHeader.setPadding(0, blankHeaderHeight, 0, -getDividerHeight());
            }
            if (blankFooter != null) {
                blankFooter.setPadding(0, blankFooterHeight, 0, -getDividerHeight());
            }
        }
    }

    @Override public int getBlankFooterHeight() {
        return blankFooterHeight;
    }

    /**
     * Creates the footer spacer on first call, added as a non-selectable footer.
     */
    @Override public void setBlankFooterHeight(int blankFooterHeight) {
        this.blankFooterHeight = blankFooterHeight;
        if (blankFooter == null) {
            blankFooter = new LinearLayout(getContext());
            addFooterView(blankFooter);
        }
        blankFooter.setPadding(0, blankFooterHeight, 0, -getDividerHeight());
    }

    /**
     * Zero or less means no cap; checked only in onSizeChanged.
     */
    private int max_height;
    private View blankFooter;
    private int blankFooterHeight;

    /**
     * Only invalidates, so the cap takes effect at the next size change.
     */
    public void setMaxHeight(int max_height) {
        this.max_height = max_height;
        invalidate();
    }

    public int getScrollState() {
        return scrollState;
    }

    /**
     * With no layout params, the height is the list height minus both spacers. If the list is not
     * laid out yet, a pre-draw listener waits for a nonzero height, removes itself and returns
     * false to skip that frame so the next one uses the new params.
     */
    private void showEmptyView() {
        if (emptyView != null && !isEmptyViewShown) {
            isEmptyViewShown = true;
            if (emptyView.getLayoutParams() == null) {
                if (getHeight() == 0) {
                    getViewTreeObserver().addOnPreDrawListener(
                            new ViewTreeObserver.OnPreDrawListener() {

                                @Override
                                public boolean onPreDraw() {
                                    if (getHeight() == 0) {
                                        return true;
                                    }
                                    getViewTreeObserver().removeOnPreDrawListener(this);
                                    emptyView.setLayoutParams(new AbsListView.LayoutParams(
                                            AbsListView.LayoutParams.MATCH_PARENT, getHeight()
                                            - blankHeaderHeight - blankFooterHeight));
                                    return false;
                                }
                            });
                } else {
                    emptyView.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT, getHeight() - blankHeaderHeight
                            - blankFooterHeight));
                }
            }
            // The header is added at once, even while its size is still pending.
            addHeaderView(emptyView);
        }
    }

    private void hideEmptyView() {
        if (emptyView != null && isEmptyViewShown) {
            // The flag is cleared only when removeHeaderView reports the view was found.
            if (removeHeaderView(emptyView)) {
                isEmptyViewShown = false;
            }
        }
    }

    @Override
    public void setEmptyView(View emptyView) {
        // A view already under another parent uses ListView's own empty-view handling. Otherwise
        // it becomes the in-list empty view: the old one is hidden first, and the new one is shown
        // at once when there is no adapter or the adapter holds only fixed views.
        if (emptyView != null && emptyView.getParent() != null
                && emptyView.getParent() != this) {
            super.setEmptyView(emptyView);
        } else {
            if (this.emptyView != emptyView) {
                hideEmptyView();
                this.emptyView = emptyView;
                // Shown while the adapter has no items besides the header and footer views.
                if (getAdapter() == null
                        || getAdapter().getCount() == getHeaderViewsCount() + getFooterViewsCount()) {
                    showEmptyView();
                }
            }
        }
    }

    @Override
    public View getEmptyView() {
        return emptyView != null ? emptyView : super.getEmptyView();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void addOnTouchListener(OnTouchListener listener) {
        // The set is created on first use.
        if (onTouchListeners == null) {
            this.onTouchListeners = new HashSet<View.OnTouchListener>();
        }
        onTouchListeners.add(listener);
    }

    @Override public Parcelable onSaveInstanceState() {
        // Cached so a later restore reuses it.
        state = super.onSaveInstanceState();
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state saved by this instance wins over the argument; the argument is used only if this
        // view never saved.
        if (this.state != null) {
            super.onRestoreInstanceState(this.state);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Returning true stops the no-item callback for that tap.
     */
    public interface OnSingleTapUpListener {

        boolean onSingleTapUp(MotionEvent e);

    }

    /**
     * Called when a single tap lands on no row.
     */
    public interface OnSingleTapUpInNoItemListener {

        boolean onSingleTapUpInNoItem(MotionEvent e);

    }
}
