package com.calsavex.android.guoxue.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.calsavex.android.guoxue.model.MusicProvider;
import com.calsavex.android.guoxue.service.MusicService;
import com.calsavex.android.guoxue.utils.MediaIDHelper;
import com.obtazo.library.abs.AbsApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's access to the music service: the browser connection, the media controller, the
 * screens' listeners, and the recent and collected lists (kept by MusicProvider in
 * SharedPreferences).
 */
public class MusicManager {
    private static final String TAG = "kyl_MusicManager";
    // Longest recent list kept.
    private static final int RECENT_MAX = 100;

    private static MusicManager instance;

    /**
     * Screen listeners. Called on the main thread, never with null metadata, after the
     * manager's fields are updated.
     */
    public interface MediaControllerCallback {
        void onPlaybackStateChanged(@NonNull PlaybackStateCompat state);

        void onMetadataChanged(MediaMetadataCompat metadata);
    }

    public MusicProvider musicProvider;
    // Hierarchical media id of the playing track, e.g. "__BY_GENRE__/蒙学|7"; null before any.
    public String currentPlayingMusicId;
    // The last playback state: stamp (elapsedRealtime), position and duration, in ms.
    public long mLastPositionUpdateTime;
    public long mLastPosition;
    public long mDuration;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Set<MediaControllerCallback> mCallbacks = new LinkedHashSet<>();
    private MediaBrowserCompat mMediaBrowser;
    private MediaControllerCompat mMediaController;
    private ControllerCallback mControllerCallback;
    private boolean mConnecting;

    private MusicManager(AbsApplication app) {
        mContext = app.getApplicationContext();
        musicProvider = new MusicProvider(mContext);
    }

    /**
     * The process-wide instance, made on first use with the application context.
     */
    public static synchronized MusicManager getInstanse() {
        if (instance == null) {
            instance = new MusicManager(AbsApplication.getInstance());
        }
        return instance;
    }

    /**
     * Starts loading the catalog. Safe to call on every launch.
     */
    public void initContent() {
        musicProvider.retrieveMediaAsync(null);
    }

    /**
     * Connects to MusicService unless connected or connecting; the controller follows on
     * connection.
     */
    public void connectMusicService() {
        if (mConnecting || (mMediaBrowser != null && mMediaBrowser.isConnected())) {
            return;
        }
        mConnecting = true;
        mMediaBrowser = new MediaBrowserCompat(mContext, new ComponentName(mContext, MusicService.class),
                new ConnectionCallback(), null);
        mMediaBrowser.connect();
    }

    /**
     * Starts the service so it outlives the screens, and connects if not connected.
     */
    public void startService(Context context) {
        context.startService(new Intent(context, MusicService.class));
        connectMusicService();
    }

    /**
     * Stops playback and the started service. The connection stays, so the controller keeps
     * working and play can start again.
     */
    public void stopService() {
        if (isConnected()) {
            mMediaController.getTransportControls().stop();
        }
        mContext.stopService(new Intent(mContext, MusicService.class));
    }

    public MediaControllerCompat getMediaController() {
        return mMediaController;
    }

    /**
     * Adds a listener; each screen removes its own.
     */
    public void setMediaControllerCallback(MediaControllerCallback callback) {
        if (callback != null) {
            mCallbacks.add(callback);
        }
    }

    public void removeMediaControllerCallback(MediaControllerCallback callback) {
        mCallbacks.remove(callback);
    }

    private boolean isConnected() {
        return mMediaController != null && mMediaBrowser != null && mMediaBrowser.isConnected();
    }

    public void playMusic(String mediaId) {
        if (isConnected() && mediaId != null) {
            mMediaController.getTransportControls().playFromMediaId(mediaId, null);
        }
    }

    public void musicPlay() {
        if (isConnected()) {
            mMediaController.getTransportControls().play();
        }
    }

    public void musicPause() {
        if (isConnected()) {
            mMediaController.getTransportControls().pause();
        }
    }

    public void musicNext() {
        if (isConnected()) {
            mMediaController.getTransportControls().skipToNext();
        }
    }

    public void musicPre() {
        if (isConnected()) {
            mMediaController.getTransportControls().skipToPrevious();
        }
    }

    public boolean isPlaying() {
        if (!isConnected()) {
            return false;
        }
        PlaybackStateCompat state = mMediaController.getPlaybackState();
        return state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    /**
     * The playing track as a playable item with the id it is playing under, or null.
     */
    public MediaBrowserCompat.MediaItem getCurrentPlayingMediaItem() {
        if (mMediaController == null || currentPlayingMusicId == null) {
            return null;
        }
        MediaMetadataCompat metadata = mMediaController.getMetadata();
        if (metadata == null) {
            return null;
        }
        MediaDescriptionCompat description = metadata.getDescription();
        MediaDescriptionCompat item = new MediaDescriptionCompat.Builder()
                .setMediaId(currentPlayingMusicId)
                .setTitle(description.getTitle())
                .setSubtitle(description.getSubtitle())
                .build();
        return new MediaBrowserCompat.MediaItem(item, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * The catalog's track with this number, compared as a number ("7" and "0007" are the same),
     * or null.
     */
    public MediaBrowserCompat.MediaItem searchMusicByTrackNumber(String trackNumber) {
        if (trackNumber == null) {
            return null;
        }
        try {
            return musicProvider.getMusicByTrackNumber(Long.parseLong(trackNumber.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Puts the item first in the recent list; an earlier entry of the same track goes.
     */
    public void addPlayedMediaItem(MediaBrowserCompat.MediaItem mediaItem) {
        if (mediaItem == null) {
            return;
        }
        List<MediaBrowserCompat.MediaItem> list = musicProvider.getStoredItems(MediaIDHelper.MEDIA_ID_MUSICS_BY_RECENTLY);
        removeSameTrack(list, mediaItem.getMediaId());
        list.add(0, mediaItem);
        while (list.size() > RECENT_MAX) {
            list.remove(list.size() - 1);
        }
        musicProvider.saveStoredItems(MediaIDHelper.MEDIA_ID_MUSICS_BY_RECENTLY, list);
    }

    /**
     * Collects a track (first in the list); a track is collected once, whichever list it was
     * collected from.
     */
    public void addCollectMusicItem(MediaBrowserCompat.MediaItem mediaItem) {
        if (mediaItem == null) {
            return;
        }
        List<MediaBrowserCompat.MediaItem> list = musicProvider.getStoredItems(MediaIDHelper.MEDIA_ID_COLLECT_ITEM);
        removeSameTrack(list, mediaItem.getMediaId());
        list.add(0, mediaItem);
        musicProvider.saveStoredItems(MediaIDHelper.MEDIA_ID_COLLECT_ITEM, list);
    }

    public void removeCollectMusicItem(MediaBrowserCompat.MediaItem mediaItem) {
        if (mediaItem == null) {
            return;
        }
        List<MediaBrowserCompat.MediaItem> list = musicProvider.getStoredItems(MediaIDHelper.MEDIA_ID_COLLECT_ITEM);
        if (removeSameTrack(list, mediaItem.getMediaId())) {
            musicProvider.saveStoredItems(MediaIDHelper.MEDIA_ID_COLLECT_ITEM, list);
        }
    }

    /**
     * Whether the track of this media id is collected, under any list.
     */
    public boolean isMusicItemmCollect(String mediaId) {
        String musicId = MediaIDHelper.extractMusicIDFromMediaID(mediaId);
        if (musicId == null) {
            return false;
        }
        for (MediaBrowserCompat.MediaItem item : musicProvider.getStoredItems(MediaIDHelper.MEDIA_ID_COLLECT_ITEM)) {
            if (musicId.equals(MediaIDHelper.extractMusicIDFromMediaID(item.getMediaId()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects an album row (first in the list), keeping its id, title and subtitle.
     */
    public void addCollectAlbumMusic(MediaDescriptionCompat description) {
        if (description == null || description.getMediaId() == null) {
            return;
        }
        List<MediaBrowserCompat.MediaItem> list = musicProvider.getStoredItems(MediaIDHelper.MEDIA_ID_COLLECT_ALBUM);
        removeSameId(list, description.getMediaId());
        list.add(0, new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        musicProvider.saveStoredItems(MediaIDHelper.MEDIA_ID_COLLECT_ALBUM, list);
    }

    public void removeCollectAlbumMusic(MediaDescriptionCompat description) {
        if (description == null) {
            return;
        }
        List<MediaBrowserCompat.MediaItem> list = musicProvider.getStoredItems(MediaIDHelper.MEDIA_ID_COLLECT_ALBUM);
        if (removeSameId(list, description.getMediaId())) {
            musicProvider.saveStoredItems(MediaIDHelper.MEDIA_ID_COLLECT_ALBUM, list);
        }
    }

    // Removes the items whose music id is that of mediaId; true if any went.
    private static boolean removeSameTrack(List<MediaBrowserCompat.MediaItem> list, String mediaId) {
        String musicId = MediaIDHelper.extractMusicIDFromMediaID(mediaId);
        boolean removed = false;
        for (Iterator<MediaBrowserCompat.MediaItem> it = list.iterator(); it.hasNext(); ) {
            String id = it.next().getMediaId();
            if (id.equals(mediaId) || (musicId != null && musicId.equals(MediaIDHelper.extractMusicIDFromMediaID(id)))) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    private static boolean removeSameId(List<MediaBrowserCompat.MediaItem> list, String mediaId) {
        boolean removed = false;
        for (Iterator<MediaBrowserCompat.MediaItem> it = list.iterator(); it.hasNext(); ) {
            if (it.next().getMediaId().equals(mediaId)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    private class ConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
        @Override
        public void onConnected() {
            mConnecting = false;
            try {
                MediaControllerCompat controller = new MediaControllerCompat(mContext, mMediaBrowser.getSessionToken());
                dropController();
                mMediaController = controller;
                mControllerCallback = new ControllerCallback();
                controller.registerCallback(mControllerCallback, mMainHandler);
                // The listeners get the service's current state at once.
                mControllerCallback.onPlaybackStateChanged(controller.getPlaybackState());
                mControllerCallback.onMetadataChanged(controller.getMetadata());
            } catch (RemoteException e) {
                Log.e(TAG, "Cannot create the media controller", e);
            }
        }

        // The browser is closed after these; the next connectMusicService makes a new one.
        @Override
        public void onConnectionSuspended() {
            mConnecting = false;
            dropController();
            mMediaBrowser = null;
        }

        @Override
        public void onConnectionFailed() {
            mConnecting = false;
            Log.e(TAG, "Cannot connect to MusicService");
            dropController();
            mMediaBrowser = null;
        }
    }

    private void dropController() {
        if (mMediaController != null) {
            mMediaController.unregisterCallback(mControllerCallback);
            mMediaController = null;
            mControllerCallback = null;
        }
    }

    /**
     * Updates the manager's fields, then passes the change on to the listeners.
     */
    private class ControllerCallback extends MediaControllerCompat.Callback {
        @Override
        public void onPlaybackStateChanged(final PlaybackStateCompat state) {
            if (state == null) {
                return;
            }
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPlaybackStateChanged(state);
                    }
                });
                return;
            }
            mLastPositionUpdateTime = state.getLastPositionUpdateTime();
            mLastPosition = state.getPosition();
            mDuration = state.getBufferedPosition();
            for (MediaControllerCallback callback : new ArrayList<>(mCallbacks)) {
                if (mCallbacks.contains(callback)) {
                    callback.onPlaybackStateChanged(state);
                }
            }
        }

        @Override
        public void onMetadataChanged(final MediaMetadataCompat metadata) {
            if (metadata == null) {
                return;
            }
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onMetadataChanged(metadata);
                    }
                });
                return;
            }
            currentPlayingMusicId = metadata.getDescription().getMediaId();
            for (MediaControllerCallback callback : new ArrayList<>(mCallbacks)) {
                if (mCallbacks.contains(callback)) {
                    callback.onMetadataChanged(metadata);
                }
            }
        }

        @Override
        public void onSessionDestroyed() {
            dropController();
            if (mMediaBrowser != null && !mConnecting) {
                mMediaBrowser.disconnect();
                mMediaBrowser = null;
            }
        }
    }
}
