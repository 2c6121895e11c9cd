/*
 * A point-indicator pager whose inner pager, created by initViewPager, is an OverScrollViewPager.
 * All other behaviour, including the indicator, comes from AbsPointViewPager.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public final class PointOverScrollViewPager extends AbsPointViewPager {

    public PointOverScrollViewPager(Context context) {
        super(context);
    }

    public PointOverScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PointOverScrollViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public ViewPager initViewPager() {
        return new OverScrollViewPager(getContext());
    }
}
