/*
 * Robolectric tests of NestedScrollHelper. The first test switches nesting on and places each
 * over-scroll view type in a parent that accepts nested scrolls, then checks that a drag sends it
 * pre-scroll deltas. The second test builds a helper by reflection around a bare View and feeds
 * touch events straight to the listener the helper registers. It then checks the order and split
 * of pre-scroll and scroll callbacks when the view is moved past its top and the parent shifts it.
 */
package com.obtazo.library.widget.nestedscroll;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obtazo.library.TestApplication;
import com.obtazo.library.interfaces.ScrollableView;
import com.obtazo.library.widget.OverScrollExpandableListView;
import com.obtazo.library.widget.OverScrollGridView;
import com.obtazo.library.widget.OverScrollListView;
import com.obtazo.library.widget.OverScrollScrollView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.obtazo.library.widget.Host.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class NestedScrollHelperTest
{
	@After
	public void disable()
	{
		// setNestedEnable is a static switch, so it is turned off after every test to keep a later
		// test from starting with nesting on.
		NestedScrollHelper.setNestedEnable(false);
	}

	@Test
	public void registeredViewsScrollNestedOnceEnabled()
	{
		NestedScrollHelper.setNestedEnable(true);
		Activity a = activity();
		OverScrollListView list = new OverScrollListView(a, attrs());
		list.setAdapter(rows(30));
		OverScrollExpandableListView expandable = new OverScrollExpandableListView(a, attrs());
		expandable.setAdapter(groups(1, 30));
		expandable.expandGroup(0);
		OverScrollGridView grid = new OverScrollGridView(a, attrs());
		grid.setAdapter(rows(30));
		OverScrollScrollView scroll = new OverScrollScrollView(a, attrs());
		TextView tall = new TextView(a);
		tall.setHeight(2000);
		scroll.addView(tall);
		// Each view gets its own parent and counter, and the assertion message names the view's
		// class when one fails.
		for (View v : Arrays.asList(list, expandable, grid, scroll))
		{
			// A one-element array lets the anonymous parent add to it; it sums the dy of every
			// pre-scroll the parent is offered.
			final int[] scrolled = {0};
			FrameLayout parent = new FrameLayout(a)
			{
				@Override
				public boolean onStartNestedScroll(View child, View target, int axes)
				{
					// Accepting every nested scroll is what lets the view's pre-scrolls reach
					// onNestedPreScroll below.
					return true;
				}

				@Override
				public void onNestedPreScroll(View target, int dx, int dy, int[] consumed)
				{
					scrolled[0] += dy;
				}
			};
			parent.addView(v);
			show(parent);
			drag(v, -300);
			// Only a positive total is required; the exact amount is not checked.
			assertTrue(v.getClass().getSimpleName(), scrolled[0] > 0);
		}
	}

	private static void move(View.OnTouchListener l, View v, int action, float y)
	{
		// Arguments are downTime, eventTime, action, x, y and metaState; x stays 10 and only y
		// changes between calls.
		MotionEvent e = MotionEvent.obtain(0, 0, action, 10, y, 0);
		// The listener is called directly, so the event reaches the helper without going through
		// view dispatch.
		l.onTouch(v, e);
		e.recycle();
	}

	@Test
	public void scrollPastTheTopIsSplitAndTheParentsShiftIsTakenOff() throws Exception
	{
		// Below API 21 register makes the helper; here it is made directly.
		final View v = new View(activity());
		final View.OnTouchListener[] touch = new View.OnTouchListener[1];
		// The constructor taking a ScrollableView is not public, and setAccessible lets the test
		// call it.
		Constructor<NestedScrollHelper> c = NestedScrollHelper.class.getDeclaredConstructor(ScrollableView.class);
		c.setAccessible(true);
		// The helper gets the view from getView and hands its touch listener to
		// addOnTouchListener, which stores it in touch[0] for move() to drive.
		c.newInstance(new ScrollableView()
		{
			public View getView()
			{
				return v;
			}

			public void addOnTouchListener(View.OnTouchListener l)
			{
				touch[0] = l;
			}
		});
		final List<String> seen = new ArrayList<>();
		FrameLayout parent = new FrameLayout(v.getContext())
		{
			@Override
			public boolean onStartNestedScroll(View child, View target, int axes)
			{
				return true;
			}

			@Override
			public void onNestedPreScroll(View target, int dx, int dy, int[] consumed)
			{
				seen.add("pre " + dy);
			}

			@Override
			public void onNestedScroll(View target, int dxC, int dyC, int dxU, int dyU)
			{
				seen.add(dyC + " " + dyU);
				// Moving the view by the unconsumed amount acts like a parent that carries its
				// child; dyU of -20 moves the view 20 px down.
				v.offsetTopAndBottom(-dyU);
			}
		};
		parent.addView(v);
		show(parent);
		// Starting 10 px scrolled lets the first move consume 10 px before the view reaches its
		// top.
		v.scrollTo(0, 10);
		// The finger goes 30 px down: 10 bring the view to its top, the parent takes 20 and moves
		// the view 20 down with it. A further 10 px is 10 px in the moved view.
		move(touch[0], v, MotionEvent.ACTION_DOWN, 100);
		// The first move gives dy = 100 - 130 = -30. The view takes -10 and reports -20
		// unconsumed, so the parent shifts it 20 px down.
		move(touch[0], v, MotionEvent.ACTION_MOVE, 130);
		// With the 20 px shift taken off, the last y of 130 becomes 110, so 110 - 120 = -10, and
		// this delta is reported fully consumed.
		move(touch[0], v, MotionEvent.ACTION_MOVE, 120);
		assertEquals(Arrays.asList("pre -30", "-10 -20", "pre -10", "-10 0"), seen);
	}
}
