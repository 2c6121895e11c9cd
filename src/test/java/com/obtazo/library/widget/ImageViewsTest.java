/*
 * Pixel tests for TouchImageView, RoundImageView, ForegroundImageView, StrokeImageView and
 * GroupAvatarImageView, using native graphics so colours can be read back. Each touch test builds
 * a 100 px image, red on the left half and blue on the right, centred unscaled in a 300 px view so
 * it covers 100..200. It then drags or pinches with Host's finger helpers and reads colours from
 * getMatrixBitmap. Round-image tests use poll to wait for the cut drawable, because cutting runs
 * on a worker and only then posts back. Other views are drawn with Host.draw right after the
 * image, colour or key event is set.
 */
package com.obtazo.library.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.obtazo.library.R;
import com.obtazo.library.TestApplication;
import com.obtazo.library.manager.CacheImageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.obtazo.library.widget.Host.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewsTest {
	private static final int RED = Color.RED, BLUE = Color.BLUE;
	private final Host host = new Host();

	/** A 100 px square, red left half and blue right half, centred unscaled in a 300 px view: 100..200. */
	private TouchImageView touchImage() {
		Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		b.eraseColor(BLUE);
		Paint red = new Paint();
		red.setColor(RED);
		new Canvas(b).drawRect(0, 0, 50, 100, red);
		TouchImageView v = new TouchImageView(host.activity);
		v.setScaleType(ImageView.ScaleType.CENTER);
		v.setImageBitmap(b);
		// Rendered once after layout, before any gesture.
		host.show(v, 300, 300).getMatrixBitmap();
		return v;
	}

	/** Two fingers around (150, 150), 50 px apart at 0 degrees, moved in 10 steps to the given spread and angle. */
	private static void twoFingers(TouchImageView v, float spread, double degrees) {
		// The first finger goes down alone, then the second is added as pointer index 1.
		fingers(v, MotionEvent.ACTION_DOWN, 125, 150);
		// The pointer index is shifted into the action, so this is the second finger going down at
		// (175, 150).
		fingers(v, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 125, 150, 175, 150);
		for (int i = 0; i <= 10; i++) {
			double a = Math.toRadians(degrees * i / 10);
			// r is half the spread, moving linearly from 25 to spread / 2; at i = 5 with spread
			// 100, r = (50 + 25) / 2 = 37.5, so the fingers sit at 112.5 and 187.5 when the angle
			// is 0.
			float r = (50 + (spread - 50) * i / 10) / 2, dx = (float) (r * Math.cos(a)), dy = (float) (r * Math.sin(a));
			fingers(v, MotionEvent.ACTION_MOVE, 150 - dx, 150 - dy, 150 + dx, 150 + dy);
		}
		// A single pair, so the UP carries one pointer and ends the gesture.
		fingers(v, MotionEvent.ACTION_UP, 150, 150);
	}

	@Test
	public void touchImageDragMovesTheImageAndSnapsBackIntoTheView() {
		TouchImageView v = touchImage();
		// Dragging 50 px right moves the image to 150..250: x 120 is now empty (transparent 0),
		// and x 160 is in the red half at 150..200.
		drag(v, 150, 150, 200, 150);
		Bitmap b = v.getMatrixBitmap();
		assertEquals(0, b.getPixel(120, 150));
		assertEquals(RED, b.getPixel(160, 150));
		// A further 100 px would put the image at 250..350, past the right edge; after snapping
		// back it sits at 200..300. That gives empty at 190, red at 210 and blue at 295.
		drag(v, 150, 150, 250, 150);
		// Lets the snap-back animation finish before reading pixels.
		idleFor(300);
		b = v.getMatrixBitmap();
		assertEquals(0, b.getPixel(190, 150));
		assertEquals(RED, b.getPixel(210, 150));
		assertEquals(BLUE, b.getPixel(295, 150));
	}

	@Test
	public void touchImageWithoutNeedBackStaysOutAndUntouchableStaysPut() {
		TouchImageView v = touchImage();
		v.setNeedBack(false);
		// Without snapping back the image stays at 250..350, so x 260 stays red.
		drag(v, 150, 150, 300, 150);
		idleFor(300);
		assertEquals(RED, v.getMatrixBitmap().getPixel(260, 150));
		v.setTouchable(false);
		// Once untouchable, the drag back to the left leaves the image where it was.
		drag(v, 150, 150, 0, 150);
		assertEquals(RED, v.getMatrixBitmap().getPixel(260, 150));
	}

	@Test
	public void touchImagePinchZooms() {
		TouchImageView v = touchImage();
		// The spread goes from 50 to 100, doubling the scale about the centre: the image covers
		// 50..250, with red on 50..150 and blue on 150..250.
		twoFingers(v, 100, 0);
		idleFor(300);
		Bitmap b = v.getMatrixBitmap();
		assertEquals(RED, b.getPixel(60, 150));
		assertEquals(BLUE, b.getPixel(240, 150));
	}

	@Test
	public void touchImageZoomsWhileTurningHalfARound() {
		TouchImageView v = touchImage();
		v.setNeedRotate(true);
		// A half turn with a 2x zoom swaps the halves: blue on the left and red on the right.
		twoFingers(v, 100, 180);
		Bitmap b = v.getMatrixBitmap();
		assertEquals(BLUE, b.getPixel(60, 150));
		assertEquals(RED, b.getPixel(240, 150));
	}

	@Test
	public void touchImageFitsANewImageAfresh() {
		TouchImageView v = new TouchImageView(host.activity);
		v.setImageBitmap(solid(RED));
		host.show(v, 300, 300).getMatrixBitmap();
		Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(RED);
		Paint blue = new Paint();
		blue.setColor(BLUE);
		// Blue covers bitmap 100..300 on both axes, so view pixel (150, 150) is blue when the new
		// 300 px bitmap fills the 300 px view at scale 1.
		new Canvas(b).drawRect(100, 100, 300, 300, blue);
		v.setImageBitmap(b);
		assertEquals(BLUE, v.getMatrixBitmap().getPixel(150, 150));
	}

	@Test
	public void touchImageRotatesOnlyWithNeedRotate() {
		TouchImageView v = touchImage();
		// With needRotate off, a quarter turn at a constant spread leaves the image unchanged, and
		// (175, 125) stays in the blue half.
		twoFingers(v, 50, 90);
		assertEquals(BLUE, v.getMatrixBitmap().getPixel(175, 125));
		v.setNeedRotate(true);
		// A quarter turn clockwise on screen moves the red left half to the top and the blue half
		// to the bottom.
		twoFingers(v, 50, 90);
		idleFor(300);
		Bitmap b = v.getMatrixBitmap();
		assertEquals(RED, b.getPixel(175, 125));
		assertEquals(BLUE, b.getPixel(125, 175));
	}

	private static Bitmap solid(int color) {
		Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	private static Bitmap cut(RoundImageView v) {
		// Waits up to 5 s of real time for the cut drawable to be set.
		poll(5000, () -> v.getDrawable() != null);
		return draw(v);
	}

	@Test
	public void roundImageFromXmlIsACircleWithItsStroke() {
		RoundImageView v = host.show(new RoundImageView(host.activity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.src, "@android:drawable/bottom_bar").addAttribute(R.attr.isCircle, "true")
				.addAttribute(R.attr.strokeWidth, "4px").addAttribute(R.attr.strokeColor, "#ff0000").build()), 100, 100);
		Bitmap b = cut(v);
		assertEquals(0, b.getPixel(3, 3));
		assertEquals(RED, b.getPixel(50, 3));
		// The centre shows the image, fully opaque and not the stroke colour.
		assertEquals(255, Color.alpha(b.getPixel(50, 50)));
		assertNotEquals(RED, b.getPixel(50, 50));
	}

	@Test
	public void roundImageFromCodeHasRoundCorners() {
		RoundImageView v = host.show(new RoundImageView(host.activity), 100, 100);
		v.setImageBitmap(solid(Color.GREEN));
		Bitmap b = cut(v);
		// Built in code, the view rounds the corners off but keeps the middle of each edge.
		assertEquals(0, b.getPixel(0, 0));
		assertEquals(0, b.getPixel(99, 99));
		assertEquals(Color.GREEN, b.getPixel(50, 0));
		assertEquals(Color.GREEN, b.getPixel(50, 50));
	}

	@Test
	public void roundImageRoundsADrawableThatIsNoBitmap() {
		RoundImageView v = host.show(new RoundImageView(host.activity), 100, 100);
		// A GradientDrawable is not a bitmap drawable, yet it is still drawn and rounded.
		GradientDrawable d = new GradientDrawable();
		d.setColor(Color.GREEN);
		d.setSize(100, 100);
		v.setImageDrawable(d);
		Bitmap b = cut(v);
		assertEquals(0, b.getPixel(0, 0));
		assertEquals(Color.GREEN, b.getPixel(50, 50));
	}

	@Test
	public void roundImageShowsTheBitmapSetWhileTheLastWasCut() throws Exception {
		RoundImageView v = host.show(new RoundImageView(host.activity), 100, 100);
		// The worker takes the red one and waits for the cache while blue is set.
		synchronized (CacheImageManager.imageCache) {
			v.setImageBitmap(solid(RED));
			Thread.sleep(300);
			v.setImageBitmap(solid(BLUE));
		}
		// After the lock is released, the later blue bitmap must win over the result from the red
		// one.
		run(1000);
		assertEquals(BLUE, draw(v).getPixel(50, 50));
	}

	@Test
	public void foregroundIsDrawnOverTheImage() {
		ForegroundImageView v = host.show(new ForegroundImageView(host.activity), 100, 100);
		v.setImageBitmap(solid(Color.WHITE));
		// An opaque green foreground fully covers the white image.
		v.setForegroundColor(0xff00ff00);
		assertEquals(Color.GREEN, draw(v).getPixel(50, 50));
	}

	@Test
	public void defaultForegroundDarkensThePressedImage() {
		ForegroundImageView v = host.show(new ForegroundImageView(host.activity, Robolectric.buildAttributeSet().build()), 100, 100);
		v.setImageBitmap(solid(Color.WHITE));
		// A click listener makes the view clickable, so the key event below can press it.
		v.setOnClickListener(x -> { });
		assertEquals(Color.WHITE, draw(v).getPixel(50, 50));
		// DPAD_CENTER down sets the pressed state, which the default foreground darkens to the
		// expected pressed colour.
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		assertEquals(0xffcccccc, draw(v).getPixel(50, 50));
	}

	@Test
	public void strokeImageDrawsItsHairlineAndGroupAvatarNothing() {
		StrokeImageView s = host.show(new StrokeImageView(host.activity, Robolectric.buildAttributeSet().build()), 100, 100);
		s.setImageBitmap(solid(Color.WHITE));
		// FIT_XY stretches the image over the whole view, so the edge columns 0 and 99 show the
		// stroke and the centre stays white.
		s.setScaleType(ImageView.ScaleType.FIT_XY);
		Bitmap b = draw(s);
		assertNotEquals(Color.WHITE, b.getPixel(0, 50));
		assertNotEquals(Color.WHITE, b.getPixel(99, 50));
		assertEquals(Color.WHITE, b.getPixel(50, 50));
		GroupAvatarImageView g = host.show(new GroupAvatarImageView(host.activity, Robolectric.buildAttributeSet().build()), 100, 100);
		assertEquals(100, g.getWidth());
		// With no images set, the group avatar draws nothing: the centre stays transparent.
		assertEquals(0, draw(g).getPixel(50, 50));
	}
}
