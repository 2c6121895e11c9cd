/*
 * Plays a full-screen remote-control mode over the shared MusicManager: a toast lists the keys on
 * entry, D-pad left and right go to the previous and next track, and D-pad center toggles play and
 * pause. Menu adds the current item to the collection. Other keys fall back to the default
 * Activity handling.
 */
package com.calsavex.android.guoxue;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.view.KeyEvent;
import android.widget.Toast;

import com.calsavex.android.guoxue.manager.MusicManager;

public class RadioActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio);
        // The toast names the keys handled in onKeyDown below, so if the key mapping changes the
        // text must change too.
        showToast("您已进入收音机模式,按左键上一首，按右键下一首，按OK键暂停");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stays true for the four handled keys so the event is consumed, and takes the superclass
        // result for any other key, so back still closes the screen.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                MusicManager.getInstanse().musicPre();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                MusicManager.getInstanse().musicNext();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // The action is chosen from MusicManager's current state rather than a local flag,
                // so a toggle started on another screen is still respected.
                if (MusicManager.getInstanse().isPlaying()) {
                    MusicManager.getInstanse().musicPause();
                } else {
                    MusicManager.getInstanse().musicPlay();
                }
                isPause = !isPause;
                break;
            case KeyEvent.KEYCODE_MENU:
                // Menu only adds the current item to the collection and gives no feedback.
                if (MusicManager.getInstanse() != null) {
                    MediaBrowserCompat.MediaItem mediaItem = MusicManager.getInstanse().getCurrentPlayingMediaItem();
                    MusicManager.getInstanse().addCollectMusicItem(mediaItem);
                }
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    boolean isPause;

    private void showToast(String mes) {
        Toast.makeText(this, mes, Toast.LENGTH_SHORT).show();
    }
}
