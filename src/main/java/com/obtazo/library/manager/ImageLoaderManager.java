/*
 * Loads images for display by width and height, either from a downloaded file or straight from the
 * network. getImage chooses the path from AbsApplication.hasSdCard, and getNetImage downsamples in
 * memory and stores the result through CacheImageManager. The rest captures a view or the whole
 * activity window as a bitmap and writes it as a JPEG to a fixed file in the app cache path.
 */
package com.obtazo.library.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 图片加载类，基于CacheImageManager增加了网络获取图片功能
 */
public final class ImageLoaderManager {

    /**
     * 从缓存和网络获取图片，并指定了大小
     *
     * @param imageUrl 图片地址
     * @param width    显示区域的宽度
     * @param height   显示区域的高度
     * @return 显示在页面上的图片Bitmap
     */
    public static Bitmap getImage(String imageUrl, int width, int height) {
        Bitmap bitmap;
        if (!AbsApplication.hasSdCard())
            bitmap = getNetImage(imageUrl, width, height);
        else {
            // Decoding is left to CacheImageManager with the requested size, and a failed download
            // gives null.
            File file = FileDownLoadManager.download(imageUrl);
            //如果文件不存在，返回null
            bitmap = (file != null ? CacheImageManager.getImageFromExternalStorage(file.getPath(), width, height) : null);
        }
        return bitmap;
    }

    /**
     * 从网络中根据地址获取图片
     *
     * @param imageUrl 图片地址
     * @param width    宽
     * @param height   高
     * @return
     */
    public static Bitmap getNetImage(String imageUrl, int width, int height) {
        Log.i("nero", "getNetImage: " + imageUrl + " : " + width + " : " + height);
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            HttpGet httpRequest = new HttpGet(imageUrl);
            // A new default client is used here, not HttpManger's shared one, so its timeouts and
            // proxy setting do not apply.
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse httpResponse = httpclient.execute(httpRequest);
            HttpEntity entity = httpResponse.getEntity();
            // Buffering the whole body makes getContentLength a real size, which sizes the byte
            // array below.
            BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
            inputStream = bufHttpEntity.getContent();
            int fileSize = (int) bufHttpEntity.getContentLength();
            String filePath = FileUtil.urlToFilename(imageUrl);
            //当sd卡不存在或者内存不足不能保存到外部存储的时候，只返回bitmap
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                if (fileSize > 0 && (height != 0 || width != 0)) {
                    //将网络图片获取为byte[],便于获取resize后的缓存
                    byte[] imageBytes = new byte[fileSize];
                    byte[] buffer = new byte[512];
                    int len = 0;
                    int srcPos = 0;
                    while ((len = inputStream.read(buffer)) > 0) {
                        System.arraycopy(buffer, 0, imageBytes, srcPos, len);
                        srcPos += len;
                    }
                    //指定了高或宽，文件编码后返回的Bitmap进行压缩，不缓存原始图片
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(imageBytes, 0, fileSize, options);
                    options.inJustDecodeBounds = false;
                    // The ratio of the image's size to the target is truncated: a 1200-wide image
                    // with width 500 gives 2.4 → 2, so it decodes at half size. A 300-wide image
                    // gives 0 and is decoded at full size. With width 0, height is used instead.
                    int sampleSize = (width != 0 ? (int) (options.outWidth * 1.0f / width) : (int) (options.outHeight * 1.0f / height));
                    if (sampleSize == 0)
                        bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, fileSize);
                    else {
                        if (sampleSize < 1)
                            sampleSize = 1;
                        options.inSampleSize = sampleSize;
                        // 重新读入图片，读取缩放后的bitmap，注意这次要把options.inJustDecodeBounds 设为 false
                        bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, fileSize, options);
                    }
                } else {
                    //没有指定高和宽，直接返回Bitmap
                    bitmap = BitmapFactory.decodeStream(inputStream);
                }
                // The bitmap is stored under a file name derived from the URL together with the
                // requested size, so different sizes of one URL can be cached separately.
                CacheImageManager.updateDrawableCache(filePath, width, height, bitmap);
            } else {
                bitmap = null;
            }
        } catch (Exception e) {
            // Network, decode and out-of-memory failures all end in a null bitmap, and the stream
            // is still closed.
            bitmap = null;
        } catch (OutOfMemoryError oomError) {//内存溢出
            bitmap = null;
            oomError.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * 将view绘制的界面保存为图片
     *
     * @param view
     */
    public static String saveViewDrawCache(final View view) {
        // The path comes back at once; the file is written only on the view's next pre-draw, so it
        // may not exist yet. Both overloads use the same upload.jpg file, so each capture
        // overwrites the last one.
        final String path = AbsApplication.getInstance().getCachePath() + "/upload.jpg";
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so that it saves only once; returning false cancels
                // that draw pass.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                view.setDrawingCacheEnabled(true);
                Bitmap bitmap = view.getDrawingCache();
                saveBitmapToFile(path, bitmap);
                view.setDrawingCacheEnabled(false);
                return false;
            }
        });
        return path;
    }

    /**
     * 将当前屏幕显示的界面保存为图片
     *
     * @param activity
     */
    public static String saveViewDrawCache(final Activity activity) {
        final String path = AbsApplication.getInstance().getCachePath() + "/upload.jpg";
        // The capture runs on the calling thread, and only the file write moves to a
        // background-priority thread, so the returned path may not be written yet.
        final Bitmap bitmap = takeScreenShot(activity);
        ThreadPoolManager.cacheExecute(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                saveBitmapToFile(path, bitmap);
            }
        });
        return path;
    }

    /**
     * 将界面截取，保存到bitmap对象
     *
     * @param activity
     * @return
     */
    public static Bitmap takeScreenShot(Activity activity) {
        //View是你需要截图的View
        View view = activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap drawingCache = view.getDrawingCache();
        //获取状态栏高度
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The top of the visible frame is the status bar height. For example, with top 72 on a
        // 1080×1920 screen, the crop is 1080×1848 starting at y = 72.
        int statusBarHeight = frame.top;
        int width = DipUtil.getScreenWidth();
        int height = DipUtil.getScreenHeight();
        //去掉状态栏
        Bitmap screenShot = Bitmap.createBitmap(drawingCache, 0, statusBarHeight, width, height - statusBarHeight);
        // The crop is taken before the drawing cache is disabled.
        view.setDrawingCacheEnabled(false);
        return screenShot;
    }

    /**
     * bitmap保存到文件
     *
     * @param fileName
     * @param bitmap
     */
    public static void saveBitmapToFile(String fileName, Bitmap bitmap) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileName);
            // Writes a JPEG at quality 100, replacing any existing file at that path; failing to
            // open the file is only logged.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

}
