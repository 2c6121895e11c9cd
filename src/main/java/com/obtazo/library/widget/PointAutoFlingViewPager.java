/*
 * A point-indicator pager whose inner pager is an AutoFlingViewPager. It keeps that pager in a
 * field so getViewPager can return it with its concrete type.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public final class PointAutoFlingViewPager extends AbsPointViewPager {

    /**
     * Set by initViewPager and null until that method runs.
     */
    private AutoFlingViewPager viewPager;

    public PointAutoFlingViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PointAutoFlingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PointAutoFlingViewPager(Context context) {
        super(context);
    }

    @Override
    public ViewPager initViewPager() {
        viewPager = new AutoFlingViewPager(getContext());
        return viewPager;
    }

    @Override
    public AutoFlingViewPager getViewPager() {
        return viewPager;
    }
}
