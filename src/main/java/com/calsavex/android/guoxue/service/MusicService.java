/*
 * Runs a media browser service whose session callbacks turn transport commands into playback of
 * catalog clips. Commands reach SessionCallback, which calls playFromMediaId to build a queue or
 * skip to move within it; both end in playCurrent, which loads a raw-resource clip into a new
 * MediaPlayer and publishes metadata and state. The fields mQueue, mQueueIndex, mState and
 * mPrepared are shared by every path and decide which case onPlay takes. Browsing is separate:
 * onLoadChildren waits for the provider's catalog before answering.
 */
package com.calsavex.android.guoxue.service;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.calsavex.android.guoxue.manager.MusicManager;
import com.calsavex.android.guoxue.model.MusicProvider;
import com.calsavex.android.guoxue.utils.MediaIDHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the catalog's clips with a MediaPlayer behind a MediaSessionCompat. The queue is the list
 * of tracks under the parent of the track played from a media id. At either end of the queue,
 * next and previous wrap around, and so does the move to the next track when one ends.
 */
public class MusicService extends MediaBrowserServiceCompat {
    private static final String TAG = "kyl_MusicService";

    /**
     * Sent with every published state, so controllers see the same commands whatever the current
     * state is.
     */
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE
            | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;

    private MediaSessionCompat mSession;
    private MusicProvider mMusicProvider;
    private MediaPlayer mMediaPlayer;
    // Hierarchical track ids; mQueueIndex points at the current one.
    private List<String> mQueue = new ArrayList<>();
    private int mQueueIndex = -1;
    private int mState = PlaybackStateCompat.STATE_NONE;
    /**
     * Starts from the track metadata and is replaced by the player's own duration when that is
     * positive; it is also published as the buffered position.
     */
    private long mDuration;
    // True once the current clip is prepared, so it can be resumed after a pause.
    private boolean mPrepared;

    @Override
    public void onCreate() {
        super.onCreate();
        // The provider is read only after initContent has been called on the manager.
        MusicManager.getInstanse().initContent();
        mMusicProvider = MusicManager.getInstanse().musicProvider;

        mSession = new MediaSessionCompat(this, TAG);
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setCallback(new SessionCallback());
        // The session token must be set on the service so browser clients can connect; an initial
        // NONE state is then published with the action set.
        setSessionToken(mSession.getSessionToken());
        setState(PlaybackStateCompat.STATE_NONE);
    }

    @Override
    public void onDestroy() {
        // The player is released before the session, so no player outlives the session it reports
        // to.
        releasePlayer();
        mSession.setActive(false);
        mSession.release();
        super.onDestroy();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every caller gets the same root, with no extras.
        return new BrowserRoot(MediaIDHelper.MEDIA_ID_ROOT, null);
    }

    @Override
    public void onLoadChildren(@NonNull final String parentId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Detaching lets the result be sent after this method returns; the children are sent even
        // when success is false, so a failed load yields whatever getChildren returns then.
        result.detach();
        mMusicProvider.retrieveMediaAsync(new MusicProvider.Callback() {
            @Override
            public void onMusicCatalogReady(boolean success) {
                result.sendResult(mMusicProvider.getChildren(parentId, getResources()));
            }
        });
    }

    private final class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            playFromMediaId(mediaId);
        }

        @Override
        public void onPlay() {
            // Cases in order: paused with a prepared clip resumes in place; playing is ignored; an
            // existing queue (after stop or error) restarts the current track from the start; with
            // no queue the default id is tried, and a null default is logged and dropped by
            // playFromMediaId.
            if (mState == PlaybackStateCompat.STATE_PAUSED && mPrepared) {
                mMediaPlayer.start();
                mSession.setActive(true);
                setState(PlaybackStateCompat.STATE_PLAYING);
            } else if (mState == PlaybackStateCompat.STATE_PLAYING) {
                return;
            } else if (mQueueIndex >= 0) {
                playCurrent();
            } else {
                playFromMediaId(getDefaultMediaId());
            }
        }

        @Override
        public void onPause() {
            if (mState == PlaybackStateCompat.STATE_PLAYING) {
                mMediaPlayer.pause();
                setState(PlaybackStateCompat.STATE_PAUSED);
            }
        }

        @Override
        public void onStop() {
            // The queue and index are kept, so a later play restarts the same track through
            // playCurrent.
            releasePlayer();
            mSession.setActive(false);
            setState(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onSkipToNext() {
            skip(1);
        }

        @Override
        public void onSkipToPrevious() {
            skip(-1);
        }
    }

    /**
     * The first recently played track, else the first track of the first genre; null for an
     * empty catalog.
     */
    private String getDefaultMediaId() {
        List<MediaBrowserCompat.MediaItem> recent = mMusicProvider.getChildren(MediaIDHelper.MEDIA_ID_MUSICS_BY_RECENTLY, getResources());
        if (!recent.isEmpty()) {
            return recent.get(0).getMediaId();
        }
        List<MediaBrowserCompat.MediaItem> genres = mMusicProvider.getChildren(MediaIDHelper.MEDIA_ID_MUSICS_BY_GENRE, getResources());
        if (!genres.isEmpty()) {
            List<MediaBrowserCompat.MediaItem> tracks = mMusicProvider.getChildren(genres.get(0).getMediaId(), getResources());
            if (!tracks.isEmpty()) {
                return tracks.get(0).getMediaId();
            }
        }
        return null;
    }

    /**
     * Queues the tracks listed under the id's parent and plays the id's track. A track id that is
     * not listed there (e.g. a stored id after a catalog change) is queued alone if its music id
     * is still in the catalog; anything else is ignored.
     */
    private void playFromMediaId(String mediaId) {
        // Group ids have no music id and are rejected here, as are tracks no longer in the
        // catalog.
        String musicId = MediaIDHelper.extractMusicIDFromMediaID(mediaId);
        if (musicId == null || mMusicProvider.getMusic(musicId) == null) {
            Log.w(TAG, "Cannot play " + mediaId);
            return;
        }
        List<String> queue = new ArrayList<>();
        // Only playable items are queued, so group rows listed beside tracks are skipped.
        for (MediaBrowserCompat.MediaItem item : mMusicProvider.getChildren(MediaIDHelper.getParentMediaID(mediaId), getResources())) {
            if (item.isPlayable()) {
                queue.add(item.getMediaId());
            }
        }
        // If the parent lists "A|1", "A|2" and "A|3", playing "A|2" gives index 1, and next goes
        // to "A|3".
        int index = queue.indexOf(mediaId);
        if (index < 0) {
            queue.clear();
            queue.add(mediaId);
            index = 0;
        }
        mQueue = queue;
        mQueueIndex = index;
        playCurrent();
    }

    private void skip(int step) {
        if (mQueue.isEmpty()) {
            return;
        }
        // Adding the size keeps the dividend non-negative, since Java's remainder keeps its sign:
        // size 3, index 0, step -1 gives (0-1+3)%3 = 2; index 2, step 1 gives (2+1+3)%3 = 0.
        mQueueIndex = (mQueueIndex + step + mQueue.size()) % mQueue.size();
        playCurrent();
    }

    /**
     * Publishes the current track's metadata, then plays its clip from the start.
     */
    private void playCurrent() {
        String mediaId = mQueue.get(mQueueIndex);
        String musicId = MediaIDHelper.extractMusicIDFromMediaID(mediaId);
        MediaMetadataCompat track = mMusicProvider.getMusic(musicId);
        String source = mMusicProvider.getMusicSource(musicId);
        // The previous player is released first, so only one exists at a time, and mPrepared is
        // reset until this clip prepares.
        releasePlayer();
        mDuration = track.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/raw/" + source));
            // prepare is synchronous and blocks the calling thread until the clip is ready or
            // fails.
            mMediaPlayer.prepare();
            mPrepared = true;
            if (mMediaPlayer.getDuration() > 0) {
                mDuration = mMediaPlayer.getDuration();
            }
            mSession.setMetadata(new MediaMetadataCompat.Builder(track)
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mDuration)
                    .build());
            mMediaPlayer.start();
            mSession.setActive(true);
            setState(PlaybackStateCompat.STATE_PLAYING);
        } catch (Exception e) {
            Log.e(TAG, "Cannot play " + source, e);
            releasePlayer();
            // On failure the metadata still names the track, but without the player's duration,
            // and the state becomes ERROR with position 0 since the player is gone.
            mSession.setMetadata(new MediaMetadataCompat.Builder(track)
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                    .build());
            setState(PlaybackStateCompat.STATE_ERROR);
        }
    }

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Each ending advances with wrap-around, so playback loops over the queue; a one-track
            // queue replays the same track.
            skip(1);
        }
    };

    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.e(TAG, "MediaPlayer error " + what + "/" + extra);
            releasePlayer();
            setState(PlaybackStateCompat.STATE_ERROR);
            // Returning true marks the error handled, so the completion listener is not called and
            // playback does not advance.
            return true;
        }
    };

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
    }

    /**
     * Publishes the state with the player's position stamped now and the duration as the
     * buffered position.
     */
    private void setState(int state) {
        mState = state;
        // The position is read only from a prepared player, else 0; with speed 1.0 and the time
        // stamped now, controllers can extrapolate the position while playing.
        long position = mMediaPlayer != null && mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(state, position, 1.0f)
                .setBufferedPosition(mDuration)
                .build());
    }
}
