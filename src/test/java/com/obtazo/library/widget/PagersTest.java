/*
 * Robolectric tests for the pager widgets, run with native graphics so drawn pixels can be read.
 * They cover the auto-fling and fixed-speed pagers, the over-scroll pager, the dot-indicator
 * pagers, the auto-fling gallery and the dot row PointLay. Each test shows a widget through one
 * Host instance, drives touches and the clock, and checks the current page, scroll offset,
 * listener calls or the colour at each dot's centre. settle() checks that an animated page change
 * is still moving at 70 % of its time and finished at 100 %.
 */
package com.obtazo.library.widget;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.obtazo.library.R;
import com.obtazo.library.TestApplication;
import com.obtazo.library.abs.AbsPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.obtazo.library.widget.Host.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagersTest {
	/**
	 * These hide the W and H from Host, so pagers here are shown 300 by 200 and page n rests at
	 * scroll x n * 300.
	 */
	private static final int W = 300, H = 200;
	private final Host host = new Host();

	/**
	 * Count and real count start equal; the looped test raises count above real.
	 */
	private static Pages pages(int count) {
		Pages p = new Pages();
		p.count = p.real = count;
		return p;
	}

	/**
	 * count is what ViewPager pages through, and real is what getRealCount reports to the dot
	 * pagers. Each page is a plain black view, added to the container and removed from it again.
	 */
	private static class Pages extends AbsPagerAdapter {
		int count, real;

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public int getRealCount() {
			return real;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = new View(container.getContext());
			v.setBackgroundColor(Color.BLACK);
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	private <T extends ViewPager> T pager(T p, int count) {
		p.setAdapter(pages(count));
		return host.show(p, W, H);
	}

	/** Drives a page change started at the clock time start: not there at 70 % of ms, there at ms, then idle. */
	private static void settle(ViewPager p, int ms, int page, long start) {
		// Moves the clock to start plus 70 % and then 100 % of ms, running computeScroll at each
		// point. With ms 300 and page 2, scrollX must not be 600 at start + 210 and must be 600 at
		// start + 300. A final computeScroll and 50 ms of idle let the pager come to rest.
		for (int tenths : new int[]{7, 10}) {
			advance(start + ms * tenths / 10 - SystemClock.uptimeMillis());
			p.computeScroll();
			assertEquals(tenths == 10, p.getScrollX() == page * W);
		}
		p.computeScroll();
		idleFor(50);
	}

	@Test
	public void autoFlingPagesOnAtItsDurationAndStops() {
		final AutoFlingViewPager p = pager(new AutoFlingViewPager(host.activity), 3);
		final List<Integer> selected = new ArrayList<>();
		final long[] at = {0};
		p.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selected.add(position);
				// The selection time is the start that settle() measures the change from.
				at[0] = SystemClock.uptimeMillis();
			}
		});
		p.setDuration(200);
		// Each change animates for the fling duration, the 300 ms passed to settle().
		p.setFlingDuration(300);
		long start = System.nanoTime();
		p.startAutoFling();
		// After page 2 comes page 0, so the pager wraps around. Auto-fling stops as soon as page 0
		// comes up, and that last change must still finish.
		for (int page : new int[]{1, 2, 0}) {
			final int next = page;
			poll(2500, () -> p.getCurrentItem() == next);
			if (page == 0) {
				p.stopAutoFling();
			}
			settle(p, 300, page, at[0]);
		}
		// Three changes must take at least 1.2 s of wall-clock time, measured with nanoTime.
		assertTrue(System.nanoTime() - start >= 1_200_000_000L);
		assertEquals(Arrays.asList(1, 2, 0), selected);
		// After stopping, another second brings no new page.
		run(1000);
		assertEquals(0, p.getCurrentItem());
	}

	@Test
	public void autoFlingTouchScrollOnOrOffAndATouchPausesIt() {
		final AutoFlingViewPager p = pager(new AutoFlingViewPager(host.activity), 3);
		final int[] scrolls = {0};
		p.setOnViewPagerScrollListener(() -> scrolls[0]++);
		// With touch scrolling off, a leftward drag from x 250 to 50 neither changes the page nor
		// calls the scroll listener. With it on, the same drag moves to page 1 and the listener
		// fires.
		p.setCanScrollByTouch(false);
		drag(p, 250, 100, 50, 100);
		assertEquals(0, p.getCurrentItem());
		assertEquals(0, scrolls[0]);
		p.setCanScrollByTouch(true);
		drag(p, 250, 100, 50, 100);
		assertEquals(1, p.getCurrentItem());
		assertTrue(scrolls[0] > 0);
		// The clock moves a second on and computeScroll runs twice, so the dragged change is done
		// before auto-fling starts.
		advance(1000);
		p.computeScroll();
		p.computeScroll();
		idleFor(50);
		p.setDuration(200);
		p.startAutoFling();
		// A held finger pauses auto-fling, and the page is still 1 after 600 ms; after the lift,
		// it moves on to page 2.
		touch(p, MotionEvent.ACTION_DOWN, 150, 100);
		run(600);
		assertEquals(1, p.getCurrentItem());
		touch(p, MotionEvent.ACTION_UP, 150, 100);
		poll(2500, () -> p.getCurrentItem() == 2);
	}

	@Test
	public void fixSpeedPageChangeTakesTheFlingDurationWhateverTheDistance() {
		FixSpeedViewPager p = pager(new FixSpeedViewPager(host.activity), 3);
		long start = SystemClock.uptimeMillis();
		// Jumping two pages must still take the full 1000 ms, by settle()'s 70 % and 100 % checks.
		p.setCurrentItem(2, true);
		settle(p, 1000, 2, start);
	}

	@Test
	public void overScrollPastFirstAndLastPageSpringsBack() {
		OverScrollViewPager p = pager(new OverScrollViewPager(host.activity), 2);
		for (int page = 0; page < 2; page++) {
			p.setCurrentItem(page, false);
			// dir is 1 at the first page, pulling right, and -1 at the last page, pulling left;
			// both pulls go past an edge.
			int dir = page == 0 ? 1 : -1;
			touch(p, MotionEvent.ACTION_DOWN, 150, 100);
			// Ten moves of 12 px, 10 ms apart, pull 120 px in all.
			for (int i = 1; i <= 10; i++) {
				advance(10);
				touch(p, MotionEvent.ACTION_MOVE, 150 + dir * 12 * i, 100);
			}
			// held is the offset from the page's rest position. Its sign is opposite to dir and
			// its size is between 20 and 50, so a 120 px pull stretches by far less.
			int held = p.getScrollX() - page * W;
			assertTrue("held " + held, -dir * held > 20 && -dir * held < 50);
			touch(p, MotionEvent.ACTION_UP, 150 + dir * 120, 100);
			// After the lift the pager springs back: 200 ms later it is between rest and held, and
			// 400 ms later it is exactly at rest with the page unchanged.
			p.computeScroll();
			advance(200);
			p.computeScroll();
			int mid = p.getScrollX() - page * W;
			assertTrue("mid " + mid, -dir * mid > 0 && -dir * mid < -dir * held);
			advance(200);
			p.computeScroll();
			assertEquals(page * W, p.getScrollX());
			assertEquals(page, p.getCurrentItem());
		}
	}

	@Test
	public void pointPagersShowOneDotAPageTheCurrentInTheSelectedColour() {
		// Each point pager starts with dot 0 selected. Dot 2 becomes selected when its inner pager
		// moves to item 2.
		for (AbsPointViewPager v : new AbsPointViewPager[]{new PointAutoFlingViewPager(host.activity),
				new PointViewPager(host.activity), new PointOverScrollViewPager(host.activity)}) {
			v.setAdapter(pages(3));
			host.show(v, W, H);
			assertDots(v, 0);
			v.getViewPager().setCurrentItem(2, false);
			assertDots(v, 2);
		}
	}

	@Test
	public void pointDotsFollowTheAdaptersRealCount() {
		PointViewPager v = new PointViewPager(host.activity);
		// 300 pages over a real count of 3, so item 4 shows as dot 1, that is 4 mod 3.
		Pages looped = pages(300);
		looped.real = 3;
		v.setAdapter(looped);
		host.show(v, W, H);
		v.getViewPager().setCurrentItem(4, false);
		assertDots(v, 1);
		// With a real count of 1, the whole dot row is GONE.
		looped.real = 1;
		looped.notifyDataSetChanged();
		assertEquals(View.GONE, v.getPointLay().getVisibility());
	}

	@Test
	public void autoFlingGalleryStepsEvery3sUntilStoppedAndReportsDrags() {
		final AutoFlingGallery g = new AutoFlingGallery(host.activity);
		g.setAdapter(new BaseAdapter() {
			public int getCount() {
				return 3;
			}

			public Object getItem(int position) {
				return position;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				View v = new View(parent.getContext());
				v.setLayoutParams(new Gallery.LayoutParams(100, 100));
				return v;
			}
		});
		host.show(g, W, 100);
		// The first step must take at least 3 s of wall-clock time; after stopping, 3.5 s more
		// brings no step.
		long start = System.nanoTime();
		g.startAutoFling();
		poll(6000, () -> g.getSelectedItemPosition() == 1);
		assertTrue(System.nanoTime() - start >= 3_000_000_000L);
		g.stopAutoFling();
		run(3500);
		assertEquals(1, g.getSelectedItemPosition());
		final int[] scrolls = {0};
		g.setOnScrollListener(() -> scrolls[0]++);
		// A leftward drag in 20 px moves must call the scroll listener, yet the first child keeps
		// its left edge.
		int left = g.getChildAt(0).getLeft();
		touch(g, MotionEvent.ACTION_DOWN, 250, 50);
		for (int x = 230; x > 50; x -= 20) {
			advance(10);
			touch(g, MotionEvent.ACTION_MOVE, x, 50);
		}
		assertTrue(scrolls[0] > 0);
		assertEquals(left, g.getChildAt(0).getLeft());
	}

	@Test
	public void pointLayFromXmlTakesCountIndexWidthColoursAndCustomDrawables() {
		PointLay lay = host.show(new PointLay(host.activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.size, "8px").addAttribute(R.attr.selected_color, "#ff0000")
				.addAttribute(R.attr.unselected_color, "#0000ff").build()), W, 20);
		// The attributes give an 8 px dot size, red for the selected dot and blue for the rest.
		// The setters below change the width and colours, and custom drawables then replace the
		// colours.
		lay.setCount(3);
		lay.setCurrentIndex(2);
		idle();
		assertEquals(8, lay.getChildAt(0).getWidth());
		assertDots(lay, lay, 2, Color.RED, Color.BLUE);
		lay.setPointWidth(12);
		idle();
		assertEquals(12, lay.getChildAt(0).getWidth());
		lay.setSelectedColor(Color.GREEN);
		lay.setUnselectedColor(Color.YELLOW);
		assertDots(lay, lay, 2, Color.GREEN, Color.YELLOW);
		lay.setCustomPointDrawable(new ColorDrawable(Color.CYAN), new ColorDrawable(Color.MAGENTA));
		lay.setCurrentIndex(0);
		assertDots(lay, lay, 0, Color.CYAN, Color.MAGENTA);
	}

	/**
	 * Three dots, checked against the colours used when none are set: 0xffdbdbdb selected,
	 * 0xffb6b6b6 the rest.
	 */
	private static void assertDots(AbsPointViewPager v, int current) {
		assertEquals(3, v.getPointLay().getChildCount());
		assertDots(v, v.getPointLay(), current, 0xffdbdbdb, 0xffb6b6b6);
	}

	/** Checks the centre pixel of each dot of lay, drawn as part of v. */
	static void assertDots(View v, PointLay lay, int current, int selected, int unselected) {
		Bitmap b = draw(v);
		for (int i = 0; i < lay.getChildCount(); i++) {
			View dot = lay.getChildAt(i);
			assertTrue(dot.getWidth() > 0);
			// The dot's centre is shifted by lay's left and top before reading the pixel; a dot
			// spanning 0 to 8 in a row at left 100 is read at x 104.
			int x = lay.getLeft() + (dot.getLeft() + dot.getRight()) / 2, y = lay.getTop() + (dot.getTop() + dot.getBottom()) / 2;
			assertEquals("dot " + i, i == current ? selected : unselected, b.getPixel(x, y));
		}
	}
}
