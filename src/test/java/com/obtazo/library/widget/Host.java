/*
 * Helpers for the widget tests: a host activity, a Robolectric-controlled clock and main looper,
 * bitmap drawing, synthetic touches, and simple adapters of 40 px rows. There are two styles of
 * touch. Some static methods take explicit coordinates and stamp each event with the current
 * uptime. The others are press, move and lift, which share the static finger state t0, t, x, y, so
 * press must come first, and the event time comes from t rather than the system clock. poll and
 * run step the shadow clock by 5 ms and run one task each turn, bounded by real time, which suits
 * work posted from other threads.
 */
package com.obtazo.library.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.abs.AbsExpandableListAdapter;
import com.obtazo.library.abs.AbsRecyclerAdapter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

/**
 * A host activity for the widgets, and the finger, clock and canvas that drive them.
 */
public final class Host
{
	/**
	 * Each Host instance builds its own activity.
	 */
	final Activity activity = activity();

	<T extends View> T show(T view, int width, int height)
	{
		// Wraps the view in a FrameLayout sized as asked, replaces the activity content, then
		// idles so measure and layout are done before returning.
		FrameLayout root = new FrameLayout(activity);
		root.addView(view, new FrameLayout.LayoutParams(width, height));
		activity.setContentView(root);
		idle();
		return view;
	}

	static void advance(long ms)
	{
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
	}

	/** Runs main-looper tasks one at a time, the clock stepping 5 ms each, until done or ms of real time. */
	static void poll(long ms, BooleanSupplier done)
	{
		// The deadline is in real time, because the awaited work may happen on another thread that
		// fake time does not drive.
		long end = System.nanoTime() + ms * 1_000_000L;
		while (!done.getAsBoolean())
		{
			// Fails with "timed out" if the condition is still false after ms of real time.
			assertTrue("timed out", System.nanoTime() < end);
			advance(5);
			// Runs a single main-looper task per turn, so fake time creeps forward by 5 ms between
			// tasks.
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** Runs main-looper tasks for ms of real time. */
	static void run(long ms)
	{
		long end = System.nanoTime() + ms * 1_000_000L;
		// Gives poll one extra second, so its own timeout cannot fire before the real-time end is
		// reached.
		poll(ms + 1000, () -> System.nanoTime() > end);
	}

	static Bitmap draw(View v)
	{
		// The view must already be laid out; Bitmap.createBitmap rejects a width or height of 0.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	static void touch(View v, int action, float x, float y)
	{
		// Down time and event time are the same, read from the shadow clock at the moment of the
		// call.
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** One event with a finger at each x, y pair. */
	static void fingers(View v, int action, float... xy)
	{
		// One pointer per x, y pair; an odd last value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids follow argument order: 0 for the first pair, 1 for the second.
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger drag in 10 steps of 10 ms, released at the end. */
	static void drag(View v, float x0, float y0, float x1, float y1)
	{
		touch(v, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 10; i++)
		{
			advance(10);
			// Step i of 10 is the fraction i / 10 of the way; for x from 150 to 200 the moves land
			// at 155, 160, up to 200, each 10 ms apart on the clock.
			touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		}
		touch(v, MotionEvent.ACTION_UP, x1, y1);
	}

	/**
	 * Default size for show(view) without explicit dimensions.
	 */
	public static final int W = 480, H = 800;

	public static Activity activity()
	{
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	public static AttributeSet attrs()
	{
		return Robolectric.buildAttributeSet().build();
	}

	public static <T extends View> T show(T view)
	{
		((Activity) view.getContext()).setContentView(view, new ViewGroup.LayoutParams(W, H));
		idle();
		return view;
	}

	public static void idle()
	{
		// Runs main-looper tasks that are due now, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long ms)
	{
		// Moves the clock forward by ms and runs every task that falls due along the way, such as
		// animation frames.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static View row(ViewGroup parent)
	{
		View v = new View(parent.getContext());
		// -1 is MATCH_PARENT width; each row is 40 px high.
		v.setLayoutParams(new AbsListView.LayoutParams(-1, 40));
		return v;
	}

	/** n rows of 40 px. */
	public static AbsAdapter<String> rows(int n)
	{
		// Copied into an ArrayList because Collections.nCopies returns an immutable list, and the
		// adapter then holds a list it can change.
		return new AbsAdapter<String>(new ArrayList<String>(Collections.nCopies(n, "row")))
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				return row(parent);
			}
		};
	}

	/** n rows of 40 px for a RecyclerView. */
	public static AbsRecyclerAdapter<String, RecyclerView.ViewHolder> recyclerRows(int n)
	{
		return new AbsRecyclerAdapter<String, RecyclerView.ViewHolder>(new ArrayList<String>(Collections.nCopies(n, "row")))
		{
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
			{
				return new RecyclerView.ViewHolder(row(parent))
				{
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
			{
			}
		};
	}

	/** g groups of c children, every row 40 px. */
	public static AbsExpandableListAdapter<List<String>, String> groups(int g, int c)
	{
		List<List<String>> list = new ArrayList<>();
		for (int i = 0; i < g; i++)
		{
			list.add(Collections.nCopies(c, "child"));
		}
		return new AbsExpandableListAdapter<List<String>, String>(list)
		{
			@Override
			public List<String> getChildList(List<String> group)
			{
				return group;
			}

			@Override
			public View getGroupView(int group, boolean expanded, View convertView, ViewGroup parent)
			{
				return row(parent);
			}

			@Override
			public View getChildView(int group, int child, boolean last, View convertView, ViewGroup parent)
			{
				return row(parent);
			}
		};
	}

	/**
	 * Shared finger state for press, move and lift: t0 is the down time, t the time of the latest
	 * event, and x, y its position.
	 */
	private static long t0, t;
	private static float x, y;

	public static void press(View v, float atX, float atY)
	{
		// Starts a gesture; both times reset to the current uptime.
		t0 = t = SystemClock.uptimeMillis();
		x = atX;
		y = atY;
		touch(v, MotionEvent.ACTION_DOWN);
	}

	/** Moves the finger by dx, dy in 10 px steps, 10 ms apart. */
	public static void move(View v, int dx, int dy)
	{
		// Steps of about 10 px along the longer axis; for example, dy = 95 gives 9 steps of 95 / 9
		// ≈ 10.6 px. A move shorter than 10 px gives 0 steps and sends nothing, which also avoids
		// dividing by 0.
		int n = Math.max(Math.abs(dx), Math.abs(dy)) / 10;
		for (int i = 0; i < n; i++)
		{
			x += (float) dx / n;
			y += (float) dy / n;
			t += 10;
			touch(v, MotionEvent.ACTION_MOVE);
		}
	}

	/** Holds still for 100 ms, then lifts. */
	public static void lift(View v)
	{
		// A move at an unchanged position 100 ms later, before the UP at the same time and place.
		t += 100;
		touch(v, MotionEvent.ACTION_MOVE);
		touch(v, MotionEvent.ACTION_UP);
	}

	private static void touch(View v, int action)
	{
		// Uses the shared down time and event time, not the system clock, so timings come only
		// from press, move and lift.
		MotionEvent e = MotionEvent.obtain(t0, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A drag from the centre, down for dy > 0, right for dx > 0. */
	public static void drag(View v, int dx, int dy)
	{
		press(v, v.getWidth() / 2f, v.getHeight() / 2f);
		move(v, dx, dy);
		lift(v);
	}

	public static void drag(View v, int dy)
	{
		drag(v, 0, dy);
	}

	/** Runs the 400 ms spring-back: the clock advances and computeScroll is called until it ends. */
	public static void settle(View v)
	{
		// Ten steps of 50 ms cover 500 ms, longer than the 400 ms spring-back; computeScroll after
		// each step advances the scroll along with the clock.
		for (int i = 0; i < 10; i++)
		{
			idleFor(50);
			v.computeScroll();
		}
		idle();
	}
}
