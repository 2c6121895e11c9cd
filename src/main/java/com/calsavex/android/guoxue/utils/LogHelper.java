package com.calsavex.android.guoxue.utils;

import android.util.Log;

public class LogHelper {

    /**
     * Logs the messages joined without separators, e.g. ("title=", "x") gives "title=x".
     */
    public static void d(String tag, Object... messages) {
        StringBuilder sb = new StringBuilder();
        if (messages != null) {
            for (Object m : messages) {
                sb.append(m);
            }
        }
        Log.d(tag, sb.toString());
    }
}
