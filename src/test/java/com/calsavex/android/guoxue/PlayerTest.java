/*
 * Drives the app's playback screens through Robolectric, from the home screen into the player, the
 * radio mode and the search dialog, and checks what each screen shows and what the music manager
 * plays. setUp builds a fresh device for each test in a fixed order: frames are paused, the
 * service is started and bound before the app connects, then home is opened through the launch
 * screen. The helpers that act (play, click, key, open) then advance the main looper's fake clock,
 * so posted work and playback position move only by the amounts given. Tracks are addressed by
 * media ids of the form __BY_GENRE__/genre|number.
 */
package com.calsavex.android.guoxue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calsavex.android.guoxue.host.Device;
import com.calsavex.android.guoxue.manager.MusicManager;
import com.calsavex.android.guoxue.service.MusicService;
import com.calsavex.android.guoxue.utils.MediaIDHelper;
import com.calsavex.android.guoxue.widget.SearchMusicDialog;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Returned by Device.start(); shownFor reaches into its media session to push a chosen
     * playback state.
     */
    private MusicService service;
    private ShadowApplication app;
    /**
     * Home screen opened in setUp, already past its entry delay; tests click and press keys on it
     * directly.
     */
    private HomeActivity home;
    /**
     * Device.start() drops any manager left from an earlier test, so this singleton belongs to the
     * current application.
     */
    private MusicManager manager;

    @Before
    public void setUp() {
        // Must come before any activity is built, so an endless animation cannot keep the looper
        // busy.
        Device.pauseFrames();
        // Binds the service before openHome's launch screen connects to it.
        service = Device.start();
        app = shadowOf(RuntimeEnvironment.getApplication());
        home = Device.openHome();
        manager = MusicManager.getInstanse();
    }

    /**
     * Moves the main looper's fake clock forward by millis, running each message that falls due in
     * that span.
     */
    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Builds the media id, e.g. play("经部", 6) gives __BY_GENRE__/经部|6, which tests later compare
     * with currentPlayingMusicId; the 10 ms run lets the request be handled.
     */
    private void play(String genre, int track) {
        manager.playMusic("__BY_GENRE__/" + genre + "|" + track);
        run(10);
    }

    /**
     * Takes the intent of the last started activity, fails unless it targets cls, and builds the
     * activity from that same intent so its extras arrive; the 600 ms run lets work posted on
     * start complete. Each call consumes one started intent.
     */
    private <T extends Activity> T open(Class<T> cls) {
        Intent intent = app.getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        run(600);
        return activity;
    }

    /**
     * The playing bar on home starts the player screen.
     */
    private MusicPlayActivity openPlayer() {
        click(home, R.id.rl_playing);
        return open(MusicPlayActivity.class);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        run(10);
    }

    /**
     * Dispatches both the down and the up event of one press, then lets 10 ms pass for whatever
     * the key posts.
     */
    private static void key(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        run(10);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // What the player shows after a tick (its Timer ticks in real time, so one is sent here).
    private static String shown(MusicPlayActivity player) {
        // Message 100 is the player's tick; handling it refreshes the labels, seek bar and play
        // image at the current fake time.
        player.timeHandler.sendEmptyMessage(100);
        run(10);
        // Joins title, kind, track number, elapsed, total, bar progress and the play image's
        // drawable level, plus " spins" while the cover animates; tests expect level 1 when
        // playing and 11 when paused.
        return text(player, R.id.textViewMusicTitle) + " " + text(player, R.id.textViewMusicKind) + " "
                + text(player, R.id.tv_song_number) + " " + text(player, R.id.textViewLeft) + " "
                + text(player, R.id.textViewRight) + " " + ((SeekBar) player.findViewById(R.id.progressBarPlayer)).getProgress()
                + " " + ((ImageView) player.findViewById(R.id.imageViewPlay)).getDrawable().getLevel()
                + (player.findViewById(R.id.imageViewCover).getAnimation() != null ? " spins" : "");
    }

    /**
     * Media ids of what the provider has stored under key, in its order; used with the collect key
     * to see what was collected.
     */
    private List<String> stored(String key) {
        List<String> ids = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : manager.musicProvider.getStoredItems(key)) {
            ids.add(item.getMediaId());
        }
        return ids;
    }

    @Test
    public void playerShowsTheTrackFollowsPlaybackAndOpensRadio() {
        play("经部", 6);
        MusicPlayActivity player = openPlayer();
        assertEquals("论语·学而 经部 曲目编号:0006 00:00 00:02 0 1 spins", shown(player));
        run(500);
        // After 500 ms more, the bar reads 500 and the elapsed label 00:01.
        assertEquals("论语·学而 经部 曲目编号:0006 00:01 00:02 500 1 spins", shown(player));
        // The play image toggles: this first click pauses.
        click(player, R.id.imageViewPlay);
        assertFalse(manager.isPlaying());
        run(1000);
        // Paused for 1000 ms: time and bar stay put, level turns 11 and the cover stops spinning.
        assertEquals("论语·学而 经部 曲目编号:0006 00:01 00:02 500 11", shown(player));
        click(player, R.id.imageViewPlay);
        assertTrue(manager.isPlaying());
        assertEquals("论语·学而 经部 曲目编号:0006 00:01 00:02 500 1 spins", shown(player));
        click(player, R.id.imageViewNext);
        // Next goes from track 6 to track 7 and starts the time again at 00:00.
        assertEquals("论语·为政 经部 曲目编号:0007 00:00 00:01 0 1 spins", shown(player));
        click(player, R.id.imageViewPre);
        assertEquals("__BY_GENRE__/经部|6", manager.currentPlayingMusicId);
        assertEquals("论语·学而 经部 曲目编号:0006 00:00 00:02 0 1 spins", shown(player));

        // Both the radio button and the menu key start RadioActivity.
        click(player, R.id.buttonRadio);
        assertEquals(RadioActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        run(600);
        key(player, KeyEvent.KEYCODE_MENU);
        assertEquals(RadioActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nextAndPreviousWrapAtTheEndsOfTheQueue() {
        play("经部", 9);
        MusicPlayActivity player = openPlayer();
        // The test expects 9 to be the last and 6 the first track of this queue: next from 9 gives
        // 6, previous from 6 gives 9.
        click(player, R.id.imageViewNext);
        assertEquals("__BY_GENRE__/经部|6", manager.currentPlayingMusicId);
        assertEquals("论语·学而", text(player, R.id.textViewMusicTitle));
        click(player, R.id.imageViewPre);
        assertEquals("__BY_GENRE__/经部|9", manager.currentPlayingMusicId);
        assertEquals("论语·里仁", text(player, R.id.textViewMusicTitle));
    }

    /**
     * Pushes a playing state into the service's session, stamped 2500 ms in the past at speed 1,
     * with the total passed as buffered position, which is where the player is expected to read
     * it; returns the time, bar and image part of shown().
     */
    private String shownFor(MusicPlayActivity player, long position, long duration) {
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mSession");
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PLAYING, position, 1f, SystemClock.elapsedRealtime() - 2500)
                .setBufferedPosition(duration).build());
        run(10);
        // Cuts off the title, kind and number of track 6, which the pushed state leaves unchanged.
        return shown(player).substring("论语·学而 经部 曲目编号:0006 ".length());
    }

    @Test
    public void backingOutWhileATrackPlaysDropsTheTicksAlreadyQueued() {
        play("经部", 6);
        click(home, R.id.rl_playing);
        // Built through a controller, unlike open(), so the test can drive pause, stop and destroy
        // itself.
        ActivityController<MusicPlayActivity> controller = Robolectric.buildActivity(MusicPlayActivity.class, app.getNextStartedActivity()).setup();
        run(600);
        MusicPlayActivity player = controller.get();
        key(player, KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
        // A tick that the timer queued before the player went.
        player.timeHandler.sendEmptyMessage(100);
        // The queued tick is delivered during the 300 ms run after destroy, and backing out of the
        // player must leave the music playing.
        controller.pause().stop().destroy();
        run(300);
        assertTrue(manager.isPlaying());
    }

    @Test
    public void searchIconOpensTheDialogAndAHitPlaysInThisPlayer() {
        play("经部", 6);
        MusicPlayActivity player = openPlayer();
        click(player, R.id.iv_search_music);
        SearchMusicDialog dialog = (SearchMusicDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Enters 9 on the dialog's number pad and confirms; the hit plays in the open player, so
        // no activity is started and its title follows.
        dialog.findViewById(R.id.gl_numbers).findViewWithTag("9").performClick();
        dialog.findViewById(R.id.vw_parents_panel_ok).performClick();
        run(10);
        assertEquals("__BY_GENRE__/经部|9", manager.currentPlayingMusicId);
        assertFalse(dialog.isShowing());
        assertNull(app.getNextStartedActivity());
        assertEquals("论语·里仁", text(player, R.id.textViewMusicTitle));
    }

    @Test
    public void timesAndProgressComeFromThePlaybackState() {
        play("经部", 6);
        MusicPlayActivity player = openPlayer();
        // 3722500 plus the 2500 ms since the update is 3725000 ms, shown as 62:05; 3780000 ms is
        // 63:00; 3725000 * 1000 / 3780000 = 985.4 gives bar 985.
        assertEquals("62:05 63:00 985 1 spins", shownFor(player, 3722500, 3780000));
        // 202500 ms is past the 180000 ms total, so time is held at 03:00 and the bar at its full
        // 1000.
        assertEquals("03:00 03:00 1000 1 spins", shownFor(player, 200000, 180000));
        // A zero total shows 00:00 and bar 0 even though 2500 ms have passed since the update.
        assertEquals("00:00 00:00 0 1 spins", shownFor(player, 0, 0));
    }

    @Test
    public void collectToggleAddsThenRemovesTheTrackAndTellsTheLists() {
        // Counts broadcasts of the lists' update action; an array so the anonymous receiver can
        // change it.
        final int[] updates = {0};
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter("com.calsavex.guoxue.update.data"));
        play("经部", 7);
        MusicPlayActivity player = openPlayer();
        TextView status = player.findViewById(R.id.tv_collect_status);
        assertEquals("未收藏", status.getText().toString());
        click(player, R.id.tv_collect_status);
        assertEquals("已收藏", status.getText().toString());
        assertEquals(0xffcf6400, status.getCurrentTextColor());
        assertEquals(R.drawable.drawable_collect_selector, shadowOf(status.getCompoundDrawables()[1]).getCreatedFromResId());
        assertEquals("[__BY_GENRE__/经部|7]", stored(MediaIDHelper.MEDIA_ID_COLLECT_ITEM).toString());
        // Adding sends no update broadcast; removing below sends exactly one.
        assertEquals(0, updates[0]);
        click(player, R.id.tv_collect_status);
        assertEquals("未收藏", status.getText().toString());
        assertEquals(Color.BLACK, status.getCurrentTextColor());
        assertEquals(R.drawable.drawable_uncollect_selector, shadowOf(status.getCompoundDrawables()[1]).getCreatedFromResId());
        assertTrue(stored(MediaIDHelper.MEDIA_ID_COLLECT_ITEM).isEmpty());
        assertEquals(1, updates[0]);
    }

    @Test
    public void radioFromHomeMenuSkipsTogglesAndCollects() {
        play("经部", 7);
        // The menu key on home opens RadioActivity, which greets with a toast about its keys.
        key(home, KeyEvent.KEYCODE_MENU);
        RadioActivity radio = open(RadioActivity.class);
        assertEquals("您已进入收音机模式,按左键上一首，按右键下一首，按OK键暂停", ShadowToast.getTextOfLatestToast());
        // Right plays track 8, left goes back to 7, center toggles pause, and menu collects the
        // current track.
        key(radio, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("__BY_GENRE__/经部|8", manager.currentPlayingMusicId);
        key(radio, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("__BY_GENRE__/经部|7", manager.currentPlayingMusicId);
        key(radio, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(manager.isPlaying());
        key(radio, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(manager.isPlaying());
        key(radio, KeyEvent.KEYCODE_MENU);
        assertEquals("[__BY_GENRE__/经部|7]", stored(MediaIDHelper.MEDIA_ID_COLLECT_ITEM).toString());
    }

    @Test
    public void homeFollowsThePlayingTitleAndBackTwiceExits() {
        play("经部", 7);
        assertEquals("论语·为政", text(home, R.id.tv_playing_title));
        // Track 7 ends within 1100 ms and playback moves on to track 8, which the home bar
        // follows.
        run(1100);
        assertEquals("论语·八佾", text(home, R.id.tv_playing_title));
        // The first back only shows the exit toast; the second finishes home, stops MusicService
        // and ends playback.
        key(home, KeyEvent.KEYCODE_BACK);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        assertNull(app.getNextStoppedService());
        key(home, KeyEvent.KEYCODE_BACK);
        assertTrue(home.isFinishing());
        assertEquals(MusicService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertFalse(manager.isPlaying());
    }

    @Test
    public void cxLinkKeyZeroStopsTheMusicServiceAndOtherKeysDoNothing() {
        play("经部", 7);
        Context context = RuntimeEnvironment.getApplication();
        // The key arrives as a broadcast of ACTION_PRESS_KEY with int extra CX_LINK_KEY; 1 leaves
        // service and playback running, 0 is expected to stop both.
        context.sendBroadcast(new Intent(HomeActivity.ACTION_PRESS_KEY).putExtra("CX_LINK_KEY", 1));
        run(10);
        assertNull(app.getNextStoppedService());
        assertTrue(manager.isPlaying());
        context.sendBroadcast(new Intent(HomeActivity.ACTION_PRESS_KEY).putExtra("CX_LINK_KEY", 0));
        run(10);
        assertNotNull(app.getNextStoppedService());
        assertFalse(manager.isPlaying());
    }
}
