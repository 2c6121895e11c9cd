package com.calsavex.android.guoxue.utils;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays a short clip from res/raw once.
 */
public class RawPlayer {
    private static final String TAG = "RawPlayer";

    /**
     * Held while the clip plays, so the player is not collected before it ends.
     */
    private static MediaPlayer sPlayer;

    /**
     * Plays the clip with the application context. The listener is called once when the clip
     * ends or fails, including when the clip cannot be opened (its argument is then null), and
     * the player is released after it.
     */
    public static void playMp3(int rawResId, final MediaPlayer.OnCompletionListener listener) {
        MediaPlayer mp = null;
        try {
            mp = MediaPlayer.create(AppUtils.getApp(), rawResId);
        } catch (RuntimeException e) {
            Log.w(TAG, "playMp3: cannot open " + rawResId, e);
        }
        if (mp == null) {
            if (listener != null) listener.onCompletion(null);
            return;
        }
        final boolean[] done = new boolean[1];
        final MediaPlayer player = mp;
        sPlayer = player;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer p) {
                finish(player, done, listener);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer p, int what, int extra) {
                Log.w(TAG, "playMp3: error " + what + "/" + extra);
                finish(player, done, listener);
                // Handled: no completion call follows.
                return true;
            }
        });
        try {
            player.start();
        } catch (RuntimeException e) {
            Log.w(TAG, "playMp3: cannot start " + rawResId, e);
            finish(player, done, listener);
        }
    }

    private static void finish(MediaPlayer player, boolean[] done, MediaPlayer.OnCompletionListener listener) {
        if (done[0]) return;
        done[0] = true;
        try {
            if (listener != null) listener.onCompletion(player);
        } finally {
            player.release();
            if (sPlayer == player) sPlayer = null;
        }
    }
}
