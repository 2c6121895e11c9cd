/*
 * Runs the launch screens under Robolectric, using the main looper's virtual clock as a timer and
 * reading started activities and stopped services from the shadow application. Each test builds an
 * activity with setup(), moves the clock to chosen times and checks what has happened by then. The
 * plain splash connects the media controller and opens Home between 1400 and 1600 ms. A back press
 * stops MusicService instead. The "silence" extra delays the connection past 500 ms and is passed
 * on to Home, which then starts RadioActivity. The market screen counts down from 3 before it
 * opens Home.
 */
package com.calsavex.android.guoxue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.TextView;

import com.calsavex.android.guoxue.host.Device;
import com.calsavex.android.guoxue.manager.MusicManager;
import com.calsavex.android.guoxue.service.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * getNextStartedActivity and getNextStoppedService each remove the entry they return, so every
     * recorded start or stop is checked once and a later null means nothing new happened.
     */
    private ShadowApplication app;

    @Before
    public void setUp() {
        Device.start();
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * Moves the looper clock forward by millis and runs every task that comes due, so delayed
     * posts fire without real waiting; the times across one test add up.
     */
    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launchShowsVersionAndOpensHomeWithServiceConnected() {
        Activity launch = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals("版本号：1.0", ((TextView) launch.findViewById(R.id.versionTextView)).getText().toString());
        // At 1400 ms nothing has been started yet, but the media controller is already connected.
        run(1400);
        assertNull(app.getNextStartedActivity());
        assertNotNull(MusicManager.getInstanse().getMediaController());
        // 200 ms more, 1600 ms in total, is enough for Home to be started and the splash to
        // finish.
        run(200);
        assertEquals(HomeActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertTrue(launch.isFinishing());
    }

    @Test
    public void backOnTheSplashStopsTheServiceAndDropsTheTaskOpeningHome() {
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Back is pressed 600 ms in, well before Home would open.
        run(600);
        launch.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        launch.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(MusicService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        // After the teardown, no task on the main looper may be scheduled later than the current
        // time, so nothing is left pending that would open Home.
        launch.pause().stop().destroy();
        // Robolectric records no start from a destroyed activity, so the queue shows the task.
        assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis());
    }

    @Test
    public void silenceConnectsAfterTheWelcomeClipAndHomeOpensRadio() {
        // With silence set, the controller is still missing at 500 ms and present by 1500 ms, and
        // the extra reaches Home.
        Intent silence = new Intent(Intent.ACTION_MAIN).putExtra("silence", true);
        Robolectric.buildActivity(LaunchActivity.class, silence).setup();
        run(500);
        assertNull(MusicManager.getInstanse().getMediaController());
        run(1000);
        assertNotNull(MusicManager.getInstanse().getMediaController());
        Intent home = app.getNextStartedActivity();
        assertTrue(home.getBooleanExtra("silence", false));
        // Building Home from the intent the splash started is what makes it start RadioActivity at
        // once.
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        assertEquals(RadioActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void marketCountsDownToHomeAndBackStopsTheServiceInstead() {
        Activity market = Robolectric.buildActivity(LaunchMarketActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        TextView time = market.findViewById(R.id.tv_time);
        // The countdown text starts at 3 and drops by one each 1000 ms; by 4100 ms Home has been
        // started.
        assertEquals("3 秒后进入", time.getText().toString());
        run(1000);
        assertEquals("2 秒后进入", time.getText().toString());
        run(3100);
        assertEquals(HomeActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

        // A second instance gets back at 600 ms: the service is stopped and the activity finishes.
        // After its teardown, 5000 more ms start nothing, so the countdown does not open Home.
        ActivityController<LaunchMarketActivity> second = Robolectric.buildActivity(LaunchMarketActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        run(600);
        second.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        second.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(MusicService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertTrue(second.get().isFinishing());
        second.pause().stop().destroy();
        run(5000);
        assertNull(app.getNextStartedActivity());
    }
}
