/*
 * Extends an expandable list with rubber-band over-scroll at both ends, a blank spacer header, an
 * optional blank footer, an empty view kept as the last header, and a pinned group title drawn as
 * a bitmap. Touch events feed a GestureDetector, whose onScroll adds a third of each drag to
 * scrollY while the list sits at an end. On release an OverScroller eases scrollY back to 0
 * through computeScroll, and every change passes through onOverScrolled, where subclasses can
 * absorb it. The list is its own scroll listener: it forwards to the user listener and decides
 * which group title to pin and how far the next group header pushes it. An adapter observer
 * toggles the empty view and, for AbsExpandableListAdapter, resets the pinned title.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.OverScroller;

import com.obtazo.library.R;
import com.obtazo.library.abs.AbsExpandableListAdapter;
import com.obtazo.library.interfaces.BlankInterface;
import com.obtazo.library.interfaces.ListSaveInstanceStateInterface;
import com.obtazo.library.interfaces.ScrollableView;
import com.obtazo.library.util.ViewUtil;
import com.obtazo.library.widget.nestedscroll.NestedScrollHelper;
import com.obtazo.library.widget.progress.MyProgressBar;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OverScrollExpandableListView extends ExpandableListView implements ScrollableView, GestureDetector.OnGestureListener, BlankInterface, ListSaveInstanceStateInterface, AbsListView.OnScrollListener {
	/**
	 * Divisor applied to finger travel while over-scrolling, so a 30px drag moves scrollY by 10px;
	 * onScroll also uses it as the offset beyond which the parent may no longer intercept.
	 */
	private static final short SPEED = 3;
	private GestureDetector gestureDetector;
	protected OverScroller mScroller;
	private View blankHeader;
	private View blankFooter;
	protected int blankHeaderHeight;
	protected int blankFooterHeight;
	protected OnScrollListener onScrollListener;
	/**
	 * Current over-scroll offset in pixels: negative when pulled past the top, positive past the
	 * bottom, 0 at rest.
	 */
	protected float scrollY;
	protected OnGroupChangedListener onGroupChangedListener;
	protected MyProgressBar progressBar;
	private View emptyView;
	protected boolean isEmptyViewShown;
	private boolean isBlankHeaderAdded;
	/**
	 * Group index of the last pinned title that was built; -1 makes the next onScroll rebuild the
	 * bitmap.
	 */
	protected int lastPosition = -1;
	protected boolean needHoldGroupTitle = true;
	protected boolean isGroupTitleShown;
	private View groupTitle;
	private Bitmap groupTitleBitmap;
	/**
	 * Vertical offset of the pinned title bitmap, 0 at rest and negative while the next group
	 * header pushes it up.
	 */
	protected int translateY;
	/**
	 * Extra listeners that onTouchEvent notifies of every event; their return values are ignored.
	 */
	protected Set<OnTouchListener> onTouchListeners;
	protected boolean inTouch;
	private AbsExpandableListAdapter<?, ?> adapter;
	private boolean moved;

	public interface OnGroupChangedListener {
		public void onGroupdChange(OverScrollExpandableListView lv, int number);
	}

	public OverScrollExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public OverScrollExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public OverScrollExpandableListView(Context context) {
		super(context);
		init(null);
	}

	/**
	 * The blank header is added here so it is the first header; its height comes from the
	 * blankHeadHeight attribute and is 0 when no attributes are given. The list registers itself
	 * through super.setOnScrollListener, because the public setter only stores the user's
	 * listener.
	 */
	private void init(AttributeSet attrs) {
		setFadingEdgeLength(0);
		setCacheColorHint(0);
		setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		setGroupIndicator(null);
		setChildIndicator(null);
		NestedScrollHelper.register(this);
		if (Build.VERSION.SDK_INT < 19) {
			setSelector(R.color.transparent);
		} else {
			setDrawSelectorOnTop(true);
		}
		super.setOnScrollListener(this);
		gestureDetector = new GestureDetector(getContext(), this);
		mScroller = new OverScroller(getContext());
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.OverScrollListView);
			blankHeaderHeight = a.getDimensionPixelSize(R.styleable.OverScrollListView_blankHeadHeight, 0);
			a.recycle();
		}
		blankHeader = new FrameLayout(getContext());
		blankHeader.setFocusable(false);
		// Negative bottom padding equal to the divider height cancels the divider drawn under the
		// spacer.
		blankHeader.setPadding(0, blankHeaderHeight, 0, -getDividerHeight());
		addHeaderView(blankHeader);
		isBlankHeaderAdded = true;
	}

	private final DataSetObserver observer = new DataSetObserver() {
		public void onChanged() {
			// Any data change forces the next onScroll to rebuild the pinned title bitmap.
			lastPosition = -1;
			if (adapter != null) {
				if (adapter.isEmpty()) {
					showEmptyView();
					if (groupTitleBitmap != null && isGroupTitleShown) {
						setGroupTitleShow(false);
					}
				} else {
					int count = getHeaderViewsCount();
					// Subtracting the header count turns flat list positions into adapter
					// positions: with 2 headers, visible rows 3..7 become 1..5.
					adapter.unlockloadingImageThread(getFirstVisiblePosition() - count, getLastVisiblePosition() - count);
					hideEmptyView();
				}
			} else if (getAdapter() != null && getAdapter().getCount() > getHeaderViewsCount() + getFooterViewsCount()) {
				hideEmptyView();
			} else {
				showEmptyView();
				if (groupTitleBitmap != null && isGroupTitleShown) {
					setGroupTitleShow(false);
				}
			}

		};
	};

	public void setAdapter(ExpandableListAdapter adapter) {
		// Detaches the observer from the previous adapter; exceptions from unregistering are
		// swallowed.
		if (this.adapter != null) {
			try {
				this.adapter.unregisterDataSetObserver(observer);
			} catch (Exception e) {
			}
			this.adapter = null;
		} else if (getExpandableListAdapter() != null) {
			try {
				getExpandableListAdapter().unregisterDataSetObserver(observer);
			} catch (Exception e) {
			}
		}
		super.setAdapter((ExpandableListAdapter) null);
		// Only an AbsExpandableListAdapter is kept in this.adapter; with any other adapter it
		// stays null, so onScroll returns early and no title is pinned.
		if (adapter instanceof AbsExpandableListAdapter<?, ?>) {
			this.adapter = (AbsExpandableListAdapter<?, ?>) adapter;
		}
		super.setAdapter(adapter);
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// The empty view follows the new adapter's groups.
		if (adapter == null || adapter.isEmpty()) {
			showEmptyView();
		} else {
			hideEmptyView();
		}
	}

	public AbsExpandableListAdapter<?, ?> getAbsAdapter() {
		return adapter;
	}

	/**
	 * Stores the listener instead of replacing the list's own registration; onScroll and
	 * onScrollStateChanged forward to it.
	 */
	public void setOnScrollListener(OnScrollListener l) {
		onScrollListener = l;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (adapter == null || totalItemCount == 0) {
			return;
		}
		// Skips rows whose bottom lies at or above the bottom edge of the blank header: with
		// blankHeaderHeight 100 and scrollY 0, a row ending at 100 is skipped. The listener and
		// the title logic then see only rows below the spacer.
		int n = 0;
		final float temp_scrollY = scrollY + blankHeaderHeight;
		while (n < visibleItemCount && temp_scrollY >= getChildAt(n).getBottom()) {
			++n;
		}
		firstVisibleItem += n;
		visibleItemCount -= n;
		if (onScrollListener != null) {
			onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		// No title is pinned while the list is pulled past the top or when holding is disabled.
		if (!needHoldGroupTitle || scrollY < 0) {
			if (groupTitleBitmap != null && isGroupTitleShown) {
				setGroupTitleShow(false);
			}
			return;
		}
		int currentPosition = getPackedPositionGroup(getExpandableListPosition(firstVisibleItem));
		int next;
		View nextGroupView;
		int top;
		// Hides the title when the first group's header rests exactly under the spacer, or when
		// the top row belongs to no group, such as a header view.
		if (currentPosition == 0 && firstVisibleItem - getHeaderViewsCount() == 0 && getChildAt(n) != null && getChildAt(n).getTop() + scrollY == blankHeaderHeight
		|| currentPosition < 0 && (visibleItemCount > 0 && n == 0 || visibleItemCount > 1 && n > 0)) {
			if (groupTitleBitmap != null && isGroupTitleShown) {
				setGroupTitleShow(false);
			}
		} else if (visibleItemCount > 1 && getPositionChild(firstVisibleItem) == -1 && getPositionChild(firstVisibleItem + 1) == -1) {
			if (groupTitleBitmap != null && isGroupTitleShown && (visibleItemCount > 0 && n == 0 || visibleItemCount > 1 && n > 0)) {
				setGroupTitleShow(false);
			}
		} else if (visibleItemCount > 0) {
			if (groupTitleBitmap != null && !isGroupTitleShown) {
				setGroupTitleShow(true);
			}
			if (currentPosition != -1 && lastPosition != currentPosition) {
				lastPosition = currentPosition;
				changeGroupTitle(currentPosition);
			}
			if (groupTitleBitmap == null) {
				return;
			}
			// The last group has no successor that could push its title up.
			if (currentPosition < adapter.getGroupCount() - 1) {
				next = getFlatListPosition(getPackedPositionForGroup(currentPosition + 1));
				// firstVisibleItem was advanced by n, so n is added back to index into the
				// children; getChildAt yields null when the next header is off screen.
				nextGroupView = getChildAt(next - firstVisibleItem + n);
			} else {
				nextGroupView = null;
			}
			if (nextGroupView != null) {
				// Distance of the next group header below the spacer's bottom edge, ignoring the
				// view's own over-scroll offset.
				top = nextGroupView.getTop() - getScrollY() - blankHeaderHeight;
				// Once the next header enters the title's height, the title slides up with it:
				// title height 60 and top 40 give translateY -20.
				if (top < groupTitleBitmap.getHeight()) {
					if (top > 0) {
						top -= groupTitleBitmap.getHeight();
						if (getScrollY() > 0 && translateY == 0 && top != blankHeaderHeight) {
							changeGroupTitle(currentPosition);
						}
						scrollGroupTitle(top);
					} else {
						// The next header has passed the top, so the title is rebuilt for the
						// current group and put back at rest.
						if (translateY != 0) {
							changeGroupTitle(currentPosition);
							scrollGroupTitle(0);
						}
					}
					return;
				}
			}
			scrollGroupTitle(0);
		}

	}

	private void setGroupTitleShow(boolean isShow) {
		isGroupTitleShown = isShow;
	}

	private int getPositionChild(int i) {
		return ExpandableListView.getPackedPositionChild(getExpandableListPosition(i));
	}

	/**
	 * Renders the group view through the adapter, reusing groupTitle as the convert view, lays it
	 * out at the list's width and copies its drawing cache into a non-mutable ARGB_8888 bitmap,
	 * then restores the cache flag. The listener is skipped for group 0 until a bitmap exists.
	 */
	private void changeGroupTitle(int number) {

		if (number < adapter.getGroupCount()) {
			if (onGroupChangedListener != null && (groupTitleBitmap != null || number != 0)) {
				onGroupChangedListener.onGroupdChange(OverScrollExpandableListView.this, number);
			}
			groupTitle = adapter.getGroupView(number, true, groupTitle, this);
			if (groupTitle != null) {
				ViewUtil.measureViewHeight(groupTitle);
				groupTitle.layout(0, 0, getWidth(), groupTitle.getMeasuredHeight());
				final boolean isDrawingCacheEnabled = groupTitle.isDrawingCacheEnabled();
				groupTitle.setDrawingCacheEnabled(true);
				groupTitle.buildDrawingCache();
				groupTitleBitmap = groupTitle.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
				groupTitle.setDrawingCacheEnabled(isDrawingCacheEnabled);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Calls the adapter's lock method during touch scrolling and flinging, and its unlock
		// method with the visible adapter range once scrolling is idle.
		if (adapter != null) {
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_FLING:
				adapter.lockLoadingImageThreadWhenScrolling();
				break;
			case OnScrollListener.SCROLL_STATE_IDLE:
				int count = getHeaderViewsCount();
				adapter.unlockloadingImageThread(getFirstVisiblePosition() - count, getLastVisiblePosition() - count);
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				adapter.lockLoadingImageThreadWhenScrolling();
				break;
			default:
				break;
			}
		}
		if (onScrollListener != null) {
			onScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	private void scrollGroupTitle(int top) {
		translateY = top;
	}

	/**
	 * Creates the progress bar on first use; draw keeps invalidating while it runs.
	 */
	public void showProgress() {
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

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Drawn after the children so it covers them; adding getScrollY keeps it fixed on screen
		// under the spacer during over-scroll.
		if (groupTitleBitmap != null && isGroupTitleShown) {
			canvas.drawBitmap(groupTitleBitmap, 0, translateY + getScrollY() + blankHeaderHeight, null);
		}
		if (progressBar != null && progressBar.isStart()) {
			progressBar.draw(canvas, 0, getScrollY());
			// Invalidating from draw repeats drawing every frame while the progress bar is
			// started.
			invalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The empty view fills the list's height minus the blank header and footer; a WRAP_CONTENT
		// height is left alone.
		if (emptyView != null) {
			if (emptyView.getLayoutParams() == null) {
				emptyView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, h - blankHeaderHeight - blankFooterHeight));
			} else {
				ViewGroup.LayoutParams layoutParams = emptyView.getLayoutParams();
				if (layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
					layoutParams.height = h - blankHeaderHeight - blankFooterHeight;
					emptyView.requestLayout();
				}
			}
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
		// While the spring-back animation runs every event is intercepted. Otherwise the event
		// also goes to onTouchEvent when not intercepted, so the gesture detector sees moves that
		// a child is handling.
		if (mScroller.isFinished()) {
			boolean result = super.onInterceptTouchEvent(ev);
			if (!result) {
				onTouchEvent(ev);
			}
			return result;
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (onTouchListeners != null) {
			for (OnTouchListener tmp : onTouchListeners) {
				tmp.onTouch(this, ev);
			}
		}
		boolean result = gestureDetector.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			inTouch = true;
			moved = false;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			inTouch = false;
			// On release any remaining offset is eased back to 0, and the parent may intercept
			// again.
			if (scrollY != 0) {
				onMotionUp((int) scrollY);
				invalidate();
			}
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// The detector returns true only when its onScroll consumed the move, meaning the list
			// is over-scrolling.
			if (result) {
				onMotionMove();
				if (!moved) {
					moved = true;
					// Cancel the pending tap and long-press checks and switch the list's touch mode once dragging starts
					try {
						Field field = AbsListView.class.getDeclaredField("mPendingCheckForTap");
						field.setAccessible(true);
						removeCallbacks((Runnable) field.get(this));

						field = AbsListView.class.getDeclaredField("mPendingCheckForLongPress");
						field.setAccessible(true);
						removeCallbacks((Runnable) field.get(this));

						field = AbsListView.class.getDeclaredField("mTouchMode");
						field.setAccessible(true);
						field.set(this, 5);

					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
					// Clears the pressed state of the first pressed row so nothing stays
					// highlighted once over-scrolling starts.
					int count = getChildCount();
					for (int i = 0; i < count; i++) {
						final View view = getChildAt(i);
						if (view.isPressed()) {
							view.setPressed(false);
							break;
						}
					}
				}
			}
			break;
		}
		// While over-scrolled the list's own scrolling does not get the event, so content does not
		// move under the stretch.
		return scrollY == 0 ? super.onTouchEvent(ev) : true;
	}

	protected void onMotionMove() {

	}

	/**
	 * Animates from the given offset back to 0 over 400 ms; subclasses may override this.
	 */
	protected void onMotionUp(int scrollY) {
		mScroller.startScroll(0, scrollY, 0, -scrollY, 400);
	}

	@Override
	public void computeScroll() {
		// Each frame copies the scroller's position into scrollY and reapplies it until the
		// animation finishes.
		if (mScroller.computeScrollOffset()) {
			scrollY = mScroller.getCurrY();
			onOverScrolled(0, (int) scrollY, false, false);
			postInvalidate();
		}
	}

	public void addHeaderView(View v) {
		addHeaderView(v, null, false);
	}

	/**
	 * Keeps a shown empty view as the last header: with headers [spacer, empty], adding X gives
	 * [spacer, X, empty].
	 */
	public void addHeaderView(View v, Object data, boolean isSelectable) {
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

	public void addFooterView(View v) {
		addFooterView(v, null, false);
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
		final boolean isAtTop = isAtTop();
		final boolean isAtBottom = isAtBottom();
		if (isAtTop && isAtBottom) {
			scrollY += distanceY / SPEED;

		} else if (isAtTop && distanceY < 0 || scrollY < 0) {
			scrollY += distanceY / SPEED;
			if (scrollY > 0) {

				scrollY = 0;
			}

		} else if (isAtBottom && distanceY > 0 || scrollY > 0) {
			scrollY += distanceY / SPEED;
			if (scrollY < 0) {
				scrollY = 0;
			}
		} else {
			return false;
		}
		// A new drag cancels any running spring-back before the offset is applied.
		mScroller.abortAnimation();
		onOverScrolled(0, (int) scrollY, false, false);
		if (Math.abs(scrollY) > SPEED && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return true;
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
		// A finger touching down stops a running spring-back where it is.
		mScroller.abortAnimation();
		return false;
	}

	protected final boolean isAtTop() {
		// True only when the first row's top sits at or below the top padding; false for an empty
		// list.
		return getChildCount() > 0 && getFirstVisiblePosition() == 0 && getChildAt(0).getTop() - getPaddingTop() >= 0;
	}

	protected final boolean isAtBottom() {
		return getChildCount() > 0 && getLastVisiblePosition() == getCount() - 1 && getChildAt(getChildCount() - 1).getBottom() + getPaddingBottom() <= getHeight();
	}

	public final void setSelectedGroup(int groupPosition) {
		// Places the group header just below the blank header.
		setSelectionFromTop(getFlatListPosition(getPackedPositionForGroup(groupPosition)), blankHeaderHeight);
	}

	@Override
	public boolean setSelectedChild(int groupPosition, int childPosition, boolean shouldExpandGroup) {
		// A child of a collapsed group can only be selected once its group is expanded.
		if (!isGroupExpanded(groupPosition)) {
			if (!shouldExpandGroup) {
				return false;
			}
			expandGroup(groupPosition);
		}
		// The child is placed below both the spacer and the pinned title so the title does not
		// cover it.
		int height = blankHeaderHeight;
		if (groupTitle != null) {
			height += groupTitle.getHeight();
		}
		setSelectionFromTop(getFlatListPosition(getPackedPositionForChild(groupPosition, childPosition)), height);
		return true;
	}

	public final int getBlankHeaderHeight() {
		return blankHeaderHeight;
	}

	public final void setBlankHeaderHeight(int blankHeaderHeight) {
		this.blankHeaderHeight = blankHeaderHeight;
		// The spacer's height is its top padding.
		blankHeader.setPadding(0, blankHeaderHeight, 0, -getDividerHeight());
		if (blankHeaderHeight > 0 && !isBlankHeaderAdded) {
			List<FixedViewInfo> headerViews = null;
			if (getHeaderViewsCount() > 0) {
				headerViews = getHeaderViewInfos();
			}
			if (headerViews != null) {
				for (FixedViewInfo tmp : headerViews) {
					removeHeaderView(tmp.view);
				}
			}
			addHeaderView(blankHeader);
			if (headerViews != null) {
				for (FixedViewInfo tmp : headerViews) {
					addHeaderView(tmp.view);
				}
			}
		}
		// Re-runs the scroll logic so the skipped rows and the title offset follow the new height.
		onScroll(this, getFirstVisiblePosition(), getChildCount(), getCount());
	}

	@SuppressWarnings("unchecked")
	protected List<FixedViewInfo> getHeaderViewInfos() {
		List<FixedViewInfo> result = null;
		try {
			Field field = ListView.class.getDeclaredField("mHeaderViewInfos");
			field.setAccessible(true);
			result = (List<FixedViewInfo>) field.get(this);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	public final int getBlankFooterHeight() {
		return blankFooterHeight;
	}

	/**
	 * The blank footer is created and added on first call; its height is its top padding.
	 */
	public final void setBlankFooterHeight(int blankFooterHeight) {
		this.blankFooterHeight = blankFooterHeight;
		if (blankFooter == null) {
			blankFooter = new FrameLayout(getContext());
			addFooterView(blankFooter);
		}
		blankFooter.setPadding(0, blankFooterHeight, 0, 0);
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		// At rest both hooks are reset to 0. If a subclass absorbs the offset by returning true
		// from setHeaderHeight or setFooterHeight, the view passes 0 on so the content does not
		// shift; otherwise the offset moves the drawn content.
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
	 * Returns false here, so the base class shows over-scroll by moving the content.
	 */
	protected boolean setHeaderHeight(int headerHeight) {
		return false;
	}

	protected boolean setFooterHeight(int footerHeight) {
		return false;
	}

	/**
	 * The empty view is added after the existing headers. Without layout params and before the
	 * list has a height, a pre-draw listener waits until the height is known, sets the params, and
	 * returns false to skip that frame.
	 */
	private void showEmptyView() {
		if (emptyView != null && !isEmptyViewShown) {
			isEmptyViewShown = true;
			if (emptyView.getLayoutParams() == null) {
				if (getHeight() == 0) {
					getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

						@Override
						public boolean onPreDraw() {
							if (getHeight() == 0) {
								return true;
							}
							getViewTreeObserver().removeOnPreDrawListener(this);
							emptyView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, getHeight() - blankHeaderHeight - blankFooterHeight));
							return false;
						}
					});
				} else {
					emptyView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, getHeight() - blankHeaderHeight - blankFooterHeight));
				}
			}
			addHeaderView(emptyView);
		}
	}

	private void hideEmptyView() {
		if (emptyView != null && isEmptyViewShown) {
			// The flag is cleared only when the removal succeeds.
			if (removeHeaderView(emptyView)) {
				isEmptyViewShown = false;
			}
		}
	}

	@Override
	public void setEmptyView(View emptyView) {
		// A detached view, or one inside this list, is shown as a header. A view attached
		// elsewhere uses AdapterView's standard empty-view handling.
		if (emptyView == null || emptyView.getParent() == null || emptyView.getParent() == this) {
			if (this.emptyView != emptyView) {
				hideEmptyView();
				this.emptyView = emptyView;
				// Shown while the adapter has no rows besides the header and footer views.
				if (getAdapter() == null || getAdapter().getCount() == getHeaderViewsCount() + getFooterViewsCount()) {
					showEmptyView();
				}
			}
		} else {
			super.setEmptyView(emptyView);
		}
	}

	@Override
	public View getEmptyView() {
		return emptyView;
	}

	public void setOnGroupChangedListener(OnGroupChangedListener onGroupChangedListener) {
		this.onGroupChangedListener = onGroupChangedListener;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void addOnTouchListener(OnTouchListener listener) {
		if (onTouchListeners == null) {
			// A set, so adding the same listener twice has no extra effect.
			onTouchListeners = new HashSet<OnTouchListener>();
		}
		onTouchListeners.add(listener);
	}
}
