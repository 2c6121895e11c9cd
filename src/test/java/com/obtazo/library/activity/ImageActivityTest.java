/*
 * Drives ImageActivity through a subclass that records decoded QR text. The activity takes an
 * image URL from an intent extra and shows it in a TouchImageView. One test serves a generated QR
 * code over HTTP and waits for it to show. It then long-presses to open the menu, saves the image
 * to the album, which makes one content-resolver insert, and scans the code. The other test writes
 * the image at the path FileUtil.urlToFilename gives for the URL and expects it to show with no
 * request.
 */
package com.obtazo.library.activity;

import static com.obtazo.library.TestHttpServer.waitFor;
import static com.obtazo.library.TestPng.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtazo.library.TestApplication;
import com.obtazo.library.TestHttpServer;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.QRCodeUtil;
import com.obtazo.library.widget.TouchImageView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageActivityTest
{
	/** A caller's viewer, told the scanned text. */
	public static class Viewer extends ImageActivity
	{
		/**
		 * volatile because the scan result may be written from another thread while waitFor polls
		 * it.
		 */
		volatile String qr;

		@Override
		protected void onGetQRCode(String result)
		{
			qr = result;
		}
	}

	private static final String TEXT = "国学 42";
	private TestHttpServer server;
	private String url;

	@Before
	public void setUp() throws Exception
	{
		// Marks external storage as mounted so storage-backed image paths are available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new TestHttpServer();
		url = server.url("/qr.png");
	}

	@After
	public void tearDown()
	{
		server.close();
	}

	private Viewer open()
	{
		// The URL goes in under KEY_IMAGE_BIG; setup() returns the activity resumed.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Viewer.class).putExtra(ImageActivity.KEY_IMAGE_BIG, url);
		return Robolectric.buildActivity(Viewer.class, intent).setup().get();
	}

	private static TouchImageView big(Viewer viewer)
	{
		// The viewer's content holds its TouchImageView as child 0.
		return (TouchImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void menu(Viewer viewer, String item)
	{
		// A down event with no up, followed by one second of looper time, acts as a long press
		// that opens the menu dialog.
		long now = SystemClock.uptimeMillis();
		viewer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Menu rows sit in the first child of the dialog's content; every TextView whose text
		// equals item is clicked.
		ViewGroup rows = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < rows.getChildCount(); i++)
		{
			if (rows.getChildAt(i) instanceof TextView && item.contentEquals(((TextView) rows.getChildAt(i)).getText()))
			{
				rows.getChildAt(i).performClick();
			}
		}
	}

	@Test
	public void showsNetworkImageWhoseLongPressMenuSavesToAlbumAndScansCode() throws Exception
	{
		Bitmap code = QRCodeUtil.createImage(TEXT, 300, 300);
		server.on("/qr.png", 200, png(code));
		// The activity must be declared in the manifest so callers can start it.
		assertNotNull(new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
				.resolveActivityInfo(RuntimeEnvironment.getApplication().getPackageManager(), 0));
		Viewer viewer = open();
		waitFor(() -> big(viewer).getDrawable() != null);
		// The shown bitmap keeps the 300-pixel width of the generated code.
		assertEquals(code.getWidth(), ((BitmapDrawable) big(viewer).getDrawable()).getBitmap().getWidth());
		menu(viewer, "保存到相册");
		waitFor(() -> shadowOf(viewer.getContentResolver()).getInsertStatements().size() == 1);
		menu(viewer, "识别二维码");
		waitFor(() -> viewer.qr != null);
		assertEquals(TEXT, viewer.qr);
	}

	@Test
	public void showsStoredImageWithoutNetwork() throws Exception
	{
		write(FileUtil.urlToFilename(url), png(200, Color.BLUE));
		Viewer viewer = open();
		// Blue at pixel 0,0 shows the stored file supplied the image, and no server request was
		// made.
		assertEquals(Color.BLUE, ((BitmapDrawable) big(viewer).getDrawable()).getBitmap().getPixel(0, 0));
		assertTrue(server.requests.isEmpty());
	}
}
