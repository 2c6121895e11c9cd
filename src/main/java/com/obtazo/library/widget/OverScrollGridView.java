/*
 * Adds a springy over-scroll to a GridView. When the grid is already at its top or bottom edge,
 * drags go through a GestureDetector whose onScroll builds up a damped offset in scrollY and
 * passes it to onOverScrolled. On release, onMotionUp starts an OverScroller animation back to
 * zero, and computeScroll applies it frame by frame. Touch events reach onTouchEvent through
 * onInterceptTouchEvent, which also forwards them to added OnTouchListeners. The view registers
 * itself as its own scroll listener, so scroll-state changes lock or unlock an AbsAdapter's image
 * loading before reaching the stored delegate.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import com.obtazo.library.R;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.interfaces.ScrollableView;
import com.obtazo.library.widget.nestedscroll.NestedScrollHelper;
import com.obtazo.library.widget.progress.MyProgressBar;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * 带滚动回弹效果的GridView
 * 
 * 默认增加了对图片加载线程的锁定
 * 
 * {@link #needParentOnScrollListener} 是否需要调用锁定图片加载线程的方法
 */
public class OverScrollGridView extends GridView implements
		ScrollableView, GestureDetector.OnGestureListener, AbsListView.OnScrollListener {
	/**
	 * Divides the drag distance while over-scrolling, so a 30px finger move shifts the offset by
	 * 10px. It is also the offset size above which the parent may no longer intercept.
	 */
	private static final short SPEED = 3;

	/**
	 * True from DOWN until UP or CANCEL, set in both onInterceptTouchEvent and onTouchEvent.
	 */
	protected boolean inTouch;
	/**
	 * Set on the first move the gesture detector consumes, so pending-tap cancellation and press
	 * clearing run once per gesture.
	 */
	protected boolean moved;

	/**
	 * Current over-scroll offset in pixels: negative when pulled past the top, positive past the
	 * bottom, 0 when not over-scrolled.
	 */
	protected float scrollY;

	private GestureDetector gestureDetector;

	protected OverScroller mScroller;
	protected MyProgressBar progressBar;

	private AbsListView.OnScrollListener onScrollListener;
	private OverScrollListView.OnSingleTapUpInNoItemListener onSingleTapUpInNoItemListener;

	/**
	 * Private AbsListView fields reached by reflection; any failure to read or write them is
	 * caught and printed.
	 */
	private Field mPendingCheckForTap;
	private Field mPendingCheckForLongPress;
	private Field mTouchMode;

	private Set<OnTouchListener> onTouchListeners;

	private android.view.View.OnClickListener onClickListener;
	private OverScrollListView.OnSingleTapUpListener onSingleTapUpListener;

	private AbsAdapter<?> adapter;
	private int scrollState;

	/**
	 * When false, scroll-state changes no longer lock or unlock the adapter's image loading.
	 */
	protected boolean needParentOnScrollListener = true;

	public OverScrollGridView(Context context) {
		super(context);
		init();
	}

	public OverScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OverScrollGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setFadingEdgeLength(0);
		setCacheColorHint(0);
		setOverScrollMode(OVER_SCROLL_ALWAYS);
		NestedScrollHelper.register(this);
		if (Build.VERSION.SDK_INT < 19) {
			setSelector(R.color.transparent);
		} else {
			setDrawSelectorOnTop(true);
		}

		// The overridden setOnScrollListener only stores a delegate, so the super call is needed
		// to receive scroll callbacks at all.
		super.setOnScrollListener(this);
		gestureDetector = new GestureDetector(getContext(), this);
		mScroller = new OverScroller(getContext());

		try {
			mPendingCheckForTap = AbsListView.class
					.getDeclaredField("mPendingCheckForTap");
			mPendingCheckForTap.setAccessible(true);

			mPendingCheckForLongPress = AbsListView.class
					.getDeclaredField("mPendingCheckForLongPress");
			mPendingCheckForLongPress.setAccessible(true);

			mTouchMode = AbsListView.class.getDeclaredField("mTouchMode");
			mTouchMode.setAccessible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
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

		// While the bounce animation runs, every event is intercepted. Otherwise, events super
		// does not intercept are still fed to onTouchEvent so the gesture detector sees drags over
		// children.
		boolean result = true;
		if (mScroller.isFinished()) {
			result = super.onInterceptTouchEvent(ev);
			if (!result) {
				onTouchEvent(ev);
			}
		}

		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every added listener sees every event; their return values are ignored.
		if (onTouchListeners != null) {
			for (OnTouchListener listener : onTouchListeners) {
				listener.onTouch(this, event);
			}
		}

		// True on a move only when onScroll took it as over-scroll, and possibly on a tap the
		// single-tap listener consumed.
		boolean result = gestureDetector.onTouchEvent(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			inTouch = true;
			moved = false;
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			inTouch = false;
			// Releasing with a nonzero offset starts the bounce back to 0.
			if (scrollY != 0) {
				onMotionUp((int) scrollY);
			}

			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// The first consumed over-scroll move cancels AbsListView's pending tap and long-press
			// runnables, writes 5 into the reflected touch mode, and un-presses the first pressed
			// child, so no item click fires after a pull.
			if (result) {
				onMotionMove();
				if (!moved) {
					moved = true;
					if (getHandler() != null) {
						try {
							getHandler().removeCallbacks(
									(Runnable) mPendingCheckForTap.get(this));

							getHandler()
									.removeCallbacks(
											(Runnable) mPendingCheckForLongPress
													.get(this));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					setTouchMode(5);
					// 取消item的按压状态
					int count = getChildCount();
					for (int i = 0; i < count; i++) {
						View view = getChildAt(i);
						if (view.isPressed()) {
							view.setPressed(false);
							break;
						}
					}
				}
			}
			break;
		}

		// While offset, super never sees the event, so normal list scrolling cannot fight the
		// pull.
		return scrollY == 0 ? super.onTouchEvent(event) : true;
	}

	protected void onMotionMove() {

	}

	/**
	 * Animates from currY to 0 over 400 ms. For example, currY = -60 starts at -60 with a delta of
	 * +60.
	 */
	protected void onMotionUp(int currY) {
		if (currY != 0) {
			mScroller.startScroll(0, currY, 0, -currY, 400);
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		// Each frame copies the scroller's position into scrollY and reapplies it until the
		// animation ends.
		if (mScroller.computeScrollOffset()) {
			scrollY = mScroller.getCurrY();

			onOverScrolled(0, (int) scrollY, false, false);

			postInvalidate();
		}
	}

	private void setTouchMode(int touchMode) {
		try {
			mTouchMode.set(this, touchMode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The click listener runs on every single tap, item or not. The no-item listener runs only if
	 * the tap listener did not consume the tap and pointToPosition finds no item under the finger.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (onClickListener != null) {
			onClickListener.onClick(this);
		}
		boolean result = false;
		if (onSingleTapUpListener != null) {
			result = onSingleTapUpListener.onSingleTapUp(e);
		}

		if (!result && onSingleTapUpInNoItemListener != null) {
			if (pointToPosition((int) e.getX(), (int) e.getY()) < 0) {
				onSingleTapUpInNoItemListener.onSingleTapUpInNoItem(e);
			}
		}

		return result;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// distanceY is positive when the finger moves up. If all content fits, the offset follows
		// freely. Pulling down at the top, or an existing negative offset, adds damped distance
		// clamped at 0 so it cannot cross to the bottom side; the bottom case mirrors this.
		// Otherwise false lets the grid scroll normally. For example, at the top a 30px downward
		// drag gives scrollY = -10.
		boolean atTop = isAtTop();
		boolean atBottom = isAtBottom();
		if (atTop && atBottom) {
			scrollY += distanceY / SPEED;
		} else if (atTop && distanceY < 0 || scrollY < 0) {
			scrollY += distanceY / SPEED;
			if (scrollY > 0) {
				scrollY = 0;
			}
		} else if (atBottom && distanceY > 0 || scrollY > 0) {
			scrollY += distanceY / SPEED;
			if (scrollY < 0) {
				scrollY = 0;
			}
		} else {
			return false;
		}

		// Stops any running bounce so it does not overwrite the new offset.
		mScroller.abortAnimation();
		onOverScrolled(0, (int) scrollY, false, false);

		/** 滚动距离比较小时不要禁止父布局拦截事件 */
		if (Math.abs(scrollY) > SPEED) {
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// A new touch freezes a running bounce at its current offset.
		mScroller.abortAnimation();
		return false;
	}

	/**
	 * Needs at least one child: the first visible position is 0 and its top is not above the top
	 * padding.
	 */
	protected boolean isAtTop() {
		return getChildCount() > 0 && getFirstVisiblePosition() == 0
				&& getChildAt(0).getTop() - getPaddingTop() >= 0;
	}

	/**
	 * The last adapter item is visible and its bottom plus the bottom padding fits within the
	 * height.
	 */
	protected boolean isAtBottom() {
		return getChildCount() > 0
				&& getLastVisiblePosition() == getCount() - 1
				&& getChildAt(getChildCount() - 1).getBottom()
				+ getPaddingBottom() <= getHeight();
	}

	public int getScrollState() {
		return scrollState;
	}

	public void showProgress() {
		// The progress bar is created on first use and reused afterwards.
		if (progressBar == null) {
			progressBar = new MyProgressBar(this);
		}
		progressBar.startAnimation();
	}

	public void hideProgress() {
		if (progressBar != null) {
			progressBar.stopAnimation();
		}
	}

	/**
	 * After a data change, image loading is unlocked for the visible range; this is skipped for an
	 * empty or non-AbsAdapter adapter.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			if (adapter != null && !adapter.isEmpty()) {
				adapter.unlockloadingImageThread(getFirstVisiblePosition(),
						getLastVisiblePosition());
			}
		}
	};

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Clears the old adapter from the grid and ignores any exception when unregistering the
		// observer. Every new adapter gets the observer, but only an AbsAdapter is kept for image
		// locking.
		ListAdapter old = getAdapter();
		super.setAdapter(null);
		if (old != null) {
			try {
				old.unregisterDataSetObserver(observer);
			} catch (Exception e) {
			}
			this.adapter = null;
		}
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		if (adapter instanceof AbsAdapter<?>) {
			this.adapter = (AbsAdapter<?>) adapter;
		}
		super.setAdapter(adapter);
	}

	public AbsAdapter<?> getAbsAdapter() {
		return adapter;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;

		// Idle unlocks loading for the visible positions; flinging or touch scrolling locks it.
		// The delegate is always called afterwards.
		if (adapter != null && needParentOnScrollListener) {
			switch (scrollState) {
			case SCROLL_STATE_IDLE:
				adapter.unlockloadingImageThread(getFirstVisiblePosition(),
						getLastVisiblePosition());
				break;

			case SCROLL_STATE_FLING:
				adapter.lockLoadingImageThreadWhenScrolling();
				break;

			case SCROLL_STATE_TOUCH_SCROLL:
				adapter.lockLoadingImageThreadWhenScrolling();
				break;
			}
		}

		if (onScrollListener != null) {
			onScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
		if (onScrollListener != null) {
			onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	public void setNeedParentOnScrollListener(boolean need) {
		needParentOnScrollListener = need;
	}

	/**
	 * Stored only for onSingleTapUp, not passed to View, so the base class never fires it.
	 */
	@Override
	public void setOnClickListener(android.view.View.OnClickListener l) {
		onClickListener = l;
	}

	public void setOnSingleTapUpListener(OverScrollListView.OnSingleTapUpListener l) {
		onSingleTapUpListener = l;
	}

	public void setOnSingleTapUpInNoItemListener(OverScrollListView.OnSingleTapUpInNoItemListener l) {
		onSingleTapUpInNoItemListener = l;
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		onScrollListener = l;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void addOnTouchListener(OnTouchListener onTouchListener) {
		// Kept in a HashSet, so adding the same listener twice has no effect and call order is not
		// defined.
		if (onTouchListeners == null) {
			onTouchListeners = new HashSet<OnTouchListener>();
		}

		onTouchListeners.add(onTouchListener);
	}
}
