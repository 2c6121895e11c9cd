/*
 * Non-final, public name for LoadMoreReFreshOverScrollListView; each constructor hands its
 * arguments straight to the superclass and adds no behavior of its own.
 */
package com.obtazo.library.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ReFreshListView extends LoadMoreReFreshOverScrollListView {

    public ReFreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ReFreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * blankHeadHeight is passed to the superclass unchanged.
     */
    public ReFreshListView(Context context, int blankHeadHeight) {
        super(context, blankHeadHeight);
    }

    public ReFreshListView(Context context) {
        super(context);
    }
}
