/*
 * Robolectric tests for the over-scroll widgets and the list features built on them. They cover
 * spring-back after a pull past an edge, smooth horizontal scrolling, pinch touches reaching the
 * web view, blank header and footer space, empty views, expandable selection, click positions,
 * scroll and size listeners, and the pinned group title. Each test builds widgets with content,
 * shows them, drives touches or scrolls, and reads back scroll offsets, layout positions or what
 * listeners recorded. Two helpers look inside the framework: wrap() puts a dynamic proxy in front
 * of an interface, and pinnedTitleTop() records where a bitmap is drawn.
 */
package com.obtazo.library.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.obtazo.library.R;
import com.obtazo.library.TestApplication;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.listener.OnScrollListener;
import com.obtazo.library.listener.OnSizeChangedListener;
import com.obtazo.library.widget.recycler.OverScrollRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static com.obtazo.library.widget.Host.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class OverScrollTest
{
	/**
	 * Returns a TextView of fixed size, used as content larger than its scroll container along one
	 * axis.
	 */
	private static View sized(Activity a, int w, int h)
	{
		TextView v = new TextView(a);
		v.setWidth(w);
		v.setHeight(h);
		return v;
	}

	@Test
	public void pulledPastAnEdgeTheyStretchAndSpringBack()
	{
		Activity a = activity();
		OverScrollListView list = new OverScrollListView(a, attrs());
		list.setAdapter(rows(30));
		OverScrollGridView grid = new OverScrollGridView(a, attrs());
		grid.setAdapter(rows(30));
		OverScrollExpandableListView expandable = new OverScrollExpandableListView(a, attrs());
		expandable.setAdapter(groups(3, 10));
		OverScrollScrollView scroll = new OverScrollScrollView(a, attrs());
		scroll.addView(sized(a, W, 2000));
		OverScrollHorizontalScrollView horizontal = new OverScrollHorizontalScrollView(a, attrs());
		horizontal.addView(sized(a, 2000, H));
		OverScrollRecyclerView recycler = new OverScrollRecyclerView(a, attrs());
		recycler.getRecyclerView().setAdapter(recyclerRows(30));
		// seen starts at 1. For widgets without the listener, the check compares seen with itself
		// and passes. For the two scroll views, seen holds l + t from the last onScroll.
		final int[] seen = {1};
		OnScrollListener listener = new OnScrollListener()
		{
			@Override
			public void onScroll(View v, int l, int t, int oldl, int oldt)
			{
				// Only one of l and t moves for each widget, so their sum is the offset on the
				// dragged axis.
				seen[0] = l + t;
			}
		};
		scroll.setOnScrollListener(listener);
		horizontal.setOnScrollListener(listener);
		for (View v : Arrays.asList(list, grid, expandable, scroll, horizontal, new OverScrollWebView(a, attrs()), recycler))
		{
			String name = v.getClass().getSimpleName();
			// h marks the horizontal view, which is dragged along x instead of y; only the two
			// scroll views have the listener.
			boolean h = v == horizontal, listened = h || v == scroll;
			show(v);
			drag(v, h ? 300 : 0, h ? 0 : 300);
			// A 300 px pull past the start leaves the view shifted by -100 on the dragged axis.
			// Summing X and Y checks whichever axis moved.
			assertEquals(name, -100, v.getScrollX() + v.getScrollY());
			assertEquals(name, listened ? -100 : seen[0], seen[0]);
			settle(v);
			// After settling, every view is back at 0, and the listening views have reported the
			// return.
			assertEquals(name, 0, v.getScrollX() + v.getScrollY());
			assertEquals(name, listened ? 0 : seen[0], seen[0]);
		}
	}

	@Test
	public void horizontalSmoothScrollArrivesAndADragGoesOnFromThere()
	{
		Activity a = activity();
		OverScrollHorizontalScrollView v = new OverScrollHorizontalScrollView(a, attrs());
		v.addView(sized(a, 2000, H));
		show(v);
		idleFor(1000);
		v.smoothScrollTo(500, 0);
		settle(v);
		assertEquals(500, v.getScrollX());
		// A 100 px drag to the right from 500 ends at 400, so the drag continues from where the
		// smooth scroll stopped.
		drag(v, 100, 0);
		assertEquals(400, v.getScrollX());
	}

	/** real as the interface type, with the method called name answered by f. */
	private static Object wrap(Object real, String type, String name, Function<Object[], Object> f) throws Exception
	{
		// The type is loaded by name. The proxy implements only that interface, answers the named
		// method through f, and passes every other call with its arguments to real.
		Class<?> c = Class.forName(type);
		return Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[]{c},
				(p, m, args) -> m.getName().equals(name) ? f.apply(args) : m.invoke(real, args));
	}

	@Test
	public void webViewGetsTheSecondFingerOfAPinch() throws Exception
	{
		OverScrollWebView v = show(new OverScrollWebView(activity(), attrs()));
		// What reaches WebView's own touch handling, through the provider it hands each event to.
		List<Integer> actions = new ArrayList<>();
		// WebView hands each event to mProvider. That field is replaced by a proxy whose
		// getViewDelegate returns a second proxy. The second proxy records each onTouchEvent's
		// masked action and returns List.add's result, true.
		Object provider = ReflectionHelpers.getField(v, "mProvider");
		Object views = wrap(provider.getClass().getMethod("getViewDelegate").invoke(provider), "android.webkit.WebViewProvider$ViewDelegate",
				"onTouchEvent", args -> actions.add(((MotionEvent) args[0]).getActionMasked()));
		ReflectionHelpers.setField(v, "mProvider", wrap(provider, "android.webkit.WebViewProvider", "getViewDelegate", args -> views));
		fingers(v, MotionEvent.ACTION_DOWN, 100, 100);
		// A pointer-down for pointer index 1, with the index packed above
		// ACTION_POINTER_INDEX_SHIFT. Both the first and second finger must reach WebView.
		fingers(v, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 200);
		assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN), actions);
	}

	@Test
	public void blankHeaderAndFooterFrameTheRowsAndTheEmptyView()
	{
		// The blank header height comes from the blankHeadHeight attribute as 30px, and the footer
		// height is set in code as 20.
		OverScrollListView list = new OverScrollListView(activity(), Robolectric.buildAttributeSet()
				.addAttribute(R.attr.blankHeadHeight, "30px").build());
		list.setBlankFooterHeight(20);
		// An empty adapter makes the empty view show first.
		AbsAdapter<String> adapter = rows(0);
		list.setAdapter(adapter);
		View empty = new View(list.getContext());
		list.setEmptyView(empty);
		show(list);
		// The empty view is added to the list itself, between header and footer: top 30, height H
		// minus 30 + 20.
		assertSame(list, empty.getParent());
		assertEquals(30, empty.getTop());
		assertEquals(H - 50, empty.getHeight());

		// Filling the adapter removes the empty view, and child 1, the first row after the header,
		// starts at 30.
		adapter.setList(new ArrayList<String>(Collections.nCopies(30, "row")));
		idle();
		assertNull(empty.getParent());
		assertEquals(30, list.getChildAt(1).getTop());
		// Once scrolled to its end, the last row, second from last among the children, ends 20 px
		// above the bottom, leaving the blank footer below it.
		list.scrollListBy(H);
		list.scrollListBy(H);
		assertEquals(H - 20, list.getChildAt(list.getChildCount() - 2).getBottom());
	}

	@Test
	public void plainAdaptersDriveTheEmptyViewAndCanBeSetAgain()
	{
		OverScrollListView list = new OverScrollListView(activity(), attrs());
		View empty = new View(list.getContext());
		// The -1 is MATCH_PARENT width, with a fixed height of 100.
		empty.setLayoutParams(new AbsListView.LayoutParams(-1, 100));
		list.setEmptyView(empty);
		list.setAdapter(rows(30));
		show(list);
		assertNull(empty.getParent());
		// A plain ArrayAdapter, not the library's adapter. It has no items, so
		// notifyDataSetChanged must bring the empty view in.
		ArrayAdapter<String> plain = new ArrayAdapter<>(list.getContext(), 0);
		list.setAdapter(plain);
		plain.notifyDataSetChanged();
		idle();
		assertSame(list, empty.getParent());

		OverScrollExpandableListView expandable = new OverScrollExpandableListView(activity(), attrs());
		// The adapter keeps this list. Clearing it and notifying makes the adapter empty and
		// brings in the empty view.
		List<Map<String, String>> groups = new ArrayList<>(Collections.nCopies(3, Collections.<String, String>emptyMap()));
		SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(expandable.getContext(), groups,
				android.R.layout.simple_list_item_1, new String[0], new int[0], null, 0, new String[0], new int[0]);
		expandable.setAdapter(adapter);
		empty = new View(list.getContext());
		expandable.setEmptyView(empty);
		show(expandable);
		assertNull(empty.getParent());
		groups.clear();
		adapter.notifyDataSetChanged();
		idle();
		assertSame(expandable, empty.getParent());

		OverScrollGridView grid = new OverScrollGridView(activity(), attrs());
		// Setting the same plain adapter twice on the grid must not throw.
		grid.setAdapter(plain);
		grid.setAdapter(plain);
	}

	@Test
	public void selectingAChildOfACollapsedGroupExpandsItOnlyWhenAsked()
	{
		OverScrollExpandableListView list = new OverScrollExpandableListView(activity(), attrs());
		list.setAdapter(groups(30, 10));
		show(list);
		// Group 5 is collapsed, so selecting its child 2 fails unless shouldExpandGroup is true.
		// Once it succeeds, the child's flat position becomes the first visible one.
		assertFalse(list.setSelectedChild(5, 2, false));
		assertTrue(list.setSelectedChild(5, 2, true));
		idle();
		assertEquals(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(5, 2)),
				list.getFirstVisiblePosition());
	}

	@Test
	public void itemClicksGiveHeaderFreePositions()
	{
		OverScrollListView list = new OverScrollListView(activity(), attrs());
		list.setAdapter(rows(30));
		// -9 marks that no click has arrived yet.
		final int[] clicked = {-9};
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				clicked[0] = position;
			}
		});
		show(list);
		// This is the second row on screen. Pressing 20 px into it must report position 1, counted
		// without the header views.
		View row = list.getChildAt(list.getHeaderViewsCount() + 1);
		press(list, 100, row.getTop() + 20);
		lift(list);
		idleFor(300);
		assertEquals(1, clicked[0]);
	}

	@Test
	public void scrollStateAndSizeListenersAreCalled()
	{
		OverScrollListView list = new OverScrollListView(activity(), attrs());
		list.setAdapter(rows(30));
		final List<Integer> states = new ArrayList<>();
		list.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				states.add(scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total)
			{
			}
		});
		final int[] size = new int[2];
		list.setOnSizeChangedListener(new OnSizeChangedListener()
		{
			@Override
			public void sizeChanged(View v, int w, int h, int oldw, int oldh)
			{
				size[0] = w;
				size[1] = h;
			}
		});
		show(list);
		// The size listener reports the W by H layout when the list is shown.
		assertArrayEquals(new int[]{W, H}, size);
		drag(list, -300);
		// The first state reported is touch scroll. The last, once settled, is idle, and
		// getScrollState must agree.
		assertEquals(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL, (int) states.get(0));
		settle(list);
		assertEquals(AbsListView.OnScrollListener.SCROLL_STATE_IDLE, (int) states.get(states.size() - 1));
		assertEquals(AbsListView.OnScrollListener.SCROLL_STATE_IDLE, list.getScrollState());
	}

	/** The top of the pinned group title as drawn, or null when none is drawn. */
	private static Float pinnedTitleTop(View v)
	{
		// The array lets the anonymous Canvas store the result; it stays null if no bitmap is
		// drawn.
		final Float[] top = {null};
		// Draws the whole view into a W by H bitmap. Each drawBitmap(bitmap, left, top, paint)
		// call overwrites the stored top, so the result is the top of the last bitmap drawn.
		v.draw(new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888))
		{
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float y, Paint paint)
			{
				top[0] = y;
			}
		});
		return top[0];
	}

	@Test
	public void expandableListPinsTheGroupTitleAndReportsGroupChanges()
	{
		OverScrollExpandableListView list = new OverScrollExpandableListView(activity(), attrs());
		list.setAdapter(groups(3, 10));
		for (int i = 0; i < 3; i++)
		{
			list.expandGroup(i);
		}
		final List<Integer> changes = new ArrayList<>();
		list.setOnGroupChangedListener(new OverScrollExpandableListView.OnGroupChangedListener()
		{
			@Override
			public void onGroupdChange(OverScrollExpandableListView lv, int number)
			{
				changes.add(number);
			}
		});
		show(list);
		// Total scroll 100: the first title is pinned at 0. Total 430: the next group pushes it up
		// above 0. Total 530: the next title is pinned and group 1 is reported. Scrolling back
		// 1000 reports group 0.
		list.scrollListBy(100);
		assertEquals(0f, pinnedTitleTop(list), 0);
		list.scrollListBy(330);
		assertTrue(pinnedTitleTop(list) < 0);
		list.scrollListBy(100);
		assertEquals(0f, pinnedTitleTop(list), 0);
		assertEquals(Arrays.asList(1), changes);
		list.scrollListBy(-1000);
		assertEquals(Arrays.asList(1, 0), changes);
	}
}
