/*
 * A point-indicator pager whose inner pager, created in initViewPager, is a FixSpeedViewPager.
 * Everything else is inherited from AbsPointViewPager.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public final class PointViewPager extends AbsPointViewPager {

    public PointViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PointViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PointViewPager(Context context) {
        super(context);
    }

    @Override
    public ViewPager initViewPager() {
        return new FixSpeedViewPager(getContext());
    }
}
