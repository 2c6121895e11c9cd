/*
 * Checks two ImageLoaderManager paths under native graphics. The first fetches an image over HTTP
 * while external storage is absent; it runs on the common pool, then checks the returned bitmap
 * and the memory cache. The second saves a view's drawing and then an activity's screen to a file;
 * it lays the view out on the main looper first and decodes what was written.
 */
package com.obtazo.library.manager;

import static com.obtazo.library.TestHttpServer.waitFor;
import static com.obtazo.library.TestPng.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.obtazo.library.TestApplication;
import com.obtazo.library.TestHttpServer;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.FileUtil;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderManagerTest
{
	@Test
	public void getImageWithoutStorageFetchesSampledIntoMemoryOnly() throws Exception
	{
		// With storage removed, the download must stay in memory, so no file exists at
		// urlToFilename afterwards.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		TestHttpServer server = new TestHttpServer();
		server.on("/a.png", 200, png(400, Color.RED));
		String url = server.url("/a.png");
		Bitmap bitmap = ForkJoinPool.commonPool().submit(() -> ImageLoaderManager.getImage(url, 100, 100)).get(30, TimeUnit.SECONDS);
		server.close();
		// A 400-pixel image requested at 100x100 comes back 100 wide, and the cache holds that
		// same bitmap.
		assertEquals(100, bitmap.getWidth());
		assertSame(bitmap, CacheImageManager.getImageFromCache(url, 100, 100));
		assertFalse(new File(FileUtil.urlToFilename(url)).exists());
	}

	@Test
	public void saveViewDrawCacheWritesTheViewAndTheScreen() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View view = new View(activity);
		view.setBackgroundColor(Color.RED);
		activity.setContentView(view, new FrameLayout.LayoutParams(100, 50));
		// Runs layout so the view has its 100x50 size before it is captured.
		shadowOf(Looper.getMainLooper()).idle();
		File file = new File(ImageLoaderManager.saveViewDrawCache(view));
		// A new layout pass after saving must not change the file already written.
		view.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap saved = BitmapFactory.decodeFile(file.getPath());
		assertEquals(100 + "x" + 50, saved.getWidth() + "x" + saved.getHeight());
		// The centre pixel must be nearly pure red; red above 240 and green below 16 allow for
		// compression rounding.
		assertTrue(Color.red(saved.getPixel(50, 25)) > 240 && Color.green(saved.getPixel(50, 25)) < 16);
		file.delete();
		// Saving an activity returns the same path at once but writes later, hence the wait for
		// the file to decode. Its width must equal the screen width.
		assertEquals(file.getPath(), ImageLoaderManager.saveViewDrawCache(activity));
		waitFor(() -> BitmapFactory.decodeFile(file.getPath()) != null);
		assertEquals(DipUtil.getScreenWidth(), BitmapFactory.decodeFile(file.getPath()).getWidth());
	}
}
