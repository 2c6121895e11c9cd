/*
 * Stacks a subclass-supplied ViewPager under a row of page dots anchored to the bottom. The dots
 * follow the adapter's getRealCount through a DataSetObserver. Each page selection is mapped onto
 * that count with a modulo, so an adapter reporting more pages than its real count loops over the
 * same dots.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.obtazo.library.abs.AbsPagerAdapter;
import com.obtazo.library.util.DipUtil;

public abstract class AbsPointViewPager extends FrameLayout implements ViewPager.OnPageChangeListener {

	public ViewPager viewPager;
	public PointLay pointLay;

	// ============top widget=========================
	public abstract ViewPager initViewPager();
	// ===============================================

	// ============Constructor========================
	public AbsPointViewPager(Context context) {
		super(context);
		init();
	}

	public AbsPointViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AbsPointViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	// ===============================================

	private void init() {
		// Runs from the constructor, before the subclass's own field initializers, so
		// initViewPager must not depend on them.
		viewPager = initViewPager();
		pointLay = new PointLay(getContext());
		addView(viewPager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM;
		params.bottomMargin = DipUtil.getIntDip(5f);
		// Added after the pager so the dots draw on top of it, 5dip above the bottom edge.
		addView(pointLay, params);
		viewPager.addOnPageChangeListener(this);
	}

	private AbsPagerAdapter adapter;

	/**
	 * Needs a non-null adapter; with fewer than two real pages the dots are hidden.
	 */
	private void setPointCount() {
		if (adapter.getRealCount() <2) {
			pointLay.setVisibility(GONE);
		} else {
			pointLay.setVisibility(VISIBLE);
			pointLay.setCount(adapter.getRealCount());
		}
	}

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			setPointCount();
		}
	};

	public void setAdapter(AbsPagerAdapter adapter) {
		// Moves the observer from the old adapter to the new one so only the current adapter
		// updates the dots; a null adapter leaves the dots as they were.
		if(this.adapter != adapter){
			if (this.adapter != null) {
				this.adapter.unregisterDataSetObserver(observer);
			}
			this.adapter = adapter;
			if (adapter != null) {
				adapter.registerDataSetObserver(observer);
				setPointCount();
			}
			viewPager.setAdapter(adapter);
		}
	}

	public PointLay getPointLay() {
		return pointLay;
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	// ============OnPageChangeListener==============
	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		// Requires an adapter; with a real count of 3, position 7 lights dot 1.
		pointLay.setCurrentIndex(arg0 % adapter.getRealCount());
	}
	// ===============================================

}
