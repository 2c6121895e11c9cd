/*
 * Checks how CacheImageManager decodes files from disk and how its memory cache behaves. Each test
 * writes TestPng images at the path FileUtil.urlToFilename gives for a URL. Native graphics mode
 * makes Robolectric decode real pixels, so the sampled widths can be asserted.
 */
package com.obtazo.library.manager;

import static com.obtazo.library.TestPng.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obtazo.library.TestApplication;
import com.obtazo.library.util.FileUtil;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CacheImageManagerTest
{
	@Test
	public void getImageDecodesSampledFileIntoCacheThatDeleteCacheEmpties() throws Exception
	{
		String url = "http://cache.example/a.png";
		write(FileUtil.urlToFilename(url), png(400, Color.RED));
		Bitmap bitmap = CacheImageManager.getImage(url, 200, 200);
		// A 400-pixel PNG requested at 200x200 comes back 200 pixels wide.
		assertEquals(200, bitmap.getWidth());
		// The same object comes back, so this second call is served from the memory cache keyed by
		// URL and size.
		assertSame(bitmap, CacheImageManager.getImageFromCache(url, 200, 200));
		CacheImageManager.deleteCache(url);
		assertNull(CacheImageManager.getImageFromCache(url, 200, 200));
	}

	@Test
	public void unreadableScaledCopyFallsBackToTheOriginal() throws Exception
	{
		// Over 1 MB, so a scaled copy path_200_200 is kept on disk; this one was cut off.
		String path = write(FileUtil.urlToFilename("http://cache.example/big.png"),
				Arrays.copyOf(png(400, Color.RED), 1100000));
		// This one-byte scaled copy cannot be decoded, so the manager is expected to decode the
		// original instead and leave that original in place.
		write(path + "_200_200", new byte[] { 1 });
		assertEquals(200, CacheImageManager.getImage(path, 200, 200).getWidth());
		assertTrue(new File(path).exists());
	}

	@Test
	public void fullSizeDecodeEmptiesTheMemoryCacheFirst() throws Exception
	{
		String url = "http://cache.example/a.png", full = "http://cache.example/b.png";
		write(FileUtil.urlToFilename(url), png(400, Color.RED));
		write(FileUtil.urlToFilename(full), png(40, Color.BLUE));
		CacheImageManager.getImage(url, 200, 200);
		// Size 0,0 asks for full size, so the 40-pixel image keeps its width, and the earlier
		// 200x200 entry is gone afterwards.
		assertEquals(40, CacheImageManager.getImage(full, 0, 0).getWidth());
		assertNull(CacheImageManager.getImageFromCache(url, 200, 200));
	}
}
