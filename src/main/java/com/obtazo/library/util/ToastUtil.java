/*
 * Shows toasts from any thread by posting them to a Handler on one background Looper thread that
 * the first call starts. A single Toast is reused, so a new message replaces the text of the last
 * one, and empty text is ignored.
 */
package com.obtazo.library.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.obtazo.library.abs.AbsApplication;

public final class ToastUtil {

    private static Handler handler;

    private static Toast toast;

    public static final int TOAST_TYPE_OK = 2;

    public static final int TOAST_TYPE_ERROR = 1;

    /**
     * Static synchronized, so it holds the same ToastUtil.class lock as the thread's check below;
     * because handler is set only once the new thread runs, two early calls can each start a
     * thread, and the inner check lets just the first one create the handler and loop while the
     * other posts and ends.
     */
    private static synchronized void getToast(final CharSequence text, final int duration, final int type) {
        if (handler == null) {
            final Thread toastThread = new Thread() {
                @Override
                public void run() {
                    boolean isCreate = false;
                    synchronized (ToastUtil.class) {
                        if (handler == null) {
                            // Load first
                            isCreate = true;
                            Looper.prepare();
                            handler = new Handler();
                        }
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            makeToast(text, type, duration);
                        }
                    });
                    if (isCreate) {
                        // Only the thread that created the handler loops; loop() blocks and keeps
                        // this thread alive to run later posts.
                        Looper.loop();
                    }
                }
            };
            toastThread.start();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    makeToast(text, type, duration);
                }
            });

        }

    }

    private static void makeToast(CharSequence text, int type, int duration) {
        if (!TextUtils.isEmpty(text)) {
            // If the application instance is null, nothing is shown and toast stays null, so a
            // later call tries again.
            if (toast == null) {
                Context context = AbsApplication.getInstance();
                if (context != null) {
                    toast = Toast.makeText(context, text, duration);
                    toast.show();
                }
            } else {
                toast.setDuration(duration);
                toast.setText(text);
                toast.show();
            }
        }
    }

    public static void showToast(CharSequence text, int duration, int type) {
        getToast(text, duration, type);
    }

    public static void showToast(CharSequence text, int type) {
        getToast(text, Toast.LENGTH_SHORT, type);
    }

    public static void showErrorToast(CharSequence text) {
        Log.d("nero", "showErrorToast: " + text);
        getToast(text, Toast.LENGTH_SHORT, TOAST_TYPE_ERROR);
    }

    public static void showOkToast(CharSequence text) {
        Log.i("nero", "showOkToast: " + text);
        getToast(text, Toast.LENGTH_SHORT, TOAST_TYPE_OK);
    }
}
