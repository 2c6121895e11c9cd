/*
 * Loads bitmaps for ImageView targets off the main thread and shows them. The public overloads
 * funnel into the six-argument downloadAsync, which calls prepare to tag the view with its URL and
 * try the memory cache synchronously; only on a miss does it queue a background task that tries
 * external storage and then ImageLoaderManager. Every outcome goes through finishLoad, which moves
 * to the main thread, and doFinishLoad drops any result whose URL no longer matches the view's
 * tag, so a rebound view does not show an image meant for another URL. The static
 * isAnimationEnable flag, shared by all callers, decides whether fresh loads fade in.
 */
package com.obtazo.library.manager;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.obtazo.library.R;
import com.obtazo.library.listener.AsyncImageListener;
import com.obtazo.library.util.MainHandlerUtil;

/***
 * 图片的异步加载管理器
 */
public final class AsyncImageManager {
    /** 是否启用动画 */
    public static boolean isAnimationEnable = true;
    /***
     * 异步下载并显示图片，优先从内存和外存加载图片，请注意回收
     * 
     * @param imageView 显示图片的imageView
     * @param imageUrl 图片的url
     * @param autoAdaptWidth 是否自动适宽，如果true，需要imageview里有相关width的属性
     */
    public static void downloadAsync(ImageView imageView, String imageUrl, boolean autoAdaptWidth) {
        // A default image of 0 means setDefaultImage clears the view instead of setting a
        // resource.
        downloadAsync(imageView, imageUrl, 0, null, autoAdaptWidth);
    }

    /***
     * 异步下载并显示图片，优先从内存和外存加载图片，请注意回收
     * 
     * @param imageView 显示图片的imageView
     * @param imageUrl 图片的url
     */
    public static void downloadAsync(ImageView imageView, String imageUrl) {
        downloadAsync(imageView, imageUrl, 0, null, true);
    }

    /***
     * 异步下载并显示图片，优先从内存和外存加载图片，请注意回收
     * 
     * @param imageView 显示图片的imageView
     * @param imageUrl 图片的url
     * @param defaultImage 图片无法显示时候准备显示的默认图片
     */
    public static void downloadAsync(ImageView imageView, String imageUrl, int defaultImage) {
        downloadAsync(imageView, imageUrl, defaultImage, null, true);
    }

    /***
     * 异步下载并显示图片，优先从内存和外存加载图片，请注意回收
     * 
     * @param imageView 显示图片的imageView
     * @param imageUrl 图片的url
     * @param autoAdaptWidth 是否自动适宽，如果true，需要imageview里有相关width的属性
     * @param defaultImage 图片无法显示时候准备显示的默认图片
     */
    public static void downloadAsync(ImageView imageView, String imageUrl, int defaultImage, boolean autoAdaptWidth) {
        downloadAsync(imageView, imageUrl, defaultImage, null, autoAdaptWidth);
    }

    /***
     * 异步下载并显示图片，优先从内存和外存加载图片，请注意回收
     * 
     * @param imageView 显示图片的imageView
     * @param imageUrl 图片的url
     * @param defaultImage 图片无法显示时候准备显示的默认图片
     * @param listener 加载的后续监听
     */
    public static void downloadAsync(ImageView imageView, String imageUrl, int defaultImage, AsyncImageListener listener) {
        downloadAsync(imageView, imageUrl, defaultImage, listener, true);
    }

    /**
     * The explicit-size overloads skip the wait for layout; width and height go straight to the
     * cache lookups and the loader.
     */
    public static void downloadAsync(ImageView imageView, String imageUrl, int width, int height) {
        downloadAsync(imageView, imageUrl, width, height, 0, null);
    }

    public static void downloadAsync(ImageView imageView, String imageUrl, int width, int height, int defaultImage) {
        downloadAsync(imageView, imageUrl, width, height, defaultImage, null);
    }

    public static void downloadAsync(ImageView imageView, String imageUrl, int width, int height, AsyncImageListener listener) {
        downloadAsync(imageView, imageUrl, width, height, 0, listener);
    }

    /***
     * 异步下载并显示图片，优先从内存和外存加载图片，请注意回收
     * 
     * @param imageView 显示图片的imageView
     * @param imageUrl 图片的url
     * @param listener 加载的后续监听
     */
    public static void downloadAsync(ImageView imageView, String imageUrl, AsyncImageListener listener) {
        downloadAsync(imageView, imageUrl, 0, listener, true);
    }

    /***
     * 异步下载并显示图片，优先从内存和外存加载图片，请注意回收
     * 
     * @param imageView 显示图片的imageView
     * @param imageUrl 图片的url
     * @param autoAdaptWidth 是否自动适宽，如果true，需要imageview里有相关width的属性
     * @param listener 加载的后续监听
     */
    public static void downloadAsync(ImageView imageView, String imageUrl, AsyncImageListener listener,
            boolean autoAdaptWidth) {
        downloadAsync(imageView, imageUrl, 0, listener, autoAdaptWidth);
    }

    /***
     * @param imageView 显示图片的imageView
     * @param imageUrl 图片的url
     * @param defaultImage 图片无法显示时候准备显示的默认图片
     * @param listener 加载的后续监听
     * @param autoAdaptWidth 是否自动适宽，如果true，需要imageview里有相关width的属性
     */
    public static void downloadAsync(final ImageView imageView, final String imageUrl, final int defaultImage,
            final AsyncImageListener listener, final boolean autoAdaptWidth) {
        // imageview还没有宽度时，等到绘制前有了宽度再加载
        if (imageView != null) {
            // A load is deferred only when the view has no width yet and auto-adapt is on; a
            // laid-out view, or autoAdaptWidth false, loads at once.
            if (imageView.getWidth() == 0 && autoAdaptWidth) {
                imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // onPreDraw can run on several passes before layout gives a width; the
                        // listener stays registered until the width is positive, then removes
                        // itself before downloading so the load starts once.
                        if (imageView.getWidth() > 0) {
                            imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                            download(imageView, imageUrl, defaultImage, listener, autoAdaptWidth);
                        }
                        // Returning true lets the current frame draw; until the deferred download
                        // begins the view keeps whatever it already showed.
                        return true;
                    }
                });
            } else {
                download(imageView, imageUrl, defaultImage, listener, autoAdaptWidth);
            }
        }
    }

    private static void download(ImageView imageView, String imageUrl, int defaultImage, AsyncImageListener listener,
            boolean autoAdaptWidth) {
        // With auto-adapt off both sizes are 0; for example a 300x200 view asks the cache and
        // loader for 300x200 with autoAdaptWidth true and for 0x0 with it false.
        int width = autoAdaptWidth ? imageView.getWidth() : 0;
        int height = autoAdaptWidth ? imageView.getHeight() : 0;
        downloadAsync(imageView, imageUrl, width, height, defaultImage, listener);

    }

    /**
     * prepare touches the view directly, so this is called from the UI thread; only the storage
     * and loader steps run on the pool.
     */
    public static final void downloadAsync(final ImageView imageView, final String url, final int width, final int height,
            final int defaultImage, final AsyncImageListener listener) {
        // A true return means the request is already settled, by a blank URL or a memory-cache
        // hit, so no background work is queued.
        if (prepare(imageView, url, width, height, defaultImage, listener)) {
            return;
        }
        ThreadPoolManager.imageExecute(new ImageLoadRunnable() {

            @Override
            public void run() {
                // Lowers the worker's priority so decoding and I/O compete less with the UI
                // thread.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                // Fallback order is external storage, then the loader; only when both return null
                // is a null result sent, so a listener still gets onLoadFinish. Both hits fade in,
                // unlike memory-cache hits.
                if (!loadFromSdcard(url, width, height, imageView, listener)) {
                    if (!loadImage(url, width, height, imageView, listener)) {
                        finishLoad(url, imageView, listener, null, false);
                    }
                }
            }

            @Override
            public void onLoadTimeOut() {
                // A timeout reports the same null result as a chain where every step missed.
                finishLoad(url, imageView, listener, null, false);
            }
        });
    }

    /**
     * Returns true when no background load is needed. The tag is set first so an earlier in-flight
     * load for this view, carrying a different URL, is dropped by doFinishLoad. The default image
     * is set only after a cache miss, so a cached image appears with no placeholder in between.
     */
    protected static boolean prepare(ImageView imageView, String url, int width, int height, int defaultImage,
            AsyncImageListener listener) {
        imageView.setTag(R.id.image_download_tag_id, url);
        if (listener != null) {
            listener.onLoadBegin();
        }
        // Null or whitespace-only URL: show the default and stop; onLoadBegin has fired but no
        // onLoadFinish follows.
        if (url == null || url.trim().isEmpty()) {
            setDefaultImage(imageView, defaultImage);
            return true;
        }
        if (loadCache(url, width, height, imageView, listener)) {
            return true;
        }
        setDefaultImage(imageView, defaultImage);
        return false;
    }

    /**
     * A positive resource id is tried first; if setting it throws, or the id is 0 or negative, the
     * view is cleared with a null drawable.
     */
    protected static void setDefaultImage(ImageView imageView, int defaultImage) {
        if (defaultImage > 0) {
            try {
                imageView.setImageResource(defaultImage);
                return;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        imageView.setImageDrawable(null);
    }

    /**
     * Synchronous memory-cache probe; a hit goes through finishLoad without animation, so it
     * passes the same tag check as background results.
     */
    public static boolean loadCache(String imageUrl, int width, int height, ImageView imageView, AsyncImageListener listener) {
        Bitmap bitmap = CacheImageManager.getImageFromCache(imageUrl, width, height);
        if (bitmap != null) {
            finishLoad(imageUrl, imageView, listener, bitmap, false);
            return true;
        }
        return false;
    }

    /**
     * Storage-only load sized to the view, with no tag, listener or default image; decoding runs
     * on the calling thread, and a miss sets a null bitmap, which clears the view.
     */
    public static void loadFromSdcard(final ImageView imageView, final String imageUrl) {
        if (imageView.getWidth() == 0) {
            imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    if (imageView.getWidth() > 0) {
                        imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                        imageView.setImageBitmap(loadFromSdcard(imageUrl, imageView.getWidth(), imageView.getHeight()));
                    }
                    return true;
                }
            });
        } else {
            imageView.setImageBitmap(loadFromSdcard(imageUrl, imageView.getWidth(), imageView.getHeight()));
        }
    }

    /**
     * Sizes of 0 are passed to the storage lookup unchanged.
     */
    public static Bitmap loadFromSdcard(String imageUrl) {
        return loadFromSdcard(imageUrl, 0, 0);
    }

    public static Bitmap loadFromSdcard(String imageUrl, int width, int height) {
        return CacheImageManager.getImageFromExternalStorage(imageUrl, width, height);
    }

    /**
     * Unlike the view-only overload above, a miss leaves the current image in place.
     */
    public static void loadFromSdcard(ImageView imageView, String url, int width, int height) {
        Bitmap bitmap = loadFromSdcard(url, width, height);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Used by the background path; a hit fades in because it did not come from memory.
     */
    public static boolean loadFromSdcard(String imageUrl, int width, int height, ImageView imageView,
            AsyncImageListener listener) {
        Bitmap bitmap = CacheImageManager.getImageFromExternalStorage(imageUrl, width, height);
        if (bitmap != null) {
            finishLoad(imageUrl, imageView, listener, bitmap, true);
            return true;
        }
        return false;
    }

    /**
     * Last step of the fallback chain, called from worker threads; a non-null bitmap is shown with
     * the fade.
     */
    public static boolean loadImage(String imageUrl, int width, int height, ImageView imageView,
            AsyncImageListener listener) {
        Bitmap bitmap = ImageLoaderManager.getImage(imageUrl, width, height);
        if (bitmap != null) {
            finishLoad(imageUrl, imageView, listener, bitmap, true);
            return true;
        }
        return false;
    }

    /**
     * Synchronous memory-then-storage lookup with no view or listener; returns null when both miss
     * and does not call the loader.
     */
    public static Bitmap loadImageFromCacheOrSdcard(String imageUrl, int width, int height) {
        Bitmap bitmap = CacheImageManager.getImageFromCache(imageUrl, width, height);
        if (bitmap == null) {
            bitmap = CacheImageManager.getImageFromExternalStorage(imageUrl, width, height);
        }
        return bitmap;
    }

    /***
     * 这个方法 只能加载图片，无法现实图片，如果需要显示图片
     * 
     * @see AsyncImageManager#downloadAsync(ImageView, String, AsyncImageListener)
     * @param imageUrl
     * @param listener
     */
    public static void downLoadAsync(String imageUrl, AsyncImageListener listener) {
        downLoadAsync(imageUrl, 0, 0, listener);
    }

    /**
     * Load-only variant: the same memory, storage and loader chain runs entirely on the worker,
     * and onLoadFinish is called on that worker thread with a null view and, on a miss, a null
     * bitmap.
     */
    public static void downLoadAsync(final String imageUrl, final int width, final int height,
            final AsyncImageListener listener) {
        ThreadPoolManager.imageExecute(new ImageLoadRunnable() {

            @Override
            public void run() {
                Bitmap bitmap = CacheImageManager.getImageFromCache(imageUrl, width, height);
                if (bitmap == null) {
                    bitmap = CacheImageManager.getImageFromExternalStorage(imageUrl, width, height);
                    if (bitmap == null) {
                        bitmap = ImageLoaderManager.getImage(imageUrl, width, height);
                    }
                }
                if (listener != null) {
                    listener.onLoadFinish(null, bitmap);
                }
            }

            @Override
            public void onLoadTimeOut() {
                if (listener != null) {
                    listener.onLoadFinish(null, null);
                }
            }
        });
    }

    /**
     * 在主线程上完成加载，bitmap可以为null
     */
    public static void finishLoad(final String imageUrl, final ImageView imageView,
            final AsyncImageListener listener, final Bitmap bitmap, final boolean needAnimation) {
        // On the main thread the result is applied inline, which is the case for memory-cache hits
        // from prepare; worker results are posted, since view changes belong on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            doFinishLoad(imageUrl, imageView, listener, bitmap, needAnimation);
        } else {
            // 在子线程时切回主线程执行
            MainHandlerUtil.post(new Runnable() {
                @Override
                public void run() {
                    doFinishLoad(imageUrl, imageView, listener, bitmap, needAnimation);
                }
            });
        }
    }

    public static void doFinishLoad(final String imageUrl, final ImageView imageView, final AsyncImageListener listener,
            final Bitmap bitmap, final boolean needAnimation) {
        // Stale-result guard: if the view was rebound, say its tag is now URL B while this result
        // is for URL A, the result is dropped without calling the listener.
        Object tag = imageView.getTag(R.id.image_download_tag_id);
        if (tag == null || !tag.equals(imageUrl)) {
            return;
        }

        // The listener claims the result by returning true, and then nothing is set on the view; a
        // null bitmap never clears the view here, so the default image stays.
        if (listener == null || !listener.onLoadFinish(imageView, bitmap)) {
            if (bitmap != null) {
                setBitmapAndAnimate(imageUrl, imageView, bitmap, needAnimation);
            }
        }
    }

    public static void setBitmapAndAnimate(final String imageUrl, final ImageView imageView, final Bitmap bitmap,
            boolean needAnimation) {
        if (!isAnimationEnable || !needAnimation) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        ViewPropertyAnimator animate = imageView.animate();
        // Cancelling a running fade keeps two animations from fighting over alpha when results
        // arrive in quick succession.
        animate.cancel();
        // If something is already shown, fade it out over 200 ms, swap the bitmap at the end and
        // fade back in over 200 ms; otherwise set it at once at alpha 0 and fade in over 400 ms.
        if (imageView.getDrawable() != null || imageView.getBackground() != null) {
            animate.alpha(0);
            animate.setDuration(200);
            animate.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The tag is checked again because the view may have been rebound during the
                    // fade-out; the fade-in runs either way so the view returns to full opacity.
                    Object tag = imageView.getTag(R.id.image_download_tag_id);
                    if (tag != null && tag.equals(imageUrl)) {
                        imageView.setImageBitmap(bitmap);
                    }
                    ViewPropertyAnimator animate = imageView.animate();
                    animate.alpha(1);
                    animate.setDuration(200);
                    // Clearing the listener keeps the end of this fade-in from entering
                    // onAnimationEnd again.
                    animate.setListener(null);
                    animate.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        } else {
            imageView.setImageBitmap(bitmap);
            imageView.setAlpha(0);
            animate.alpha(1);
            animate.setListener(null);
            animate.setDuration(400);
        }
        animate.start();
    }

    /**
     * Runnable with a timeout hook, so each caller reports a timed-out load in its own way.
     */
    public interface ImageLoadRunnable extends Runnable {
        void onLoadTimeOut();
    }
}
