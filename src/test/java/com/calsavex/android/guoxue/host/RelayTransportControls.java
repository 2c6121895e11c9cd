/*
 * Shadows TransportControls under Robolectric so that playback commands sent through a
 * MediaController reach a RelayMediaSession in the same process: each implemented command becomes
 * a lambda handed to send, which finds the session and posts that lambda to it.
 */
package com.calsavex.android.guoxue.host;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Consumer;

/**
 * Delivers a controller's transport commands to its session's callback, on the session's handler.
 */
@Implements(MediaController.TransportControls.class)
public class RelayTransportControls {
    @RealObject MediaController.TransportControls controls;

    private void send(Consumer<MediaSession.Callback> command) {
        MediaController controller = ReflectionHelpers.getField(controls, "this$0");
        // The session is found by the controller's session token; a token never put in
        // RelayMediaSession.sessions yields null and the command is dropped.
        RelayMediaSession session = RelayMediaSession.sessions.get(controller.getSessionToken());
        if (session != null && session.callback != null) {
            // Posting instead of calling means the effect appears only after the session handler's
            // looper runs.
            session.handler.post(() -> command.accept(session.callback));
        }
    }

    @Implementation protected void play() { send(c -> c.onPlay()); }

    @Implementation protected void pause() { send(c -> c.onPause()); }

    @Implementation protected void stop() { send(c -> c.onStop()); }

    @Implementation protected void skipToNext() { send(c -> c.onSkipToNext()); }

    @Implementation protected void skipToPrevious() { send(c -> c.onSkipToPrevious()); }

    @Implementation protected void playFromMediaId(String mediaId, Bundle extras) {
        send(c -> c.onPlayFromMediaId(mediaId, extras));
    }
}
