/*
 * A MagicTextView variant whose init override applies a typeface through
 * TypefaceUtil.setTypefacefyn and then hands the attributes to the parent init.
 */
package com.calsavex.android.guoxue.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.calsavex.android.guoxue.utils.TypefaceUtil;

public class FYFontMagicTextView extends MagicTextView {
    public FYFontMagicTextView(Context context) {
        super(context);
    }

    public FYFontMagicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FYFontMagicTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void init(AttributeSet attrs) {
        // The typeface is set before super.init, so the parent's attribute handling runs with it
        // already applied.
        TypefaceUtil.setTypefacefyn(this);
        super.init(attrs);
    }
}
