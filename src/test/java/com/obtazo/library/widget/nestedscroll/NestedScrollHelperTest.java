package com.obtazo.library.widget.nestedscroll;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obtazo.library.TestApplication;
import com.obtazo.library.widget.OverScrollExpandableListView;
import com.obtazo.library.widget.OverScrollGridView;
import com.obtazo.library.widget.OverScrollListView;
import com.obtazo.library.widget.OverScrollScrollView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static com.obtazo.library.widget.Host.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class NestedScrollHelperTest
{
	@After
	public void disable()
	{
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
		for (View v : Arrays.asList(list, expandable, grid, scroll))
		{
			final int[] scrolled = {0};
			FrameLayout parent = new FrameLayout(a)
			{
				@Override
				public boolean onStartNestedScroll(View child, View target, int axes)
				{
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
			assertTrue(v.getClass().getSimpleName(), scrolled[0] > 0);
		}
	}
}
