/*
 * Robolectric tests for the pull-to-refresh widgets. Each pass shows one widget, pulls it down
 * with a drag and settle, and checks the listener calls, how many px of the refresh header are on
 * screen, and the progress view's visibility. family(false) gives four list widgets and the
 * recycler widget; family(true) adds four that wrap a content view or use a grid. calls records
 * which widget each refresh came from, so a test can check the refresh belonged to the widget just
 * pulled.
 */
package com.obtazo.library.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obtazo.library.R;
import com.obtazo.library.TestApplication;
import com.obtazo.library.interfaces.Refreshable;
import com.obtazo.library.listener.OnRefreshListener;
import com.obtazo.library.widget.recycler.RefreshRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.obtazo.library.widget.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class RefreshTest
{
	private final List<Refreshable> calls = new ArrayList<>();

	private final OnRefreshListener listener = new OnRefreshListener()
	{
		@Override
		public void onHeaderRefresh(Refreshable view)
		{
			calls.add(view);
		}
	};

	/** Every pull-to-refresh widget, with content, before it is shown. */
	private static List<Refreshable> family(boolean all)
	{
		Activity a = activity();
		List<Refreshable> list = new ArrayList<>();
		ReFreshOverScrollListView l1 = new ReFreshOverScrollListView(a, attrs());
		ReFreshListView l2 = new ReFreshListView(a, attrs());
		l1.setAdapter(rows(30));
		l2.setAdapter(rows(30));
		ReFreshOverScrollExpandableListView e1 = new ReFreshOverScrollExpandableListView(a, attrs());
		ReFreshExpandableListView e2 = new ReFreshExpandableListView(a, attrs());
		e1.setAdapter(groups(3, 10));
		e2.setAdapter(groups(3, 10));
		RefreshRecyclerView r = new RefreshRecyclerView(a, attrs());
		r.getRecyclerView().setAdapter(recyclerRows(30));
		list.add(l1);
		list.add(l2);
		list.add(e1);
		list.add(e2);
		list.add(r);
		if (all)
		{
			// One ReFreshOverScrollView wraps a ListView and the other a ScrollView with a 2000 px
			// child, covering both kinds of content.
			ReFreshOverScrollView v1 = new ReFreshOverScrollView(a, attrs());
			ListView content = new ListView(a);
			content.setAdapter(rows(30));
			v1.setContentView(content);
			ReFreshOverScrollView v2 = new ReFreshOverScrollView(a, attrs());
			ScrollView scroll = new ScrollView(a);
			TextView tall = new TextView(a);
			tall.setHeight(2000);
			scroll.addView(tall);
			v2.setContentView(scroll);
			ReFreshGridView g = new ReFreshGridView(a, attrs());
			g.setAdapter(rows(30));
			LoadMoreRefreshOverScrollView m = new LoadMoreRefreshOverScrollView(a, attrs());
			content = new ListView(a);
			content.setAdapter(rows(30));
			m.setContentView(content);
			// The order matters: subList(5, 9) in refreshCompleteAfterDetachEndsTheRefresh selects
			// exactly these four.
			list.add(v1);
			list.add(v2);
			list.add(g);
			list.add(m);
		}
		return list;
	}

	/** How many px of the refresh header are on screen. */
	private static int headerShown(Refreshable w)
	{
		Rect r = new Rect();
		// getGlobalVisibleRect returns false when no part of the header is visible, which gives 0
		// here.
		return ((View) w).findViewById(R.id.pull_to_refresh_header_parent).getGlobalVisibleRect(r) ? r.height() : 0;
	}

	private static int progress(Refreshable w)
	{
		return ((View) w).findViewById(R.id.pull_to_refresh_progress).getVisibility();
	}

	private static void pull(Refreshable w, int dy)
	{
		// Settling after the drag lets any spring-back or header movement finish before the
		// checks.
		drag((View) w, dy);
		settle((View) w);
	}

	@Test
	public void pullPastTheHeaderRefreshesOnceAndCompleteHidesIt()
	{
		for (Refreshable w : family(true))
		{
			String name = w.getClass().getSimpleName();
			show((View) w);
			w.setOnRefreshListener(listener);
			// A 300 px pull must refresh once, for this widget. The header then stays at 48 px
			// with the progress visible.
			pull(w, 300);
			assertEquals(name, 1, calls.size());
			assertSame(name, w, calls.remove(0));
			assertEquals(name, 48, headerShown(w));
			assertEquals(name, View.VISIBLE, progress(w));

			// refreshComplete returns true and lets the header settle back to 0 with the progress
			// INVISIBLE.
			assertTrue(name, w.refreshComplete());
			settle((View) w);
			assertEquals(name, 0, headerShown(w));
			assertEquals(name, View.INVISIBLE, progress(w));
		}
	}

	@Test
	public void refreshCompleteAfterDetachEndsTheRefresh()
	{
		for (Refreshable w : family(true).subList(5, 9))
		{
			View v = show((View) w);
			w.setOnRefreshListener(listener);
			pull(w, 300);
			((ViewGroup) v.getParent()).removeView(v);
			assertTrue(w.refreshComplete());
			assertEquals(View.INVISIBLE, progress(w));
		}
	}

	@Test
	public void refreshFromCodeCallsTheListener() throws Exception
	{
		for (Refreshable w : family(false))
		{
			show((View) w);
			w.setOnRefreshListener(listener);
			// refresh() is not on Refreshable, so it is called by reflection; getMethod finds only
			// public methods.
			w.getClass().getMethod("refresh").invoke(w);
			assertEquals(w.getClass().getSimpleName(), 1, calls.size());
			// RefreshRecyclerView.refresh() documents that it skips the refreshing state.
			assertEquals(!(w instanceof RefreshRecyclerView), w.refreshComplete());
			calls.clear();
		}
	}

	@Test
	public void notRefreshableIgnoresPulls()
	{
		for (Refreshable w : family(true))
		{
			show((View) w);
			w.setOnRefreshListener(listener);
			// With refreshing off, even a full 300 px pull gives no call.
			w.setRefreshable(false);
			pull(w, 300);
			assertEquals(w.getClass().getSimpleName(), 0, calls.size());
		}
	}

	@Test
	public void setRefreshIconChangesTheArrow()
	{
		for (Refreshable w : family(true))
		{
			show((View) w);
			w.setRefreshIcon(R.drawable.prompt_bg);
			ImageView arrow = (ImageView) ((View) w).findViewById(R.id.pull_to_refresh_image);
			// The Robolectric shadow tells which resource the arrow's drawable was created from.
			assertEquals(w.getClass().getSimpleName(), R.drawable.prompt_bg, shadowOf(arrow.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void onlyAReleasePastTheHeaderWithAListenerStartsOneRefresh()
	{
		for (Refreshable w : family(true))
		{
			String name = w.getClass().getSimpleName();
			View v = show((View) w);
			// With no refresh running, refreshComplete returns false. A full pull with no listener
			// starts nothing, and the header hides again.
			assertFalse(name, w.refreshComplete());
			pull(w, 300);
			assertEquals(name, 0, headerShown(w));
			w.setOnRefreshListener(listener);
			// A 120 px pull, and a press that goes 300 down and then 200 back before lifting, must
			// both end without a refresh.
			pull(w, 120);
			press(v, W / 2f, H / 2f);
			move(v, 0, 300);
			move(v, 0, -200);
			lift(v);
			settle(v);
			assertEquals(name, 0, calls.size());
			assertEquals(name, 0, headerShown(w));

			// Two full pulls in a row still give one call. refreshComplete then returns true once,
			// and false the second time because nothing is left to end.
			pull(w, 300);
			pull(w, 300);
			assertEquals(name, 1, calls.size());
			assertEquals(name, 48, headerShown(w));
			assertTrue(name, w.refreshComplete());
			assertFalse(name, w.refreshComplete());
			calls.clear();
		}
	}
}
