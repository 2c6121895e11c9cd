/*
 * Draws a strip of index labels, one focusable TextView per entry of currentTexts, and turns
 * touches, clicks and focus changes on it into listener calls. The child views are built on the
 * first pre-draw after construction or after setCurrentTexts. While a finger is down, its position
 * along the bar picks an entry. That entry becomes the selected child and is echoed in a large
 * prompt label, which lives in the host Activity's decor view from attach to detach. An entry is
 * reported to OnIndexPressedListener only if it appears in the indexes list, and it is reported
 * with its position in that list.
 */
package com.obtazo.library.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtazo.library.R;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.MyAnimationUtil;

import java.util.ArrayList;
import java.util.List;

public final class FastScrollIndexView extends LinearLayout implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener, View.OnFocusChangeListener {
	/**
	 * Default entries, 28 labels, used until setCurrentTexts supplies others; the touch math
	 * divides the bar into currentTexts.length equal slices.
	 */
	private static final String[] allTexts = { "#", "&", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private String[] currentTexts = allTexts;
	private ColorStateList textColorList;
	/**
	 * One LayoutParams instance shared by every child; init replaces this one before any child is
	 * made.
	 */
	private LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
	private int textSize;
	private int itemSelector;
	private int textColor = Color.parseColor("#6d6d6d");
	/**
	 * The one child shown as selected; clicks and touch moves clear the old one before marking the
	 * new one.
	 */
	private View lastClickedView;
	/**
	 * Labels that get reported; while null no entry is reported, and positions passed to the
	 * listener are indexes into this list.
	 */
	private List<String> indexes;
	private TextView txtPrompt;

	private OnIndexPressedListener onIndexPressedListener;
	private OnIndexFocusChangedListener onIndexFocusChangedListener;


	public FastScrollIndexView(Context context) {
		super(context);
		init(null);
	}
	
	public FastScrollIndexView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		// Zero length along the orientation with weight 1 makes the entries share the bar's length
		// equally, while the cross axis fills the bar.
		params = new LayoutParams(0, 0, 1);
		if (getOrientation() == LinearLayout.VERTICAL) {
			params.width = LayoutParams.MATCH_PARENT;
		} else {
			params.height = LayoutParams.MATCH_PARENT;
		}
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FastScrollIndexView);
			textColorList = a.getColorStateList(R.styleable.FastScrollIndexView_textColor);
			textSize = a.getDimensionPixelSize(R.styleable.FastScrollIndexView_textSize, 0);
			itemSelector = a.getResourceId(R.styleable.FastScrollIndexView_itemSelector, 0);
			a.recycle();
		}
		getViewTreeObserver().addOnPreDrawListener(this);
	}

	/**
	 * Runs once per registration: it removes itself, builds the children, and returns false so
	 * this frame is dropped and drawn again with the new children.
	 */
	@Override
	public boolean onPreDraw() {
		getViewTreeObserver().removeOnPreDrawListener(this);
		initViews();
		return false;
	}
	
	private void initViews() {
		removeAllViews();
		for(String text : currentTexts) {
			TextView textView = createTextView();
			textView.setText(text);
			addView(textView);
		}
		// The first entry starts selected, whatever was selected before the rebuild.
		lastClickedView = getChildAt(0);
		lastClickedView.setSelected(true);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The prompt is created on each attach and removed on detach; the context must be an
		// Activity for the cast below.
		txtPrompt = new TextView(getContext());
		txtPrompt.setVisibility(View.GONE);
		txtPrompt.setGravity(Gravity.CENTER);
		txtPrompt.setSingleLine();
		txtPrompt.getPaint().setFakeBoldText(true);
		txtPrompt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
		txtPrompt.setTextColor(Color.WHITE);
		txtPrompt.setBackgroundResource(R.drawable.round_black_transparent);
		int size = DipUtil.getIntDip(120);
		// Decor view children take FrameLayout params: a 120dp square centred on screen, or for a
		// horizontal bar only centred vertically, with its left margin set later by
		// setPromptViewLocation.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
		if(getOrientation() == LinearLayout.VERTICAL) {
			lp.gravity = Gravity.CENTER;
		} else {
			lp.gravity = Gravity.CENTER_VERTICAL;
		}
		txtPrompt.setLayoutParams(lp);
		ViewGroup decorView = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
		decorView.addView(txtPrompt);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		ViewGroup decorView = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
		decorView.removeView(txtPrompt);
	}
	
	@Override
	public void setNextFocusUpId(int nextFocusUpId) {
		// Passes the target on to every existing child so moving focus up from any entry leads to
		// the same view; children made later copy it in createTextView.
		super.setNextFocusUpId(nextFocusUpId);
		int count = getChildCount();
		for(int i = 0; i < count; i++) {
			View child = getChildAt(i);
			child.setNextFocusUpId(nextFocusUpId);
		}
	}
	
	private TextView createTextView() {
		TextView textView = new TextView(getContext());
		textView.setFocusable(true);
		if (null != textColorList) {
			textView.setTextColor(textColorList);
		} else {
			textView.setTextColor(textColor);
		}
		textView.setLayoutParams(params);
		textView.setSingleLine();
		textView.setGravity(Gravity.CENTER);
		// With no itemSelector attribute this is 0, which leaves the entry without a background.
		textView.setBackgroundResource(itemSelector);
		textView.setNextFocusDownId(getNextFocusDownId());
		textView.setNextFocusUpId(getNextFocusUpId());
		textView.setNextFocusForwardId(getNextFocusForwardId());
		textView.setOnFocusChangeListener(this);
		textView.setOnClickListener(this);
		
		// The textSize attribute is in pixels; without it the entries use 10sp.
		if (textSize > 0) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		} else {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		}
		
		return textView;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(null != onIndexFocusChangedListener) {
			onIndexFocusChangedListener.onIndexFocusChanged(v, hasFocus);
		}
	}
	
	@Override
	public void onClick(View v) {

		// Click path, used for focus and key presses: report the entry if it is in indexes, then
		// move the selection to it even if it is not.
		String text = ((TextView) v).getText().toString();
		if(null != onIndexPressedListener && null != indexes && indexes.contains(text)) {
			onIndexPressedListener.onIndexPressed(text, indexes.indexOf(text));
		}

		if(null != lastClickedView) {
			lastClickedView.setSelected(false);
		}
		v.setSelected(true);
		lastClickedView = v;
	}

	public void setIndexes(List<String> indexes) {
		this.indexes = indexes;
	}

	public void setAllIndexes() {
		// Copies currentTexts so every entry is reported with its own position, e.g. "A" at 2 with
		// the default list.
		this.indexes = new ArrayList<>();
		for(String text : currentTexts) {
			indexes.add(text);
		}
	}
	
	public List<String> getIndexes() {
		return indexes;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Children are clickable and would take the touches, so each event that is not intercepted
		// is also run through onTouchEvent, keeping drag tracking on the bar itself.
		boolean intercept = super.onInterceptTouchEvent(ev);
		
		if(!intercept) {
			this.onTouchEvent(ev);
		}
		
		return intercept;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Down also marks the children pressed; after the break it continues into the position
			// code below, so the touched entry is selected at once.
			setPressed(true);
			dispatchSetPressed(true);
			
			if(null != onIndexPressedListener) {
				onIndexPressedListener.onIndexPressedStart();
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			dispatchSetPressed(false);

			if (txtPrompt.getVisibility() == View.VISIBLE) {
				txtPrompt.setVisibility(View.GONE);
				MyAnimationUtil.hide(txtPrompt);
			}
			
			if(null != onIndexPressedListener) {
				onIndexPressedListener.onIndexPressedEnd();
			}
			// Returns before the move handling below, which would show the prompt again.
			return true;
		}
		if(getOrientation() == LinearLayout.VERTICAL) {
			float y = event.getY();
			// Edges are excluded. With height 280, zero padding and 28 texts, y=105 gives
			// 28*105/280 = 10.5, truncated to 10, which is "I". y is counted from the top padding.
			if(y > getPaddingTop() && y < (getHeight() - getPaddingBottom())) {
				handleTouchMove((int) (currentTexts.length * (y - getPaddingTop()) / (getHeight() - getPaddingTop() - getPaddingBottom())));
			}
		} else {
			float x = event.getX();
			if(x > getPaddingLeft() && x < (getWidth() - getPaddingRight())) {
				handleTouchMove((int) (currentTexts.length * (x - getPaddingLeft()) / (getWidth() - getPaddingLeft() - getPaddingRight())));
			}
		}
		// Returning true keeps the move and up events of this gesture coming to the bar.
		return true;
	}

	/**
	 * Expects a non-negative position; values at or past the end are ignored. The listener is
	 * called on every move even when the entry has not changed, while the selection only changes
	 * when the touched child differs.
	 */
	public void handleTouchMove(int position) {
		if (position < currentTexts.length) {

			String text = currentTexts[position];

			if (txtPrompt.getVisibility() == View.GONE) {
				txtPrompt.setVisibility(View.VISIBLE);
				MyAnimationUtil.show(txtPrompt);
				setPromptViewLocation();
			}
			txtPrompt.setText(text);

			if (null != onIndexPressedListener && null != indexes
					&& indexes.contains(text)) {
				onIndexPressedListener.onIndexPressed(text,
						indexes.indexOf(text));
			}

			View indexView = getChildAt(position);

			if (null != indexView && lastClickedView != indexView) {
				if (null != lastClickedView) {
					lastClickedView.setSelected(false);
				}
				indexView.setSelected(true);
				lastClickedView = indexView;
			}

		}
	}

	private void setPromptViewLocation() {
		if(getOrientation() == LinearLayout.HORIZONTAL) {
			int[] location = new int[2];
			FastScrollIndexView.this.getLocationInWindow(location);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) txtPrompt.getLayoutParams();
			// Centres the prompt over the bar: a bar at window x 40, 600 px wide, with a 360 px
			// prompt gives (600 - 360) / 2 + 40 = 160. Only done when the prompt is first shown in
			// a gesture.
			lp.leftMargin = ((FastScrollIndexView.this.getWidth() - lp.width) >> 1) + location[0];
			txtPrompt.requestLayout();
		}
	}

	public void setOnIndexPressedListener(
			OnIndexPressedListener onIndexPressedListener) {
		this.onIndexPressedListener = onIndexPressedListener;
	}
	
	public void setOnIndexFocusChangedListener(OnIndexFocusChangedListener onIndexFocusChangedListener) {
		this.onIndexFocusChangedListener = onIndexFocusChangedListener;
	}
	
	public String[] getCurrentTexts() {
		return currentTexts;
	}

	public void setCurrentTexts(String[] currentTexts) {
		// Resets indexes to the full new list and schedules a rebuild of the children on the next
		// pre-draw.
		this.currentTexts = currentTexts;
		setAllIndexes();
		getViewTreeObserver().addOnPreDrawListener(this);
	}

	public static interface OnIndexPressedListener {
		/**
		 * location is the entry's position in indexes, not in currentTexts.
		 */
		void onIndexPressed(String index, int location);
		/**
		 * Start comes on touch down, end on touch up or cancel, around the onIndexPressed calls of
		 * a drag.
		 */
		void onIndexPressedStart();
		void onIndexPressedEnd();
	}
	
	public static interface OnIndexFocusChangedListener {
		void onIndexFocusChanged(View view, boolean hasFocus);
	}

}
