/*
 * Shows badges over a row of equal-weight cells: setCount must run first to add the cells, then
 * the other methods address one by index. Each cell lazily gets one TextView badge as its child 0,
 * which later calls reuse. The badge shows as an empty 15dp dot or a numbered 25dp badge, and
 * clearPrompt hides it; the animation runs only when visibility actually changes.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtazo.library.R;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.MyAnimationUtil;

public final class PromptLayout extends LinearLayout {

	public PromptLayout(Context context) {
		super(context);
	}

	public PromptLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Does nothing if the cell has no badge yet or the badge is already hidden; index must name a
	 * cell created by setCount.
	 */
	public void clearPrompt(int index) {
		ViewGroup cell = getChildAt(index);
		if (cell.getChildCount() > 0) {
			View promptView = cell.getChildAt(0);
			if (promptView.getVisibility() == View.VISIBLE) {
				MyAnimationUtil.hide(promptView);
			}
		}
	}

	/**
	 * The layout params are relative to the cell, pinning the badge to its right edge with 5dp
	 * margins; showPrompt replaces the WRAP_CONTENT size.
	 */
	private View createTextView() {
		int margin = DipUtil.getIntDip(5);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.setMargins(margin, margin, margin, margin);
		TextView promptView = new TextView(getContext());
		promptView.setLayoutParams(params);
		promptView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		promptView.setTextColor(getResources().getColor(R.color.white));
		promptView.setGravity(Gravity.CENTER);
		promptView.setBackgroundResource(R.drawable.prompt_bg);
		return promptView;
	}

	/**
	 * Narrows the return type; any child that is not a RelativeLayout fails the cast.
	 */
	@Override
	public RelativeLayout getChildAt(int index) {
		return (RelativeLayout) super.getChildAt(index);
	}

	/**
	 * Appends to any cells already present; all of them share one params object with weight 1, so
	 * each takes an equal share of the row.
	 */
	public void setCount(int count) {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 1.0f);
		for (int i = 0; i < count; i++) {
			RelativeLayout cell = new RelativeLayout(
					getContext());
			cell.setLayoutParams(params);
			addView(cell);
		}
	}

	public void showPrompt(int index) {
		ViewGroup cell = getChildAt(index);
		if (cell.getChildCount() <= 0) {
			cell.addView(createTextView());
		}
		TextView promptView = (TextView) cell.getChildAt(0);
		if (promptView.getVisibility() != View.VISIBLE) {
			MyAnimationUtil.show(promptView);
		}
		promptView.setText(null);

		ViewGroup.LayoutParams params = promptView.getLayoutParams();
		int size = DipUtil.getIntDip(15);
		params.height = size;
		params.width = size;
		promptView.requestLayout();
	}

	/**
	 * Numbers above 99 show as 99, so 150 becomes "99"; smaller and negative values pass through
	 * unchanged.
	 */
	public void showPrompt(int index, int prompt) {
		if (prompt > 99) {
			prompt = 99;
		}
		ViewGroup cell = getChildAt(index);
		if (cell.getChildCount() == 0) {
			cell.addView(createTextView());
		}
		TextView promptView = (TextView) cell.getChildAt(0);
		if (promptView.getVisibility() != View.VISIBLE) {
			MyAnimationUtil.show(promptView);
		}
		promptView.setText(String.valueOf(prompt));

		ViewGroup.LayoutParams params = promptView.getLayoutParams();
		int size = DipUtil.getIntDip(25);
		params.height = size;
		params.width = size;
		promptView.requestLayout();
	}
}
