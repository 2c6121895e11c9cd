/*
 * Checks AbsAdapter's image loading against its scroll lock: a ListView of 40×40 ImageViews loads
 * PNGs from a local TestHttpServer. Loader threads are counted from the stacks of all live
 * threads, so the test can wait until the three loads of a new list are parked by the lock before
 * any request, then see that unlocking rows 0 and 1 fetches only those two.
 */
package com.obtazo.library.abs;

import static com.obtazo.library.TestHttpServer.waitFor;
import static com.obtazo.library.TestPng.png;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.obtazo.library.TestApplication;
import com.obtazo.library.TestHttpServer;
import com.obtazo.library.manager.AsyncListImageManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AbsAdapterImageTest
{
	private TestHttpServer server;
	private ListView list;

	@Before
	public void setUp() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new TestHttpServer();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new ListView(activity);
		// A 100×400 list fits all three 40 px rows, so each item gets a view.
		activity.setContentView(list, new FrameLayout.LayoutParams(100, 400));
	}

	@After
	public void tearDown()
	{
		server.close();
	}

	private List<String> urls(int from)
	{
		List<String> urls = new ArrayList<>();
		// from 0 registers /0.png to /2.png, each an 80×80 red PNG, and returns their URLs.
		for (int i = from; i < from + 3; i++)
		{
			server.on("/" + i + ".png", 200, png(80, Color.RED));
			urls.add(server.url("/" + i + ".png"));
		}
		return urls;
	}

	private boolean shown(int row)
	{
		return ((ImageView) list.getChildAt(row)).getDrawable() != null;
	}

	/** Pool threads inside an AsyncListImageManager task, only those parked by lock if parked. */
	private static int loaders(boolean parked)
	{
		int n = 0;
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
		{
			// Matching the joined stack text also counts frames of nested classes, whose names
			// begin with the manager's name.
			if ((!parked || e.getKey().getState() == Thread.State.WAITING)
					&& Arrays.toString(e.getValue()).contains(AsyncListImageManager.class.getName()))
			{
				n++;
			}
		}
		return n;
	}

	@Test
	public void rowsLoadHeldWhileLockedThenOnlyUnlockedRows() throws Exception
	{
		AbsAdapter<String> adapter = new AbsAdapter<String>(urls(0))
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				ImageView view = new ImageView(parent.getContext());
				view.setLayoutParams(new AbsListView.LayoutParams(40, 40));
				loadImage(view, position, getItem(position), 40, 40, false);
				return view;
			}
		};
		list.setAdapter(adapter);
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> shown(0) && shown(1) && shown(2));
		adapter.lockLoadingImageThreadWhenScrolling();
		// With the lock on, the new rows' tasks stop before reaching the server, so the count
		// stays at the first round's 3.
		adapter.setList(urls(3));
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> loaders(true) == 3);
		assertEquals(3, server.requests.size());
		adapter.unlockloadingImageThread(0, 1);
		// No loader thread left also means row 2's task ended without a request: 3 plus 2 unlocked
		// gives 5.
		waitFor(() -> loaders(false) == 0 && shown(0) && shown(1));
		assertFalse(shown(2));
		assertEquals(5, server.requests.size());
	}
}
