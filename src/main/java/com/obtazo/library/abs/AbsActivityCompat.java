/*
 * Declares a pair of abstract activity hooks that are reached through a shared static instance. It
 * also provides a frame layout that turns the bottom system-window inset into bottom padding and
 * puts the earlier padding back once the inset is gone.
 */
package com.obtazo.library.abs;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.obtazo.library.interfaces.ActivityInterface;

public abstract class AbsActivityCompat
{
    /**
     * Nothing in this class assigns it, so getInstance returns null until a subclass or other code
     * stores an instance.
     */
    protected static AbsActivityCompat instance;

    public static AbsActivityCompat getInstance()
    {
        return instance;
    }

    public abstract void onCreate(ActivityInterface context, Bundle savedInstanceState);

    public abstract void onSetContentView(ActivityInterface context);

    public static final class MyFrameLayout extends FrameLayout
    {

        public MyFrameLayout(Context context)
        {
            super(context);
        }

        private boolean isChanged;
        private int paddingBottom;

        @Override
        protected boolean fitSystemWindows(Rect insets)
        {
            final int bottom = insets.bottom;
            // For example, an inset of 48 over an original padding of 8 sets the bottom padding to
            // 48, and a later inset of 0 restores it to 8.
            if (bottom > 0)
            {
                // remember the original bottom padding before applying the inset
                if (!isChanged)
                {
                    isChanged = true;
                    paddingBottom = getPaddingBottom();
                }
                setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), bottom);
            } else
            {
                if (isChanged)
                {
                    isChanged = false;
                    setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), paddingBottom);
                }
            }

            // Returning true marks the insets as consumed by this view.
            return true;
        }
    }

}
