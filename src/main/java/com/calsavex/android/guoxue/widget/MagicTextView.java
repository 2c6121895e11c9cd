package com.calsavex.android.guoxue.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose constructors all end in init(attrs), so subclasses can set themselves up in
 * one place.
 */
public class MagicTextView extends TextView {
    public MagicTextView(Context context) {
        super(context);
        init(null);
    }

    public MagicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MagicTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Runs at the end of every constructor; attrs is null for the one-argument one.
     */
    public void init(AttributeSet attrs) {
    }
}
