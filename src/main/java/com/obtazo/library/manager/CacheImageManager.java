/*
 * Loads bitmaps from local files, with a memory cache keyed by size in front and, for large files,
 * a scaled JPEG copy on disk beside them. getImage tries the LRU cache first and then falls back
 * to getImageFromExternalStorage, which retries the decode with a growing sample size and deletes
 * the file if all attempts fail. Each sized decode is rotated upright and stored under a key built
 * by getUrl from path, width and height, so one file has one entry per requested size. getImage,
 * both readers and deleteCache first map http, https and ftp URLs to their local file name.
 */
package com.obtazo.library.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v4.util.LruCache;

import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 采用LRU算法进行图片缓存
 * 该类中有个坑，该类所有方法尽量不要在ui线程中使用，如果使用的话可能造成卡顿的情况
 * 图片缓存大小为当前虚拟机最大内存的八分之一
 */
public final class CacheImageManager {

    /**
     * 图片缓存
     */
    public static final LruCache<String, Bitmap> imageCache;

    static {
        // Capacity is one eighth of the VM's maximum heap, in bytes; for example, a 256 MB heap
        // gives a 32 MB cache.
        final int maxMemory = (int) Runtime.getRuntime().maxMemory();
        imageCache = new LruCache<String, Bitmap>(maxMemory >> 3) {
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {

            }

            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Bytes per row times rows gives the pixel memory, in the same unit as the
                // capacity; a 1000x500 ARGB_8888 bitmap counts as 4000 * 500 = 2,000,000.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    /**
     * 获取图片
     * 先从缓存中获取，然后从sdcard中获取
     */
    public static Bitmap getImage(String imageUrl, int width, int height) {
        // http, https and ftp URLs are mapped to their local file name, so lookups and file reads use
        // the same path.
        if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://") || imageUrl.startsWith("ftp://")) {
            imageUrl = FileUtil.urlToFilename(imageUrl);
        }
        // The cache is read only for a nonzero width or height, so screen-sized requests (both
        // zero) always decode the file.
        Bitmap bitmap = getImageFromCache(imageUrl, width, height);
        if (bitmap == null) {
            bitmap = getImageFromExternalStorage(imageUrl, width, height);
        }
        return bitmap;
    }

    /**
     * 从图片缓存中获取图片
     */
    public static Bitmap getImageFromCache(String imageUrl, int width, int height) {
        // Entries are only stored for a nonzero size, so with both zero there is nothing to find.
        if (width != 0 || height != 0) {
            if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://") || imageUrl.startsWith("ftp://")) {
                imageUrl = FileUtil.urlToFilename(imageUrl);
            }
            Bitmap drawable = imageCache.get(getUrl(imageUrl, width, height));
            if (drawable != null) {
                return drawable;
            }
        }
        return null;
    }

    /**
     * 从sd卡中获取图片缩略图，多次失败后删除该文件
     */
    public static Bitmap getImageFromExternalStorage(String fileUrl, int width, int height) {
        Bitmap bitmap = null;
        if (fileUrl.startsWith("http://") || fileUrl.startsWith("https://") || fileUrl.startsWith("ftp://")) {
            fileUrl = FileUtil.urlToFilename(fileUrl);
        }
        File file = new File(fileUrl);
        if (file.exists()) {
            // Each pass raises the decoder's sample size by one, so a failed attempt, such as one
            // that ran out of memory, is retried at a smaller output. A missing file returns null
            // without any attempt.
            int retry = 0;
            while (retry < 10) {
                bitmap = getImageFromSdCard(file, fileUrl, width, height, retry);
                if (bitmap != null) {
                    break;
                }
                retry++;
            }
            if (bitmap == null) {
                FileUtil.deleteFile(file);
            }
        }
        return bitmap;
    }

    /**
     * Empties the memory cache; the disk copies written by getImageFromSdCard stay.
     */
    public static void clearMemory() {
        imageCache.evictAll();
    }

    /**
     * 从sd卡中获得图片缩略图
     * <p/>
     * fileUrl为sd卡中图片的绝对路径
     */
    private static Bitmap getImageFromSdCard(File file, String fileUrl, int targetWidth, int targetHeight, int retry) {
        Bitmap bitmap = null;
        FileOutputStream fos = null;
        FileInputStream isr = null;
        try {
            isr = new FileInputStream(fileUrl);
            File cacheFile = null;
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first pass only fills outWidth and outHeight, without allocating pixels.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(isr.getFD(), null, opt);

            // Integer division gives how many times the image exceeds the target, and with two
            // targets the smaller ratio wins, so neither side drops below its target: 4000x3000 at
            // 1000x1000 gives min(4, 3) = 3. With both targets zero, the screen size is the
            // target.
            int scale;
            if (targetWidth == 0 && targetHeight == 0) {
                int xScale = opt.outWidth / DipUtil.getScreenWidth();
                int yScale = opt.outHeight / DipUtil.getScreenHeight();
                scale = Math.min(xScale, yScale);
            } else if (targetWidth != 0 && targetHeight != 0) {
                int xScale = opt.outWidth / targetWidth;
                int yScale = opt.outHeight / targetHeight;
                scale = Math.min(xScale, yScale);
            } else if (targetWidth != 0) {
                scale = opt.outWidth / targetWidth;
            } else {
                scale = opt.outHeight / targetHeight;
            }

            if (scale > 1) {
                if (targetWidth != 0 || targetHeight != 0) {
                    // Only files over 1 MB that shrink for an explicit size get a disk copy at
                    // path_width_height, so later calls can decode the small copy instead of the
                    // original.
                    if (file.length() > 1024 * 1024) {
                        cacheFile = new File(getUrl(fileUrl, targetWidth, targetHeight));
                        if (cacheFile.exists()) {
                            FileInputStream is = new FileInputStream(cacheFile);
                            try {
                                // The copy was written after rotation, so it is returned as is,
                                // and it is also cached under its own path.
                                bitmap = BitmapFactory.decodeFileDescriptor(is.getFD());
                                updateDrawableCache(cacheFile.getPath(), bitmap);
                                // An unreadable copy falls through to the original, which rewrites it.
                                if (bitmap != null) {
                                    return bitmap;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    is.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

            }
            // The retry count is added to the sample size: scale 3 on the third attempt (retry 2)
            // decodes with inSampleSize 5.
            if (scale + retry > 1) {
                opt.inJustDecodeBounds = false;
                opt.inSampleSize = scale + retry;
                bitmap = BitmapFactory.decodeFileDescriptor(isr.getFD(), null, opt);
            } else {
                if (targetWidth == 0 && targetHeight == 0) {
                    // A full-resolution decode for the screen may need much memory, so the whole
                    // cache is evicted first.
                    CacheImageManager.clearMemory();
                }
                bitmap = BitmapFactory.decodeFileDescriptor(isr.getFD());
            }

            if (bitmap != null) {
                // 读取照片的旋转角度并校正方向
                int degree = FileUtil.readPictureDegree(file.getPath());
                if (degree != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degree);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                            matrix, true);
                }

                if (targetWidth != 0 || targetHeight != 0) {
                    // Stored under path_width_height, the key that getImageFromCache looks up.
                    updateDrawableCache(fileUrl, targetWidth, targetHeight, bitmap);
                }
                if (cacheFile != null) {
                    // cacheFile is set only when a disk copy was wanted and none could be read, so
                    // this writes one at JPEG quality 100.
                    fos = new FileOutputStream(cacheFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                }
            }
        } catch (Throwable throwable) {
            // Catching Throwable also turns an OutOfMemoryError into null, and the caller's next
            // attempt then uses a larger sample size.
            throwable.printStackTrace();
            // 任何一步失败都返回null，由调用方重试
            bitmap = null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * 清理某个图片的缓存
     */
    public static void deleteCache(String imageUrl) {
        if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://") || imageUrl.startsWith("ftp://")) {
            imageUrl = FileUtil.urlToFilename(imageUrl);
        }
        // Entries are kept per size under getUrl, so every size of the image is removed.
        for (String key : imageCache.snapshot().keySet()) {
            // The trailing underscore keeps a.jpg from matching keys of a.jpg2. Removing entries
            // from the live cache is possible because the loop walks a snapshot.
            if (key.startsWith(imageUrl + "_")) {
                imageCache.remove(key);
            }
        }
    }

    /**
     * 更新图片缓存
     */
    private static void updateDrawableCache(String imageUrl, Bitmap drawable) {
        if (imageUrl != null && drawable != null) {
            Bitmap old = imageCache.get(imageUrl);
            // A narrower bitmap never replaces a wider one under the same key: with a 500-wide
            // bitmap cached, a 400-wide one is dropped, while an equal width replaces it.
            if (old == null || drawable.getWidth() >= old.getWidth()) {
                imageCache.put(imageUrl, drawable);
            }
        }
    }

    /**
     * 更新图片缓存
     */
    public static void updateDrawableCache(String imageUrl, int width, int height, Bitmap drawable) {
        // Unlike the readers, this does not map remote URLs to file names, so callers must pass
        // the local path.
        updateDrawableCache(getUrl(imageUrl, width, height), drawable);
    }

    private static String getUrl(String imageUrl, int width, int height) {
        StringBuilder sb = new StringBuilder(64);
        // For example, /sdcard/a.jpg at 200x0 becomes /sdcard/a.jpg_200_0, and the same string
        // serves as memory key and disk copy path.
        sb.append(imageUrl).append("_").append(width).append("_").append(height);
        return sb.toString();
    }

}
