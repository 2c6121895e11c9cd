/*
 * Exercises AbsActivity through Host and its subclass Other. start builds each activity up to
 * resumed and keeps its controller, so destroy can tear all of them down and reset the static
 * AbsActivityCompat.instance after every test. Host shows a TextView with id txtTitle, registers
 * two Photo listeners, writes back presses and menu selections into calls, and stores the uptime
 * of onPostCreate so a test can idle to just before the end of the period in which keys, finish
 * and launches are held.
 */
package com.obtazo.library.abs;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obtazo.library.R;
import com.obtazo.library.TestApplication;
import com.obtazo.library.TestUi;
import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.interfaces.ActivityInterface;
import com.obtazo.library.interfaces.OnActivityResultListener;
import com.obtazo.library.interfaces.OnInstanceStateListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AbsActivityTest {
	/** Registers itself the way PhotoManager does, and drops itself after one result. */
	static class Photo implements OnInstanceStateListener, OnActivityResultListener {
		final List<String> calls;

		Photo(Host host) {
			// Host creates two Photos, so the expected lists contain each restore and each result
			// twice.
			calls = host.calls;
			host.addOnInstanceStateListener(this);
			host.addOnActivityResultListeners(this);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putString("photo", "a.jpg");
		}

		@Override
		public void onRestoreInstanceState(Bundle savedInstanceState) {
			calls.add("restore " + savedInstanceState.getString("photo"));
		}

		@Override
		public void onActivityResult(ActivityInterface activity, int requestCode, int resultCode, Intent data) {
			calls.add("result " + requestCode + " " + data.getStringExtra("path"));
			// The listener removes itself while being called, so removal during delivery is part
			// of what is tested.
			activity.removeOnActivityResultListener(this);
		}
	}

	public static class Host extends AbsActivity {
		final List<String> calls = new ArrayList<>();
		long postCreated;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			TextView title = new TextView(this);
			title.setId(R.id.txtTitle);
			setContentView(title);
			new Photo(this);
			new Photo(this);
		}

		@Override
		protected void onPostCreate(Bundle savedInstanceState) {
			super.onPostCreate(savedInstanceState);
			postCreated = SystemClock.uptimeMillis();
		}

		@Override
		public void onBackPressed() {
			calls.add("back");
			super.onBackPressed();
		}

		@Override
		public void onCreateMenuDialog(ContextMenuDialog dialog, View source) {
			dialog.add(1, 2, "收藏");
		}

		@Override
		public void onMemuDialogItemSelected(View source, CharSequence title, int groupId, int itemId, int position) {
			// The last field tells whether the source view came back unchanged, e.g. "收藏 1 2 3
			// true" for the decor view at position 3.
			calls.add(title + " " + groupId + " " + itemId + " " + position + " " + (source == getDecorView()));
		}
	}

	public static class Other extends Host {
	}

	private final List<ActivityController<?>> controllers = new ArrayList<>();

	private <A extends Host> A start(Class<A> cls) {
		controllers.add(Robolectric.buildActivity(cls).setup());
		return cls.cast(controllers.get(controllers.size() - 1).get());
	}

	@After
	public void destroy() {
		for (ActivityController<?> controller : controllers) {
			controller.pause().stop().destroy();
		}
		// instance is static, so a hook set by one test would reach later tests without this
		// reset.
		AbsActivityCompat.instance = null;
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static boolean key(Host host, int keyCode) {
		return host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	private static void fling(Host host, float fromX) {
		long t = SystemClock.uptimeMillis();
		// A 140 px right swipe over 20 ms with 4 px of vertical drift; fromX decides whether it
		// starts at the left edge.
		host.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		host.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, fromX + 70, 102, 0));
		host.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, fromX + 140, 104, 0));
	}

	@Test
	public void gateHoldsKeysFinishAndLaunchesForAnimationTime() {
		Host host = start(Host.class);
		Intent intent = new Intent(host, Other.class);
		// Idles postCreated + 499 − now: with onPostCreate at 1000 and now 1000 that is 499 ms,
		// leaving the clock one millisecond before the 500 ms mark, where a left key is still
		// consumed and finish and launch are held.
		idle(host.postCreated + 499 - SystemClock.uptimeMillis());
		assertTrue(key(host, KeyEvent.KEYCODE_DPAD_LEFT));
		host.finish();
		host.startActivity(intent);
		assertFalse(host.isFinishing());
		assertNull(shadowOf(host).getNextStartedActivity());

		// One more millisecond ends the period, so the same calls now go through.
		idle(1);
		assertFalse(key(host, KeyEvent.KEYCODE_DPAD_LEFT));
		host.startActivity(intent);
		assertSame(intent, shadowOf(host).getNextStartedActivity());
		host.finish();
		assertTrue(host.isFinishing());
	}

	@Test
	public void startingATrackedClassFinishesItUnlessNotReordering() {
		Host old = start(Host.class);
		Other other = start(Other.class);
		// Idling 500 ms first keeps the launch out of the hold period.
		idle(500);
		// With false the running Host is left alone; the plain overload below finishes it.
		other.startActivity(new Intent(other, Host.class), false);
		assertFalse(old.isFinishing());
		assertNotNull(shadowOf(other).getNextStartedActivity());

		idle(500);
		other.startActivity(new Intent(other, Host.class));
		assertTrue(old.isFinishing());
	}

	@Test
	public void fastRightFlingFromLeftEdgeIsBack() {
		Host host = start(Host.class);
		idle(500);
		// A swipe from x=160 does nothing, while the same swipe from x=10 counts as back.
		fling(host, 160);
		assertFalse(host.isFinishing());
		fling(host, 10);
		assertEquals("[back]", host.calls.toString());
		assertTrue(host.isFinishing());
	}

	@Test
	public void instanceStateAndResultListenersAreCalled() {
		start(Host.class);
		// recreate saves the old Host's state and builds a new Host, whose two new Photos each
		// restore the saved value.
		ActivityController<?> controller = controllers.get(0).recreate();
		Host host = (Host) controller.get();
		assertEquals("[restore a.jpg, restore a.jpg]", host.calls.toString());
		idle(500);
		Intent request = new Intent(host, Other.class);
		host.startActivityForResult(request, 7);
		Intent data = new Intent().putExtra("path", "b.jpg");
		shadowOf(host).receiveResult(request, Host.RESULT_OK, data);
		shadowOf(host).receiveResult(request, Host.RESULT_OK, data);
		assertEquals("[restore a.jpg, restore a.jpg, result 7 b.jpg, result 7 b.jpg]", host.calls.toString());
	}

	@Test
	public void setTitleWritesTxtTitle() {
		Host host = start(Host.class);
		host.setTitle("论语");
		assertEquals("论语", ((TextView) host.findViewById(R.id.txtTitle)).getText().toString());
	}

	@Test
	public void volumeKeysAdjustMusicStreamDuringGate() {
		Host host = start(Host.class);
		// The keys are sent right after start, inside the hold period; each moves STREAM_MUSIC by
		// one step, 5 to 6, then to 4 after two downs.
		AudioManager audio = AbsFragmentActivity.audio;
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		assertTrue(key(host, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(key(host, KeyEvent.KEYCODE_VOLUME_DOWN) && key(host, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void showMenuDialogShowsWhatOnCreateMenuDialogFills() {
		Host host = start(Host.class);
		host.showMenuDialog(host.getDecorView(), 3);
		TestUi.menuRow(0).performClick();
		assertEquals("[收藏 1 2 3 true]", host.calls.toString());
	}

	@Test
	public void managerTracksFindsAndFinishesScreens() {
		Host host = start(Host.class);
		Other other = start(Other.class);
		AbsActivityManager manager = AbsActivityManager.getInstance();
		assertSame(other, manager.getCurrentActivity());
		assertSame(host, manager.getAcitivity(Host.class.getName()));
		assertSame(other, manager.getAcitivity(Other.class.getName()));
		// finishActivities only marks both as finishing; the manager drops Other once its activity
		// is destroyed.
		manager.finishActivities();
		assertTrue(host.isFinishing() && other.isFinishing());
		// Taking the controller out of the list keeps destroy from tearing it down a second time.
		controllers.remove(1).pause().stop().destroy();
		assertNull(manager.getAcitivity(Other.class.getName()));
	}

	@Test
	public void compatInstanceReceivesOnCreateAndOnSetContentView() {
		final List<Object> calls = new ArrayList<>();
		// Set before start because the hook is called during onCreate and setContentView.
		AbsActivityCompat.instance = new AbsActivityCompat() {
			@Override
			public void onCreate(ActivityInterface context, Bundle savedInstanceState) {
				calls.add(context);
			}

			@Override
			public void onSetContentView(ActivityInterface context) {
				calls.add(context.getDecorView());
			}
		};
		Host host = start(Host.class);
		assertEquals(Arrays.asList(host, host.getDecorView()), calls);
	}
}
