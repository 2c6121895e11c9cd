/*
 * Lets the app's session and its controllers exchange updates inside one test.
 * RelayMediaController adds itself to its token's list when built and starts from the session's
 * stored values, so a controller made before or after a push ends up with the same state. Both
 * maps are static, so they outlive a single test until clear() empties them.
 */
package com.calsavex.android.guoxue.host;

import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's media session service: records a session's callback, metadata and playback state
 * per session token, and pushes the last two to that token's controllers.
 */
@Implements(MediaSession.class)
public class RelayMediaSession extends ShadowMediaSession {
    /**
     * Filled by token(), which setCallback calls, so a controller can find its session's stored
     * values.
     */
    static final Map<MediaSession.Token, RelayMediaSession> sessions = new HashMap<>();
    static final Map<MediaSession.Token, List<ShadowMediaController>> controllers = new HashMap<>();

    @RealObject MediaSession session;
    MediaSession.Callback callback;
    Handler handler;
    MediaMetadata metadata;
    PlaybackState state;

    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler) {
        this.callback = callback;
        // A null handler means one on the main looper.
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        // Registers this session under its token as soon as the callback is set, before any
        // metadata or state is pushed.
        token();
    }

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        this.metadata = metadata;
        for (ShadowMediaController controller : controllersOf(token())) {
            controller.executeOnMetadataChanged(metadata);
        }
    }

    @Implementation
    protected void setPlaybackState(PlaybackState state) {
        this.state = state;
        for (ShadowMediaController controller : controllersOf(token())) {
            controller.executeOnPlaybackStateChanged(state);
        }
    }

    private MediaSession.Token token() {
        sessions.put(session.getSessionToken(), this);
        return session.getSessionToken();
    }

    static List<ShadowMediaController> controllersOf(MediaSession.Token token) {
        // Creates the list on first request, so a controller built before its session registers
        // still gets later pushes.
        return controllers.computeIfAbsent(token, t -> new ArrayList<>());
    }

    // Robolectric runs no @Resetter of a shadow listed in robolectric.properties: Device.start()
    // calls this for each new device.
    static void clear() {
        sessions.clear();
        controllers.clear();
    }
}
