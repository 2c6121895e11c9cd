/*
 * Tests the number search dialog opened by clicking the home screen's search area: digits come
 * from the on-screen grid, whose buttons are found by their digit tag, and from key events; a
 * delete button and DEL remove the last digit; DPAD_CENTER or the OK view confirms. Each test
 * starts with the dialog shown on a fresh home screen, and each helper follows its action with 10
 * ms of fake time so posted work runs.
 */
package com.calsavex.android.guoxue.widget;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.calsavex.android.guoxue.HomeActivity;
import com.calsavex.android.guoxue.MusicPlayActivity;
import com.calsavex.android.guoxue.R;
import com.calsavex.android.guoxue.host.Device;
import com.calsavex.android.guoxue.manager.MusicManager;
import com.calsavex.android.guoxue.utils.MediaIDHelper;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchMusicDialogTest {
    private ShadowApplication app;
    private HomeActivity home;
    private MusicManager manager;
    private SearchMusicDialog dialog;

    @Before
    public void setUp() {
        Device.pauseFrames();
        Device.start();
        app = shadowOf(RuntimeEnvironment.getApplication());
        home = Device.openHome();
        manager = MusicManager.getInstanse();
        home.findViewById(R.id.rl_search).performClick();
        run(10);
        // The cast assumes the search click left a SearchMusicDialog as the latest dialog;
        // otherwise setUp throws.
        dialog = (SearchMusicDialog) ShadowDialog.getLatestDialog();
    }

    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void key(int keyCode) {
        // A down and an up event are both sent, as in a real key press.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        run(10);
    }

    private void click(int id) {
        dialog.findViewById(id).performClick();
        run(10);
    }

    private String typed() {
        return ((TextView) dialog.findViewById(R.id.et_track_number)).getText().toString();
    }

    @Test
    public void digitsFromKeysAndRemoteThenCentrePlaysTheTrackAndOpensThePlayer() {
        dialog.findViewById(R.id.gl_numbers).findViewWithTag("1").performClick();
        key(KeyEvent.KEYCODE_2);
        assertEquals("12", typed());
        click(R.id.vw_password_del);
        assertEquals("1", typed());
        key(KeyEvent.KEYCODE_DEL);
        assertEquals("", typed());
        key(KeyEvent.KEYCODE_0);
        key(KeyEvent.KEYCODE_0);
        key(KeyEvent.KEYCODE_0);
        dialog.findViewById(R.id.gl_numbers).findViewWithTag("7").performClick();
        // The field keeps the leading zeros, yet confirming 0007 picks the item whose id ends in
        // |7.
        assertEquals("0007", typed());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("__BY_GENRE__/经部|7", manager.currentPlayingMusicId);
        assertTrue(manager.isPlaying());
        // The played item must come first in the recently played list.
        assertEquals("__BY_GENRE__/经部|7", manager.musicProvider.getStoredItems(MediaIDHelper.MEDIA_ID_MUSICS_BY_RECENTLY).get(0).getMediaId());
        assertEquals(MusicPlayActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void blankDoesNothingAndUnknownStaysOpen() throws InterruptedException {
        // OK with an empty field must do nothing: no toast, no playback, and the dialog stays
        // open.
        click(R.id.vw_parents_panel_ok);
        assertTrue(dialog.isShowing());
        assertNull(manager.currentPlayingMusicId);
        assertNull(ShadowToast.getTextOfLatestToast());

        key(KeyEvent.KEYCODE_9);
        key(KeyEvent.KEYCODE_9);
        click(R.id.vw_parents_panel_ok);
        // The lookup's toast is awaited by real sleeping, up to 200 × 10 ms, about 2 s;
        // Thread.sleep moves no fake time, so only work done off the main looper can end this
        // wait.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
        }
        assertEquals("未找到歌曲", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(manager.currentPlayingMusicId);
        assertNull(app.getNextStartedActivity());
    }
}
