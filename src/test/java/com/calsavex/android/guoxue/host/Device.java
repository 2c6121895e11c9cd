package com.calsavex.android.guoxue.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;

import com.calsavex.android.guoxue.HomeActivity;
import com.calsavex.android.guoxue.LaunchActivity;
import com.calsavex.android.guoxue.R;
import com.calsavex.android.guoxue.manager.MusicManager;
import com.calsavex.android.guoxue.model.MusicProvider;
import com.calsavex.android.guoxue.service.MusicService;
import com.calsavex.android.guoxue.utils.MediaIDHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.time.Duration;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import butterknife.internal.DebouncingOnClickListener;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for a test or a start harness: the music service bound for
 * MediaBrowserCompat, and the media player's decoder for the shipped clips. The media session
 * relay is listed in robolectric.properties.
 */
public final class Device {
    private Device() {
    }

    /**
     * Call before the app connects (e.g. before LaunchActivity is built). Returns the service.
     */
    public static MusicService start() {
        Application app = RuntimeEnvironment.getApplication();
        // Each test has a new application: the manager made for an earlier one is dropped.
        ReflectionHelpers.setStaticField(MusicManager.class, "instance", null);
        RelayMediaSession.clear();
        addClips(app);
        ComponentName component = new ComponentName(app, MusicService.class);
        Intent intent = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component);
        MusicService service = Robolectric.setupService(MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
        return service;
    }

    /**
     * Opens the app from LaunchActivity as a user does (after start()), runs the clock through
     * the splash and returns the home screen, past its entry delay.
     */
    public static HomeActivity openHome() {
        Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        run(1600);
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        run(600);
        return activity;
    }

    /**
     * Animation frames run only as the clock moves (1 ms apart), so an endless animation can't
     * keep idle() running; butterknife's click re-enable message, lost when a test ends, is reset.
     */
    public static void pauseFrames() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
    }

    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Media info for each catalog clip and the welcome clip, under both names a clip is opened
     * by: setDataSource(context, "android.resource://pkg/raw/name") and
     * MediaPlayer.create(context, resId), which opens "android.resource://pkg/resId".
     */
    private static void addClips(Application app) {
        MusicProvider provider = new MusicProvider(app);
        for (MediaBrowserCompat.MediaItem genre : provider.getChildren(MediaIDHelper.MEDIA_ID_MUSICS_BY_GENRE, app.getResources())) {
            for (MediaBrowserCompat.MediaItem track : provider.getChildren(genre.getMediaId(), app.getResources())) {
                String musicId = MediaIDHelper.extractMusicIDFromMediaID(track.getMediaId());
                long duration = provider.getMusic(musicId).getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                addClip(app, provider.getMusicSource(musicId), (int) duration);
            }
        }
        addClip(app, app.getResources().getResourceEntryName(R.raw.guoxue_welcome), 1000);
    }

    private static void addClip(Application app, String name, int defaultDuration) {
        Resources res = app.getResources();
        int resId = res.getIdentifier(name, "raw", app.getPackageName());
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(clipDuration(res, resId, defaultDuration), 0);
        String prefix = "android.resource://" + app.getPackageName() + "/";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(prefix + "raw/" + name), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(prefix + resId), info);
    }

    // The clip's length in ms as its WAV header gives it, else defaultDuration.
    private static int clipDuration(Resources res, int resId, int defaultDuration) {
        try (InputStream in = new BufferedInputStream(res.openRawResource(resId));
             AudioInputStream audio = AudioSystem.getAudioInputStream(in)) {
            AudioFormat format = audio.getFormat();
            return (int) (audio.getFrameLength() * 1000 / format.getFrameRate());
        } catch (Exception e) {
            return defaultDuration;
        }
    }
}
