/*
 * Runs one app start in a single test: the chosen splash is built and resumed, fake time is
 * advanced until it starts another screen, and that intent, which must name HomeActivity, is used
 * to build the home screen. The test then prints what each screen shows, whether MusicManager
 * holds a media controller, the update answers taken from the log, any dialog still open and
 * whatever HomeActivity started next. Nothing is asserted beyond the class of the screen the
 * splash opens.
 */
package com.calsavex.android.guoxue.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsavex.android.guoxue.HomeActivity;
import com.calsavex.android.guoxue.LaunchActivity;
import com.calsavex.android.guoxue.LaunchMarketActivity;
import com.calsavex.android.guoxue.manager.MusicManager;
import com.obtazo.library.TestHttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user does, from LaunchActivity (or LaunchMarketActivity with -Dmarket=true,
 * "silence" with -Dsilence=true), lets the clock run through the splash and prints the home
 * screen, then the update check's answer and its dialog (see the README for the update server).
 * Only the device's part is done here: see Device.
 * Run: mvn -q test -Dtest=StartApp [-Dmarket=true] [-Dsilence=true]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        Device.start();
        boolean market = Boolean.getBoolean("market");
        // The silence flag travels as a boolean extra on the launch intent, false unless
        // -Dsilence=true is set.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("silence", Boolean.getBoolean("silence"));
        Class<? extends Activity> splashClass = market ? LaunchMarketActivity.class : LaunchActivity.class;
        Activity splash = Robolectric.buildActivity(splashClass, launch).setup().get();
        System.out.println(splash.getClass().getSimpleName() + " shows: " + texts(splash.getWindow().getDecorView()));
        // The splash gets 4100 ms of fake time with the market splash and 1600 ms otherwise before
        // runUntilStarted fails.
        Intent home = runUntilStarted(market ? 4100 : 1600);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Robolectric only records started activities, so HomeActivity is built here from the
        // recorded intent to keep its extras.
        Activity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("HomeActivity shows: " + texts(homeActivity.getWindow().getDecorView()));
        System.out.println("music service connected: " + (MusicManager.getInstanse().getMediaController() != null));
        // The update check answers on a real thread (see README: the update server).
        TestHttpServer.waitFor(() -> !updateAnswers().isEmpty());
        System.out.println("update check: " + updateAnswers());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog shows: " + texts(dialog.getWindow().getDecorView()));
        }
        // getNextStartedActivity takes intents off a queue, so the splash's intent consumed
        // earlier is not returned again.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            System.out.println("HomeActivity opened: " + next.getComponent().getShortClassName());
        }
    }

    /**
     * The 18 characters of "onUpdateReturned: " are cut off, so a log line "onUpdateReturned: 0"
     * gives "0".
     */
    private static List<String> updateAnswers() {
        return ShadowLog.getLogsForTag("kyl_HomeActivity").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("onUpdateReturned: ")).map(msg -> msg.substring(18)).collect(Collectors.toList());
    }

    /**
     * Steps the main looper 100 ms at a time; with 1600 ms that is at most 16 steps, and a screen
     * started in step k is found after k×100 ms.
     */
    private static Intent runUntilStarted(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
        }
        throw new AssertionError("no screen opened after " + millis + " ms");
    }

    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // Visibility is checked on the TextView alone, so a hidden ViewGroup's visible children
        // are still collected; texts come out depth first in child order, e.g. [Title][OK].
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            sb.append('[').append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                sb.append(texts(group.getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
