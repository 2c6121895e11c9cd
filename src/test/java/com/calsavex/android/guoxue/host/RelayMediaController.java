package com.calsavex.android.guoxue.host;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;

/**
 * A controller that takes the pushes of its session (see RelayMediaSession), starting from the
 * session's current metadata and state.
 */
@Implements(MediaController.class)
public class RelayMediaController extends ShadowMediaController {
    @Implementation
    protected void __constructor__(Context context, MediaSession.Token token) {
        super.__constructor__(context, token);
        RelayMediaSession.controllersOf(token).add(this);
        RelayMediaSession session = RelayMediaSession.sessions.get(token);
        if (session != null) {
            setMetadata(session.metadata);
            setPlaybackState(session.state);
        }
    }
}
