/*
 * Makes its children act as a single-choice group: a click selects that child, deselects the rest
 * and tells the listener its view and index.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * ButtonGroup 按钮类似单选操作
 */
public final class ButtonGroup extends LinearLayout implements View.OnClickListener {
	
	private View selectedView;
	private int selectedIndex;
	
	private OnButtonSelectedListener onButtonSelectedListener;

	public ButtonGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ButtonGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ButtonGroup(Context context) {
		super(context);
		init();
	}

	private void init() {

	}
	
	/**
	 * Overloads rather than overrides addView, so only calls whose params are typed
	 * LinearLayout.LayoutParams get the click listener and the first-child selection.
	 */
	public void addView(View child, int index, LinearLayout.LayoutParams params) {
		super.addView(child, index, params);
		child.setOnClickListener(this);
		if (getChildCount() == 1) {
			//init selected first view
			child.callOnClick();
		}
	}
	
	@Override
	public void onClick(View v) {
		v.setSelected(true);
		selectedView = v;
		selectedIndex = indexOfChild(v);

		for (int index = 0; index < getChildCount(); index++) {
			if (index != selectedIndex)
				getChildAt(index).setSelected(false);
		}

		// The listener fires on every click, even on the child that is already selected.
		if (onButtonSelectedListener != null) {
			onButtonSelectedListener.onButtonSelected(selectedView, selectedIndex);
		}
	}

	public void setCurrentButton(int currentIndex) {
		// An index outside the children leaves selectedView null, deselects every child and still
		// calls the listener with null and that index.
		selectedView = getChildAt(currentIndex);
		selectedIndex = currentIndex;
		if (selectedView != null) {
			selectedView.setSelected(true);
		}

		for (int index = 0; index < getChildCount(); index++) {
			if (index != selectedIndex)
				getChildAt(index).setSelected(false);
		}

		if (onButtonSelectedListener != null) {
			onButtonSelectedListener.onButtonSelected(selectedView, selectedIndex);
		}
	}

	public void setOnButtonSelectedListener(OnButtonSelectedListener onButtonSelectedListener) {
		this.onButtonSelectedListener = onButtonSelectedListener;
	}

	public interface OnButtonSelectedListener {
		public void onButtonSelected(View view, int index);
	}
}
