/*
 * Lays out one child per item of a BaseAdapter in a GridLayout. Any adapter change adds a one-shot
 * pre-draw listener, and on that pass the old children are parked as reusable convert views. The
 * adapter's views are then added in item order. When the grid already has a size, each child is
 * stretched to an equal share of the columns and rows. onSizeChanged repeats that sizing for later
 * size changes, and a click reports the child's index as the adapter position along with that
 * item's id.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.GridLayout;

import java.util.HashSet;
import java.util.Set;

public final class GridViewLayout extends GridLayout implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener, Runnable {
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			// The rebuild is deferred to the next pre-draw; requestLayout makes sure a new pass,
			// and so that pre-draw, happens.
			getViewTreeObserver().addOnPreDrawListener(GridViewLayout.this);
			requestLayout();
		}
	};
	/**
	 * Old children waiting to be passed back to the adapter as convertView; each one leaves the
	 * set as it is handed out.
	 */
	private final Set<View> views = new HashSet<>();
	private BaseAdapter adapter;
	private OnItemClickListener onItemClickListener;

	public GridViewLayout(Context context) {
		super(context);
		init();
	}

	public GridViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GridViewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {

	}

	@Override
	public boolean onPreDraw() {
		// Removed first so one change means one rebuild; false drops this frame, and the posted
		// run() asks for another layout once the new children are in.
		getViewTreeObserver().removeOnPreDrawListener(this);
		setViews();
		post(this);
		return false;
	}

	@Override
	public void run() {
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if ((null != layoutParams) && (layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT)) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// A spec of 0 is UNSPECIFIED with size 0, so unless the grid's height is MATCH_PARENT
			// it measures to its content height.
			super.onMeasure(widthMeasureSpec, 0);
		}
	}

	public BaseAdapter getAdapter() {
		return adapter;
	}

	private void setViews() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			views.add(getChildAt(i));
		}
		removeAllViews();
		if (null != adapter) {
			boolean changed = false;
			int width = 0;
			int height = 0;
			int w = getWidth();
			int h = getHeight();
			// Sizes are only forced once the grid has been laid out; before that, children keep
			// their own params and onSizeChanged sizes them later.
			if (w > 0 && h > 0) {
				changed = true;

				int columnCount = getColumnCount();
				int rowCount = getRowCount();

				if (columnCount > 0) {
					// E.g. width 300, padding 10 and 10, 4 columns: (300 - 20) / 4 = 70 per cell.
					// Heights are only split when the grid's height is not WRAP_CONTENT.
					width = (w - getPaddingLeft() - getPaddingRight()) / columnCount;
				}
				if (rowCount > 0 && getLayoutParams() != null && getLayoutParams().height != LayoutParams.WRAP_CONTENT) {
					height = (h - getPaddingTop() - getPaddingBottom()) / rowCount;
				}
			}

			for (int i = 0; i < adapter.getCount(); i++) {
				View child = adapter.getView(i, getConvertView(), this);
				child.setOnClickListener(this);
				child.setFocusable(true);
				LayoutParams lp;
				// Params are rebuilt as GridLayout params, keeping margins when the adapter's view
				// has them.
				if(child.getLayoutParams() == null) {
					lp = new LayoutParams();
				} else if(child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
					lp = new LayoutParams((ViewGroup.MarginLayoutParams)child.getLayoutParams());
				} else {
					lp = new LayoutParams(child.getLayoutParams());
				}
				if (changed) {
					setChildSize(width, height, child, lp);
				}
				addView(child, lp);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw || h != oldh) {
			setViewsSize(w, h);
			Log.i("nero", "onSizeChanged:" + w + ":" + h + ":" + oldw + ":" + oldh);
		}
	}

	private void setViewsSize(int w, int h) {
		if (w > 0 && h > 0) {
			int columnCount = getColumnCount(), rowCount = getRowCount();
			int width = 0, height = 0;

			if (columnCount > 0) {
				width = (w - getPaddingLeft() - getPaddingRight()) / columnCount;
			}
			if (rowCount > 0 && getLayoutParams() != null && getLayoutParams().height != LayoutParams.WRAP_CONTENT) {
				height = (h - getPaddingTop() - getPaddingBottom()) / rowCount;
			}
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				setChildSize(width, height, child, (GridLayout.LayoutParams) child.getLayoutParams());
			}
		}
	}

	private void setChildSize(int width, int height, View child, LayoutParams lp) {
		// Specs of 0 measure the child unconstrained to get its natural size.
		child.measure(0, 0);
		if(width > 0 || height > 0) {
			if(width > 0 && (lp.width == 0 || lp.width == LayoutParams.WRAP_CONTENT || (child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin != width))) {
				// Margins come out of the cell: a 70 px cell with 5 px margins on each side gives
				// lp.width 60.
				lp.width = width - lp.leftMargin - lp.rightMargin;
			}
			if(height > 0 && (lp.height == 0 || lp.height == LayoutParams.WRAP_CONTENT || (child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin != height))) {
				lp.height = height - lp.topMargin - lp.bottomMargin;
			}
			child.postInvalidate();
		}
	}

	private View getConvertView() {
		View convertView;
		if (views.isEmpty()) {
			convertView = null;
		} else {
			// HashSet order, so which old child is reused is not fixed.
			convertView = views.iterator().next();
			views.remove(convertView);
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		if (null != onItemClickListener && null != adapter) {
			// Children are added in adapter order, so the child index is the adapter position.
			int position = indexOfChild(v);
			onItemClickListener.onItemClick(this, v, position, adapter.getItemId(position));
		}
	}

	public void setAdapter(BaseAdapter adapter) {
		if (null != this.adapter) {
			// The old adapter stops notifying this grid; the new one triggers a build right away
			// through onChanged.
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (null != adapter) {
			adapter.registerDataSetObserver(observer);
			observer.onChanged();
		}
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public static interface OnItemClickListener {
		void onItemClick(GridViewLayout parent, View view, int position, long id);
	}
}
