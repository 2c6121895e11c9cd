package com.calsavex.android.guoxue.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

public class TypefaceUtil {
    private static final String FYN_PATH = "fonts/fyn.ttf";

    private static Typeface sFyn;
    /**
     * Set after the first attempt, so a missing font is looked up only once.
     */
    private static boolean sFynLoaded;

    /**
     * Applies the app font from assets. Without the font the view keeps its own typeface.
     */
    public static void setTypefacefyn(TextView textView) {
        if (textView == null) return;
        Typeface typeface = getFyn(textView.getContext());
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
    }

    private static synchronized Typeface getFyn(Context context) {
        if (!sFynLoaded) {
            sFynLoaded = true;
            try {
                sFyn = Typeface.createFromAsset(context.getAssets(), FYN_PATH);
            } catch (RuntimeException e) {
                Log.w("TypefaceUtil", "font not loaded: " + FYN_PATH, e);
                sFyn = null;
            }
        }
        return sFyn;
    }
}
