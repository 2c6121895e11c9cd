/*
 * Flows children left to right and wraps to a new row when the next one would pass the width,
 * placing each child directly during onMeasure; onLayout does nothing. A positive maxHeight
 * removes the children whose row would start below it and caps the measured height.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obtazo.library.R;
import com.obtazo.library.util.DipUtil;

/**
 * 自动换行或扩充View
 */
public final class AutoWrapLayout extends FrameLayout {

	/**
	 * margin is the gap between children and around the edges, 2dip by default; maxHeight 0 means
	 * no limit.
	 */
	private int margin, maxHeight;

	public AutoWrapLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public AutoWrapLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public AutoWrapLayout(Context context) {
		super(context);
		init(null);
	}

	private void init(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.AutoWrapLayout);
			margin = typedArray.getDimensionPixelSize(R.styleable.AutoWrapLayout_margin, DipUtil.getIntDip(2f));
			// layout_height must = wrap_content
			maxHeight = typedArray.getDimensionPixelOffset(R.styleable.AutoWrapLayout_maxHeight, 0);
			typedArray.recycle();
		} else {
			margin = DipUtil.getIntDip(2f);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int lengthX = margin + getPaddingLeft();
		int lengthY = margin + getPaddingTop();
		// h holds the tallest child in the current row, margins included; maxWidth is the farthest
		// cursor position reached.
		int h = 0, maxWidth = 0;
		int width = MeasureSpec.getSize(widthMeasureSpec);

		for (int index = 0, count = getChildCount(); index < count; index++) {

			View child = getChildAt(index);
			child.setFocusable(true);
			// Spec 0 is UNSPECIFIED with size 0, so each child reports its natural size; children
			// need FrameLayout.LayoutParams for the cast below.
			child.measure(0, 0);
			int childWidth = 0, childHeight = 0, leftMargin = 0, rightMargin = 0, topMargin = 0, bottomMargin = 0;
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();

			if (lp != null) {
				childWidth = lp.width > 0 ? lp.width : child.getMeasuredWidth();
				childHeight = lp.height > 0 ? lp.height : child.getMeasuredHeight();
				if (lp instanceof ViewGroup.MarginLayoutParams) {
					ViewGroup.MarginLayoutParams alp = (ViewGroup.MarginLayoutParams) lp;
					leftMargin = alp.leftMargin;
					rightMargin = alp.rightMargin;
					topMargin = alp.topMargin;
					bottomMargin = alp.bottomMargin;
				}
			} else {
				childWidth = child.getMeasuredWidth();
				childHeight = child.getMeasuredHeight();
			}

			int childTotalHeight = (topMargin + childHeight + bottomMargin);

			// Wraps only when the row already holds a child, so a child wider than the row sits
			// alone: with width 300, margin 4 and the cursor at 204, a 120-wide child needs 324
			// and moves down by 4 plus h.
			if ((lengthX != (margin + getPaddingLeft())) && (lengthX + leftMargin + childWidth + rightMargin + getPaddingRight() > width)) {
				lengthX = margin + getPaddingLeft(); // 开始新的一行
				lengthY += margin + h;
				h = childTotalHeight;
			} else if (h < childTotalHeight)
				h = childTotalHeight;

			if (maxHeight > 0 && lengthY + topMargin > maxHeight) {
				// Removes this child and all later ones from the group, so they are gone on later
				// passes too.
				removeViewsInLayout(index, count - index);
				break;
			} else {
				lengthX += leftMargin;
				child.layout(lengthX, lengthY + topMargin, lengthX + childWidth, lengthY + topMargin + childHeight);
				lengthX += childWidth + rightMargin + margin;
			}
			if (lengthX > maxWidth) {
				maxWidth = lengthX;
			}
		}

		int measuredHeight = (lengthY + h + margin + getPaddingBottom());
		if (maxHeight > 0 && measuredHeight > maxHeight) {
			measuredHeight = maxHeight;
		}

		// Width comes from the children only under a WRAP_CONTENT width; otherwise a wrap height
		// keeps the spec width, and any other case keeps super's size.
		if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
			setMeasuredDimension(maxWidth, measuredHeight);
		} else if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			setMeasuredDimension(width, measuredHeight);
		}

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Children were already placed in onMeasure; the FrameLayout layout would stack them all
		// at the top-left instead.
		return;
	}
}
