/*
 * Robolectric tests for the load-more widgets. Each test builds the widgets with content and shows
 * them, then scrolls toward and away from the loading end and counts how often the shared listener
 * fires. The listener bumps calls and, when completeAtOnce is set, ends each load at once, so the
 * count exposes both the hasMore gate and the one-load-at-a-time gate. lists() builds the widgets
 * with a text footer and family() adds the rest, while scroll() and reachEnd() hide how
 * differently each widget scrolls. One test changes static defaults, and every test resets them
 * afterwards.
 */
package com.obtazo.library.widget;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.library.TestApplication;
import com.obtazo.library.interfaces.LoadMoreable;
import com.obtazo.library.listener.OnLoadMoreListener;
import com.obtazo.library.manager.ViewDefaultSettingManager;
import com.obtazo.library.widget.recycler.RefreshRecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.obtazo.library.widget.Host.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LoadMoreTest
{
	/**
	 * Count of onLoadMore callbacks. Tests that loop over several widgets set it back to zero at
	 * the end of each pass, so each widget is counted from zero.
	 */
	private int calls;

	/**
	 * When true, the listener calls loadMoreComplete inside the callback, so the widget never
	 * stays loading and every new arrival at the end can load again. JUnit builds a new test
	 * instance per test, so this is false except in hasMoreAndLoadingFlagsGateTheLoads.
	 */
	private boolean completeAtOnce;

	private final OnLoadMoreListener listener = new OnLoadMoreListener()
	{
		@Override
		public void onLoadMore(LoadMoreable view)
		{
			calls++;
			if (completeAtOnce)
			{
				view.loadMoreComplete();
			}
		}
	};

	/**
	 * These settings are static fields and outlive the test that sets them, so putting them back
	 * to null and 0 keeps the custom text and colour from reaching later tests.
	 */
	@After
	public void resetDefaults()
	{
		ViewDefaultSettingManager.loadmore_text_nomore = null;
		ViewDefaultSettingManager.loadmore_text_color = 0;
	}

	/** The load-more lists that have a text footer. */
	private static List<LoadMoreable> lists(Activity a)
	{
		List<LoadMoreable> list = new ArrayList<>();
		// Three groups are expanded, so the expandable list has enough rows to scroll like the
		// 30-row lists.
		LoadMoreOverScrollExpandableListView e = new LoadMoreOverScrollExpandableListView(a, attrs());
		e.setAdapter(groups(3, 10));
		for (int i = 0; i < 3; i++)
		{
			e.expandGroup(i);
		}
		list.add(e);
		// The array is typed as ListView so the three lists share one setup; each is cast back to
		// LoadMoreable.
		for (ListView l : new ListView[]{new LoadMoreOverScrollListView(a, attrs()),
				new LoadMoreReFreshOverScrollListView(a, attrs()), new ReFreshListView(a, attrs())})
		{
			l.setAdapter(rows(30));
			list.add((LoadMoreable) l);
		}
		return list;
	}

	/** Every load-more widget, with content, before it is shown. */
	private static List<LoadMoreable> family()
	{
		Activity a = activity();
		List<LoadMoreable> list = lists(a);
		LoadMoreGridView grid = new LoadMoreGridView(a, attrs());
		grid.setAdapter(rows(30));
		ReFreshGridView refreshGrid = new ReFreshGridView(a, attrs());
		refreshGrid.setAdapter(rows(30));
		TopLoadMoreOverScrollListView top = new TopLoadMoreOverScrollListView(a, attrs());
		top.setNeedHeadView(true);
		top.setHasMore(false);
		top.setAdapter(rows(30));
		LoadMoreRefreshOverScrollView view = new LoadMoreRefreshOverScrollView(a, attrs());
		ListView content = new ListView(a);
		content.setAdapter(rows(5));
		view.setContentView(content);
		RefreshRecyclerView recycler = new RefreshRecyclerView(a, attrs());
		recycler.getRecyclerView().setAdapter(recyclerRows(30));
		list.add(grid);
		list.add(refreshGrid);
		list.add(top);
		list.add(view);
		list.add(recycler);
		return list;
	}

	/** Scrolls to the end that loads more, or away from it. */
	private static void scroll(LoadMoreable w, boolean toEnd)
	{
		// The view to scroll is the widget itself, except for ReFreshGridView, whose inner grid
		// does the scrolling.
		View v = (View) w;
		if (w instanceof ReFreshGridView)
		{
			v = ((ReFreshGridView) w).getGridView();
		}
		if (w instanceof TopLoadMoreOverScrollListView)
		{
			// The top load-more list loads at its top, so the direction flips.
			toEnd = !toEnd;
		}
		if (v instanceof AbsListView)
		{
			// List-based views take three scrollListBy steps of H, negated to go back.
			for (int i = 0; i < 3; i++)
			{
				((AbsListView) v).scrollListBy(toEnd ? H : -H);
			}
		}
		else if (w instanceof RefreshRecyclerView)
		{
			((RefreshRecyclerView) w).getRecyclerView().scrollToPosition(toEnd ? 29 : 0);
		}
		else if (toEnd)
		{
			// Any other widget is dragged up by 300 and left to settle; there is no step for going
			// away, so toEnd false only reaches the idle() call.
			drag(v, -300);
			settle(v);
		}
		idle();
	}

	/**
	 * Going away first makes every call a fresh arrival at the end rather than a repeat while
	 * already there.
	 */
	private static void reachEnd(LoadMoreable w)
	{
		scroll(w, false);
		scroll(w, true);
	}

	@Test
	public void reachingTheEndLoadsOnceUntilLoadMoreComplete()
	{
		for (LoadMoreable w : family())
		{
			String name = w.getClass().getSimpleName();
			show((View) w);
			w.setOnLoadMoreListener(listener);
			w.setHasMore(true);
			reachEnd(w);
			// A second arrival while the first load is still open must not call the listener
			// again.
			assertEquals(name, 1, calls);
			reachEnd(w);
			assertEquals(name, 1, calls);
			w.loadMoreComplete();
			reachEnd(w);
			// Only after loadMoreComplete does a new arrival load, bringing the count to 2.
			assertEquals(name, 2, calls);
			calls = 0;
		}
	}

	private static String footer(LoadMoreable w)
	{
		// The footer helpers look up the platform ids text1 and progress, so they find the first
		// such view in the widget's tree.
		return ((TextView) ((View) w).findViewById(android.R.id.text1)).getText().toString();
	}

	private static int spinner(LoadMoreable w)
	{
		return ((View) w).findViewById(android.R.id.progress).getVisibility();
	}

	@Test
	public void footerShowsLoadingThenNoMore()
	{
		// Only the lists() widgets are checked, because those are the ones with a text footer.
		for (LoadMoreable w : lists(activity()))
		{
			String name = w.getClass().getSimpleName();
			show((View) w);
			w.setHasMore(true);
			// With hasMore on, the footer shows the loading text with a visible spinner; after it
			// is switched off, it shows the no-more text and the spinner is GONE.
			assertEquals(name, "正在加载更多", footer(w));
			assertEquals(name, View.VISIBLE, spinner(w));
			w.setHasMore(false);
			assertEquals(name, "已无更多数据", footer(w));
			assertEquals(name, View.GONE, spinner(w));
		}
		// Fresh widgets are built after the defaults change, and their no-more footer must use the
		// new text and the opaque green ARGB colour 0xff00ff00.
		ViewDefaultSettingManager.loadmore_text_nomore = "到底了";
		ViewDefaultSettingManager.loadmore_text_color = 0xff00ff00;
		for (LoadMoreable w : lists(activity()))
		{
			show((View) w);
			w.setHasMore(true);
			w.setHasMore(false);
			assertEquals(w.getClass().getSimpleName(), "到底了", footer(w));
			TextView text = (TextView) ((View) w).findViewById(android.R.id.text1);
			assertEquals(w.getClass().getSimpleName(), 0xff00ff00, text.getCurrentTextColor());
		}
	}

	@Test
	public void topLoadMoreListHandsScrollsOnToTheAppsListener()
	{
		TopLoadMoreOverScrollListView top = new TopLoadMoreOverScrollListView(activity(), attrs());
		top.setAdapter(rows(30));
		List<Integer> firsts = new ArrayList<>();
		top.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			public void onScroll(AbsListView view, int first, int visible, int total) { firsts.add(first); }
		});
		show(top);
		top.scrollListBy(3 * H);
		idle();
		// The last reported first visible position must be above zero; the list is printed if this
		// fails.
		assertTrue(firsts.toString(), firsts.get(firsts.size() - 1) > 0);
	}

	@Test
	public void hasMoreAndLoadingFlagsGateTheLoads()
	{
		// Every load completes at once, so only hasMore can stop a load here.
		completeAtOnce = true;
		for (LoadMoreable w : family())
		{
			String name = w.getClass().getSimpleName();
			// LoadMoreRefreshOverScrollView.setHasMore is a documented no-op.
			boolean hasMoreCounts = !(w instanceof LoadMoreRefreshOverScrollView);
			show((View) w);
			w.setOnLoadMoreListener(listener);
			reachEnd(w);
			// Before setHasMore(true) there is no load, except for LoadMoreRefreshOverScrollView;
			// its counts run 1, 3, 4 where the others run 0, 2, 2.
			assertEquals(name, hasMoreCounts ? 0 : 1, calls);
			w.setHasMore(true);
			reachEnd(w);
			reachEnd(w);
			assertEquals(name, hasMoreCounts ? 2 : 3, calls);
			w.setHasMore(false);
			reachEnd(w);
			assertEquals(name, hasMoreCounts ? 2 : 4, calls);
			calls = 0;
		}
	}
}
