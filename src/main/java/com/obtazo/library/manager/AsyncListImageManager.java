/*
 * Gates list-item image loads so background work can pause, for example while a list scrolls. lock
 * clears a shared flag; queued workers then block on this instance's monitor until unlock sets a
 * position window and notifies them, and a worker whose position falls outside that window gives
 * up. Loads that pass use the same memory, storage and loader steps as AsyncImageManager, and
 * views with no size are handed to it directly.
 */
package com.obtazo.library.manager;

import android.widget.ImageView;

import com.obtazo.library.listener.AsyncImageListener;

/***
 * 列表图片的异步加载管理器
 */
public final class AsyncListImageManager {
    /**
     * Written by lock and unlock from outside the monitor; volatile makes the new value visible to
     * workers that read it.
     */
    private volatile boolean mAllowImageLoad = true;
    /**
     * Inclusive position window; the initial -1 to Integer.MAX_VALUE admits every position. After
     * unlock(10, 20), position 15 loads while 9 and 21 are skipped.
     */
    private int mStartLoadLimit = -1;
    private int mStopLoadLimit = Integer.MAX_VALUE;

    public void lock() {
        mAllowImageLoad = false;
    }

    /**
     * 滚动到一定位置后通知重新加载
     * 
     * @param startLoadLimit
     * @param stopLoadLimit
     */
    public void unlock(int startLoadLimit, int stopLoadLimit) {
        // The limits are written before the volatile flag, so a worker that sees the flag true
        // also sees the new window.
        mStartLoadLimit = startLoadLimit;
        mStopLoadLimit = stopLoadLimit;
        mAllowImageLoad = true;
        synchronized (this) {
            notifyAll();
        }
    }

    public void prepareLoadImageThread(final int position, String url, final ImageView imageView, int defaultImage,
            AsyncImageListener listener) {
        // Passes isNew false, so a sized view goes through the pausable path.
        prepareLoadImageThread(position, url, imageView.getWidth(), imageView.getHeight(), imageView, defaultImage,
                false, listener);
    }

    public void prepareLoadImageThread(final int position, final String url, final int width, final int height,
            final ImageView imageView, int defaultImage, boolean isNew, final AsyncImageListener listener) {
        // A view with no size anywhere defers to AsyncImageManager, which waits for layout and
        // ignores the lock and the window.
        if (width == 0 && height == 0 && imageView.getWidth() == 0) {
            AsyncImageManager.downloadAsync(imageView, url, defaultImage, listener);
        } else {
            // isNew true also bypasses the gate and loads at once.
            if (isNew) {
                AsyncImageManager.downloadAsync(imageView, url, width, height, defaultImage, listener);
            } else {
                // A blank URL or memory-cache hit is settled here, before any worker is queued.
                if (AsyncImageManager.prepare(imageView, url, width, height, defaultImage, listener)) {
                    return;
                }
                ThreadPoolManager.imageExecute(new AsyncImageManager.ImageLoadRunnable() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        // The flag is checked in a loop under unlock's monitor, so its notifyAll cannot
                        // fall between check and wait, and a wake-up while still locked, for example
                        // after lock was called again, goes back to waiting.
                        synchronized (AsyncListImageManager.this) {
                            while (!mAllowImageLoad) {
                                try {
                                    AsyncListImageManager.this.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Out-of-window positions return with no callback, so the view keeps its
                        // default image.
                        if (position > mStopLoadLimit || position < mStartLoadLimit) {
                            return;
                        }
                        // The memory cache is checked again because another load may have filled
                        // it while this one waited.
                        if (AsyncImageManager.loadCache(url, width, height, imageView, listener)) {

                        } else if (AsyncImageManager.loadFromSdcard(url, width, height, imageView, listener)) {

                        } else if (AsyncImageManager.loadImage(url, width, height, imageView, listener)) {

                        } else {
                            AsyncImageManager.finishLoad(url, imageView, listener, null, false);
                        }
                    }

                    // Timeouts are ignored here, so the view keeps its default image.
                    @Override
                    public void onLoadTimeOut() {
                    }
                });
            }
        }
    }
}
