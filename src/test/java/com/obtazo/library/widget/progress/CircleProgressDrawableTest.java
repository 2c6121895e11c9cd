/*
 * Draws a CircleProgressDrawable at a quarter of its maximum into a 100 px bitmap through an
 * ImageView, then checks pixel colours at points on circles about the centre. Native graphics mode
 * makes the draw produce real pixels that getPixel can read.
 */
package com.obtazo.library.widget.progress;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obtazo.library.TestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleProgressDrawableTest {
	/** Pixel on the circle of radius r about the centre of a 100 px square, at an angle clockwise from 3 o'clock. */
	private static int at(Bitmap b, double r, double degrees) {
		double a = Math.toRadians(degrees);
		// At r 40, 0 degrees gives pixel (90,50) and 90 degrees gives (50,90), below the centre,
		// because y grows downward; rounding picks the nearest pixel.
		return b.getPixel((int) Math.round(50 + r * Math.cos(a)), (int) Math.round(50 + r * Math.sin(a)));
	}

	@Test
	public void ringIsDrawnToItsProgressInItsColoursAndWidths() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CircleProgressDrawable d = new CircleProgressDrawable();
		ImageView v = new ImageView(activity);
		v.setImageDrawable(d);
		v.setScaleType(ImageView.ScaleType.FIT_XY);
		FrameLayout root = new FrameLayout(activity);
		root.addView(v, new FrameLayout.LayoutParams(100, 100));
		activity.setContentView(root);
		d.setProgressWidth(6);
		d.setStrokeWidth(4);
		d.setProgressColor(Color.RED);
		d.setBgColor(Color.BLUE);
		d.setStrokeColor(Color.GREEN);
		d.setMaxProgress(200);
		d.setProgress(50);
		// Runs the main looper's pending work before drawing, so the view's layout and the setter
		// changes are in place.
		shadowOf(activity.getMainLooper()).idle();
		Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// Progress ring: radius 40, 6 px wide; border: radius 46, 4 px wide.
		assertEquals(Color.RED, at(b, 40, 275));
		// Progress 50 of 200 is a quarter turn: 275 and 355 are red while 265 and 5 are blue, so
		// the arc runs clockwise from 12 o'clock to 3 o'clock.
		assertEquals(Color.RED, at(b, 40, 355));
		assertEquals(Color.BLUE, at(b, 40, 5));
		assertEquals(Color.BLUE, at(b, 40, 265));
		// Radius 38 lies inside the 6 px ring around 40 and is red; 35 lies inside the ring and is
		// left transparent.
		assertEquals(Color.RED, at(b, 38, 300));
		assertEquals(0, at(b, 35, 300));
		assertEquals(Color.GREEN, at(b, 46, 90));
		assertEquals(0, at(b, 30, 90));
	}
}
