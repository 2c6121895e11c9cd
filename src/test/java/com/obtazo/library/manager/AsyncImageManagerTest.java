/*
 * Exercises AsyncImageManager's loading paths, with a local server that serves a 400-pixel red PNG
 * at /a.png. Views are 100 by 100 and attached to an activity. The listener records begin and the
 * width of the bitmap handed to onLoadFinish. Tests cover a download followed by a memory hit, and
 * a missing image with a fallback drawable. They also cover a disk copy for an https URL, a load
 * with no view, and a load from a file path.
 */
package com.obtazo.library.manager;

import static com.obtazo.library.TestHttpServer.waitFor;
import static com.obtazo.library.TestPng.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obtazo.library.R;
import com.obtazo.library.TestApplication;
import com.obtazo.library.TestHttpServer;
import com.obtazo.library.listener.AsyncImageListener;
import com.obtazo.library.util.FileUtil;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AsyncImageManagerTest
{
	private final List<String> events = new CopyOnWriteArrayList<>();
	private TestHttpServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new TestHttpServer();
		server.on("/a.png", 200, png(400, Color.RED));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown()
	{
		server.close();
	}

	private ImageView view()
	{
		ImageView view = new ImageView(activity);
		activity.addContentView(view, new FrameLayout.LayoutParams(100, 100));
		// Idling runs layout, so the view has its 100 by 100 size before any load.
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	private AsyncImageListener listener(final boolean showsItself)
	{
		return new AsyncImageListener()
		{
			public void onLoadBegin() { events.add("begin"); }

			public boolean onLoadFinish(ImageView view, Bitmap bitmap)
			{
				events.add("finish " + (bitmap == null ? null : bitmap.getWidth()));
				// The returned value tells the manager whether the listener showed the bitmap
				// itself; with true the second view in the first test stays empty.
				return showsItself;
			}
		};
	}

	private static int width(ImageView view)
	{
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void downloadAsyncShowsScaledImageThenServesItFromMemory() throws Exception
	{
		ImageView view = view(), second = view();
		AsyncImageManager.downloadAsync(view, server.url("/a.png"), listener(false));
		waitFor(() -> view.getDrawable() != null);
		// The 400-pixel image arrives scaled to the view's 100-pixel width.
		assertEquals(100, width(view));
		// The second call completes at once from memory: both finish events are already logged and
		// only one request reached the server.
		AsyncImageManager.downloadAsync(second, server.url("/a.png"), listener(true));
		assertNull(second.getDrawable());
		assertEquals("[begin, finish 100, begin, finish 100]", events.toString());
		assertEquals(1, server.requests.size());
	}

	@Test
	public void missingImageLeavesDefaultAndFinishesWithNull() throws Exception
	{
		ImageView view = view();
		AsyncImageManager.downloadAsync(view, server.url("/none.png"), R.drawable.ic_launcher, listener(false));
		// The fallback resource is set at once, before the load resolves.
		Drawable fallback = view.getDrawable();
		waitFor(() -> events.size() == 2);
		assertNotNull(fallback);
		// The path has no registered reply, so the fallback stays and onLoadFinish gets null.
		assertSame(fallback, view.getDrawable());
		assertEquals("[begin, finish null]", events.toString());
	}

	@Test
	public void httpsImageOnDiskLoadsWithoutNetworkThenFromMemory() throws Exception
	{
		// Only the scheme changes, so the image must come from the file written at
		// urlToFilename(url), not the network.
		String url = server.url("/b.png").replace("http:", "https:");
		write(FileUtil.urlToFilename(url), png(400, Color.BLUE));
		ImageView view = view(), second = view();
		AsyncImageManager.downloadAsync(view, url, 100, 100);
		waitFor(() -> view.getDrawable() != null);
		AsyncImageManager.downloadAsync(second, url, 100, 100);
		// The second view gets its image synchronously from memory, 100 wide.
		assertEquals(100, width(second));
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void loadsWithoutViewAndFromStorage() throws Exception
	{
		// With no view and 50 by 50 bounds, only finish is logged, with a 50-pixel bitmap.
		AsyncImageManager.downLoadAsync(server.url("/a.png"), 50, 50, listener(false));
		waitFor(() -> events.size() == 1);
		assertEquals("[finish 50]", events.toString());
		String path = write(activity.getCacheDir() + "/c.png", png(200, Color.GREEN));
		ImageView view = view();
		// The 200-pixel file shows 100 wide in the 100 by 100 view.
		AsyncImageManager.loadFromSdcard(view, path);
		assertEquals(100, width(view));
		// The same path also loads through loadImageFromCacheOrSdcard, still green.
		assertEquals(Color.GREEN, AsyncImageManager.loadImageFromCacheOrSdcard(path, 100, 100).getPixel(0, 0));
	}
}
