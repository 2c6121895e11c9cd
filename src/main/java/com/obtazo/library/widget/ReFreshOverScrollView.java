/*
 * Wraps one list or scroll view under a pull-down header and moves the whole layout itself while
 * that content sits at its top or bottom edge. Every touch is intercepted and fed to a gesture
 * detector. onScroll adds a third of each drag to scrollY while the content is at an edge, and
 * onTouchEvent either scrolls by that amount or passes the event on to the content. A pull past
 * the header height flips the arrow; releasing there calls the refresh listener and holds the
 * header open until refreshComplete. A negative top padding equal to the header height keeps the
 * header above view.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import com.obtazo.library.R;
import com.obtazo.library.interfaces.AdapterInterface;
import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnRefreshListener;
import com.obtazo.library.manager.ViewDefaultSettingManager;
import com.obtazo.library.util.ViewUtil;
import com.obtazo.library.widget.progress.MyProgressBar;

/**
 * 封装了GestureDetector来实现的ScrollView与GridView和ListView的touch事件冲突的问题
 * 判断是否滑到了顶部和底部 ，只结合了MyProgressBar
 */

public class ReFreshOverScrollView extends RelativeLayout implements GestureDetector.OnGestureListener, Refreshable{

	/**
	 * Only one of listView and scrollView is set. isAtTop, isAtBottom and the touch forwarding
	 * check listView first.
	 */
	protected AbsListView listView;
	protected ScrollView scrollView;
	/**
	 * Divides each drag distance in onScroll, so the layout moves a third as far as the finger.
	 * For example, a 30 px drag moves it 10 px.
	 */
	protected final static short SPEED = 3;
	protected Scroller mScroller;
	protected MyProgressBar progressBar;
	/**
	 * Target offset built up by onScroll. It is negative when pulled down past the top and
	 * positive when pushed up past the bottom. onActionUp animates it back and resets it to 0.
	 */
	protected float scrollY;

	private GestureDetector gestureDetector;

	private OnRefreshListener mOnRefreshListener;
	protected RotateAnimation mFlipAnimation;
	protected RotateAnimation mReverseFlipAnimation;
	private ImageView mHeaderImageView;
	private ProgressBar mHeaderProgressBar;
	protected View mHeaderView;
	/**
	 * Header state is 2 while idle and 3 once the arrow has flipped because the layout is pulled
	 * past the header height. It is 4 while the listener is refreshing.
	 */
	protected int mHeaderState = 2;
	/**
	 * Measured once in addHeaderView. Zero means the header has not been added yet, and
	 * setTotalHeight uses that as its guard.
	 */
	private int mHeaderViewHeight;//刷新时候占有的空间
	protected boolean refreshable = true;

	public ReFreshOverScrollView(Context context) {
		super(context);
		init();
	}

	public ReFreshOverScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Builds the two 250 ms arrow turns, which keep their end angle, and the header from
	 * widget_refresh_header. The header is added to the layout only later, by setTotalHeight.
	 */
	private void init() {
		mFlipAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(250);
		mFlipAnimation.setFillAfter(true);
		mReverseFlipAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(250);
		mReverseFlipAnimation.setFillAfter(true);

		mHeaderView = new FrameLayout(getContext());
		mHeaderView.setId(R.id.headerView);
		mHeaderView.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		View.inflate(getContext(), R.layout.widget_refresh_header,
				(ViewGroup) mHeaderView);
		mHeaderImageView = (ImageView) mHeaderView
				.findViewById(R.id.pull_to_refresh_image);
        mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress);
        // A nonzero default icon from the settings manager replaces the layout's arrow.
        if(ViewDefaultSettingManager.refresh_icon_res != 0)
        	mHeaderImageView.setImageResource(ViewDefaultSettingManager.refresh_icon_res);
	}

	/**
	 * The gesture detector and scroller exist only while attached and are dropped again on detach.
	 */
	@Override
	protected void onAttachedToWindow() {
		gestureDetector = new GestureDetector(getContext(), this);// 手势识别器
		mScroller = new Scroller(getContext());

		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		gestureDetector = null;
		mScroller = null;
		super.onDetachedFromWindow();
	}

	private void addHeaderView() {
		// The header is measured before any layout pass so its height is known for the padding
		// offset.
		ViewUtil.measureViewHeight(mHeaderView);
		mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		// Index 0 keeps the header first in the layout, with the content placed below it.
		addView(mHeaderView, 0);
	}

	public void setHeaderViewBackgroundResource(int resid) {
		mHeaderView.setBackgroundResource(resid);
	}

	/**
	 * A list is at the top when its first item is shown and that child's top meets the top
	 * padding. An empty list counts as at the top. A scroll view with no child counts as neither
	 * top nor bottom.
	 */
	private boolean isAtTop() {
		if (listView != null) {
			if (listView.getChildCount() > 0) {
				return listView.getFirstVisiblePosition() == 0
						&& listView.getChildAt(0).getTop()
								- listView.getPaddingTop() == 0;
			} else {
				return true;
			}
		} else if (scrollView != null && scrollView.getChildCount() > 0) {
			return scrollView.getScrollY() == 0;
		} else
			return false;
	}

	/**
	 * A list is at the bottom when its last item is visible and that child's bottom plus the
	 * bottom padding fits within the list height. A scroll view is at the bottom when scrolled to
	 * its child's end, or when the child is no taller than this layout, for example a 300 px child
	 * in a 500 px layout.
	 */
	private boolean isAtBottom() {
		if (listView != null) {
			if (listView.getChildCount() > 0) {
				return listView.getLastVisiblePosition() == listView.getCount()-1
				&& listView.getChildAt(listView.getChildCount() - 1).getBottom()
						+ listView.getPaddingBottom() <= listView.getHeight();
			} else {
				return true;
			}
		} else if (scrollView != null && scrollView.getChildCount() > 0) {
			return (scrollView.getScrollY() + scrollView.getHeight() == scrollView
					.getChildAt(0).getHeight()) || ( scrollView.getChildAt(0).getHeight() <= getHeight());
		} else
			return false;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Only the first inflated child is taken, and only if setContentView has not already set
		// content.
		if (getChildCount() > 0 && listView == null
				&& scrollView == null) {
			View view = getChildAt(0);
			if (view instanceof AbsListView) {
				listView = (AbsListView) view;
				setTotalHeight();
			} else if (view instanceof ScrollView) {
				scrollView = (ScrollView) view;
				setTotalHeight();
			}
		}
	}
	
	/**
	 * Ignores views that are neither an AbsListView nor a ScrollView. Otherwise it adds the view
	 * and sets up the header.
	 */
	public void setContentView(View view){
		if (view instanceof AbsListView) {
			listView = (AbsListView) view;
		} else if (view instanceof ScrollView)
			scrollView = (ScrollView) view;
		else
			return;
		addView(view);
		setTotalHeight();
	}

	/**
	 * 设置总的高度
	 */
	protected void setTotalHeight() {
		// The header-height check keeps the header from being added twice once it has a height.
		// For example, a 100 px header with top padding 0 gives padding -100, which hides the
		// header above the visible area.
		if (mHeaderViewHeight == 0) {
			addHeaderView();
			int top = getPaddingTop();
			setPadding(getPaddingLeft(), top - mHeaderViewHeight,
					getPaddingRight(), getPaddingBottom());
			
			RelativeLayout.LayoutParams params;
			View view;
			if (listView != null)
				view = listView;
			else if (scrollView != null)
				view = scrollView;
			else
				return;
			
			params = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// The content sits directly below the header and fills the layout.
			params.addRule(RelativeLayout.BELOW, mHeaderView.getId());
			view.setLayoutParams(params);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		View view;
		if (listView != null)
			view = listView;
		else if (scrollView != null)
			view = scrollView;
		else
			return;
		// Makes the content exactly as tall as this layout, so the content fills the view while
		// the header stays hidden above it.
		view.getLayoutParams().height = h;
		view.requestLayout();
	}
		
	/**
	 * 在活动中需要调用此方法
	 */
	public void onDestory() {
		scrollView = null;
		listView = null;
		gestureDetector = null;
		removeAllViews();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;// 此处返回true,则会将事件拦截，并不会传到listview或其他View上
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector.onTouchEvent(event)) {// 先调用手势识别器，再根据手势走向，判断是否进行下面的操作
			// While a drag at an edge is being consumed, the whole layout moves and the content
			// stays put.
			scrollTo(0, (int) scrollY);
		} else if (getScrollY() == 0) {// 如果手势偏移为0，直接分发给listview
			if (scrollView != null)
				scrollView.dispatchTouchEvent(event);
			else if (listView != null) {
				// Clickable is restored once the layout is back at offset 0, which re-arms the
				// cancel branch below.
				listView.setClickable(true);
				try{
					// Exceptions thrown by the list while it handles the forwarded event are
					// swallowed.
					listView.dispatchTouchEvent(event);
				}catch(Exception e){
				}
			}
		} else if(listView != null && listView.isClickable()){// 其他情况，先禁止listview的点击，再给它发送抬起事件
			listView.setClickable(false);
			// A copy is sent as ACTION_UP so the list ends its press, then recycled. The original
			// event is left unchanged.
			MotionEvent motionEvent = MotionEvent.obtain(event);
			motionEvent.setAction(MotionEvent.ACTION_UP);
			try {
				listView.dispatchTouchEvent(motionEvent);
			} catch (Exception e) {
			}
			motionEvent.recycle();
		}else if (scrollView != null){
			// Clears the scroll view's pressed state while the layout is offset.
			scrollView.setPressed(false);
		}

		// Release and move are handled for every event after the gesture detector has updated
		// scrollY, whichever branch above ran.
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			onActionUp();
			break;
		case MotionEvent.ACTION_MOVE:
			onActionMove();
			break;
		}
		return true;
	}

	/**
	 * 统一检测事件
	 */
	protected void onActionMove() {
		if(refreshable)
			headerPrepareToRefresh();
	}
	
	@Override
	public void computeScroll() {
		// Steps the animation started by onActionUp or onHeaderRefreshComplete, and keeps
		// redrawing until the scroller finishes.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	protected void onActionUp() {
		if (scrollY != 0) {
			// A refresh starts only when the layout is pulled down and the header is in state 3.
			// The top padding then grows by the header height so the header shows, and the scroll
			// starts that much closer to 0. For example, scrollY -150 with a 100 px header slides
			// from -50 to 0 in 400 ms, leaving the header open.
			if (refreshable && scrollY < 0 && headerRefreshing()) {
				setPadding(getPaddingLeft(), getPaddingTop()+mHeaderViewHeight, getPaddingRight(),
						getPaddingBottom());
				mScroller.startScroll(0, (int) scrollY+ mHeaderViewHeight, 0, (int) -scrollY- mHeaderViewHeight, 400);
			}else
				mScroller.startScroll(0, (int) scrollY, 0, (int) -scrollY, 400);
			invalidate();
			// Reset at once, because from here the scroller, not scrollY, drives the offset.
			scrollY = 0;
		}
	}

	private void headerPrepareToRefresh() {
		if (mHeaderView != null) {
			// Uses the real offset, not the field. The arrow flips at most once per crossing of
			// the header height: 2 to 3 going past it, 3 to 2 coming back.
			int scrollY = getScrollY();
			if (scrollY <= -mHeaderViewHeight) {
				if (mHeaderState == 2) {
					mHeaderImageView.startAnimation(mFlipAnimation);
					mHeaderState = 3;
				}
			} else {
				if (mHeaderState == 3) {
					mHeaderImageView.startAnimation(mReverseFlipAnimation);
					mHeaderState = 2;
				}
			}
		}
	}
	
	private boolean headerRefreshing() {
		// State 4 is entered only when a listener is set. Without one, a full pull just slides
		// back and the state stays 3.
		if (mHeaderView != null && mHeaderState == 3) {
			if(mOnRefreshListener!=null){
				mHeaderState = 4;
				mHeaderImageView.clearAnimation();
				mHeaderImageView.setVisibility(View.INVISIBLE);
				mHeaderProgressBar.setVisibility(View.VISIBLE);
				mOnRefreshListener.onHeaderRefresh(this);
				return true;
			}
		}
		return false;
	}

	private boolean onHeaderRefreshComplete() {
		if (mHeaderState == 4) {
			// Removes the padding added in onActionUp. The scroll then starts at minus the header
			// height so the content does not jump, and slides the header out of view.
			int top = getPaddingTop();
			setPadding(getPaddingLeft(), top - mHeaderViewHeight, getPaddingRight(),
					getPaddingBottom());
			mHeaderImageView.setVisibility(View.VISIBLE);
			mHeaderProgressBar.setVisibility(View.INVISIBLE);
			mHeaderState = 2;
			// Detached, there is no scroller and nothing to slide.
			if (mScroller != null) {
				mScroller.startScroll(0, -mHeaderViewHeight, 0, mHeaderViewHeight, 400);// 单位是像素
				invalidate();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean refreshComplete() {
		return onHeaderRefreshComplete();
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// distanceY is positive when the finger moves up. Content at both top and bottom moves
		// freely either way. At the top, only downward pulls or an existing negative offset count,
		// and coming back is clamped at 0: scrollY -5 with distanceY 30 would become 5, so it is
		// set to 0. The bottom case mirrors this. Returning false lets onTouchEvent forward the
		// event to the content.
		boolean atTop = isAtTop();
		boolean atBottom = isAtBottom();
		if (atTop && atBottom) {
			scrollY += distanceY/SPEED;
		} else if (atTop && (distanceY < 0 || scrollY < 0)) {
			if (scrollY < 0 && scrollY + distanceY/SPEED > 0)// 往回滑动时最多回到0的位置
				scrollY = 0;
			else
				scrollY += distanceY/SPEED;
		} else if (atBottom && (distanceY > 0 || scrollY > 0)) {
			if (scrollY > 0 && scrollY + distanceY/SPEED < 0)
				scrollY = 0;
			else
				scrollY += distanceY/SPEED;
		} else {
			return false;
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
		return false;
	}

	@Override
	public void setOnRefreshListener(OnRefreshListener mOnRefreshListener) {
		this.mOnRefreshListener = mOnRefreshListener;
	}

	public AbsListView getListView() {
		return listView;
	}

	@Override
	public AdapterInterface<?> getAbsAdapter() {
		return null;
	}
	
	@Override
	public void showProgress() {
		if (progressBar == null) {
			// The progress bar is made on first show and reused after that.
			progressBar = new MyProgressBar(this);
		}
		progressBar.startAnimation();
	}

	@Override
	public void hideProgress() {
		if (progressBar != null)
			progressBar.stopAnimation();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (progressBar != null && progressBar.isStart()) {
			// Drawn at the current scroll offset so it stays at the visible top. invalidate keeps
			// redrawing while the bar runs.
			progressBar.draw(canvas, 0, getScrollY());
			invalidate();
		}
	}

	@Override
	public void setRefreshIcon(int resId) {
		mHeaderImageView.setImageResource(resId);
	}

	@Override
	public void setRefreshable(boolean refreshable) {
		// Turning this off stops arrow flips and refresh starts, but pulling and sliding back
		// still work.
		this.refreshable = refreshable;
	}
}
