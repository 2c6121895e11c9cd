/*
 * Plays one audio clip at a time through a single reused MediaPlayer, toggling it off when the
 * same clip is requested again. With external storage the clip plays from its local copy, or a
 * download starts and playback is skipped; playingAudio tracks the current clip, and stop, also
 * called on completion, resets the player and notifies the listener. A listener set by a callback
 * overload stays for later calls that pass none.
 */
package com.obtazo.library.manager;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.ToastUtil;

import java.io.File;

public final class AudioPlayManager implements MediaPlayer.OnCompletionListener {
    private MediaPlayer mediaPlayer;
    public volatile String playingAudio;
    private AudioPlayListener audioPlayListener;

    /**
     * The same clip again stops it; a different clip first stops the old one, notifying the old
     * listener, before the new listener replaces it.
     */
    public void playOrStop(String media, AudioPlayListener callback) {
        if (playingAudio != null) {
            if (playingAudio.equals(media)) {
                stop();
                return;
            } else {
                stop();
            }
        }
        audioPlayListener = callback;
        play(media);
    }

    public void playOrStop(String media) {
        if (playingAudio != null) {
            if (playingAudio.equals(media)) {
                stop();
                return;
            } else {
                stop();
            }
        }
        play(media);
    }

    public void play(String media, AudioPlayListener callback) {
        audioPlayListener = callback;
        play(media);
    }

    public void play(String media) {
        // 有外部存储器时，本地文件不存在则先下载
        if (AbsApplication.hasSdCard()) {
            String fileDir = getFileFullName(media);
            if (!new File(fileDir).exists()) {
                FileDownLoadManager.download(media);
                ToastUtil.showErrorToast("音频文件下载中，请稍候");
                return;
            }
        }
        // Without external storage the media string goes to the player as given.
        String fileDir = AbsApplication.hasSdCard() ? getFileFullName(media) : media;
        // Set before preparing so stop can act on this clip; the catch clears it on failure.
        playingAudio = media;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(this);
        }
        try {
            mediaPlayer.setDataSource(fileDir);
            // prepare is synchronous and blocks the calling thread until the source is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
            if (audioPlayListener != null) {
                audioPlayListener.onPlayStart();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (audioPlayListener != null) {
                audioPlayListener.onFailed("出错啦~~");
            }
            playingAudio = null;
            // reset returns the player to idle so the next setDataSource is accepted.
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    private static String getFileFullName(String media) {
        if (media == null) {
            return null;
        }
        // Only strings starting with http are mapped; local paths pass through unchanged.
        if (media.startsWith("http")) {
            media = FileUtil.urlToFilename(media);
        }
        return media;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A natural end goes through stop, so the listener gets onPlayComplete as for a manual
        // stop.
        stop();
    }

    public void stop() {
        // When nothing plays, stop does nothing, so repeated calls notify once.
        if (playingAudio != null) {
            playingAudio = null;
            mediaPlayer.stop();
            mediaPlayer.reset();
            if (audioPlayListener != null) {
                audioPlayListener.onPlayComplete();
            }
        }
    }

    public void destory() {
        if (mediaPlayer != null) {
            // release is handed to the cache pool so the caller does not wait for it.
            ThreadPoolManager.cacheExecute(new Runnable() {
                @Override
                public void run() {
                    try {
                        mediaPlayer.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public interface AudioPlayListener {
        void onPlayStart();

        void onPlayComplete();

        void onFailed(String msg);
    }
}
