package com.obtazo.library.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A plain host activity for the widgets, with the looper, clock, touch and drawing steps the tests share.
 */
final class Host {
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	<T extends View> T show(T view, int width, int height) {
		FrameLayout root = new FrameLayout(activity);
		root.addView(view, new FrameLayout.LayoutParams(width, height));
		activity.setContentView(root);
		idle();
		return view;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	static void advance(long ms) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
	}

	/** Runs main-looper tasks one at a time, the clock stepping 5 ms each, until done or ms of real time. */
	static void poll(long ms, BooleanSupplier done) {
		long end = System.nanoTime() + ms * 1_000_000L;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.nanoTime() < end);
			advance(5);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** Runs main-looper tasks for ms of real time. */
	static void run(long ms) {
		long end = System.nanoTime() + ms * 1_000_000L;
		poll(ms + 1000, () -> System.nanoTime() > end);
	}

	static Bitmap draw(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger drag in 10 steps of 10 ms, released at the end. */
	static void drag(View v, float x0, float y0, float x1, float y1) {
		touch(v, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 10; i++) {
			advance(10);
			touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		}
		touch(v, MotionEvent.ACTION_UP, x1, y1);
	}
}
