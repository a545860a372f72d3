/*
 * Forwards play, pause and seek commands to a media session through a strategy chosen once, at
 * construction, from the session owner's package name. For the single package matched in build,
 * play and pause go out as a down/up pair of play-pause media-button key events; every other
 * package uses the session's transport controls directly. Seeking goes through the transport
 * controls in both strategies.
 */
package com.xiaomi.miplay.mylibrary.session;

import android.media.session.MediaController;
import android.text.TextUtils;
import android.view.KeyEvent;

public class TransportController implements TransportControllerDelegate {

    /**
     * Fixed for this object's lifetime, so the package name is only checked when the object is
     * constructed.
     */
    private final TransportControllerDelegate mDelegate;

    public TransportController(MediaController mediaController) {
        mDelegate = build(mediaController);
    }

    @Override
    public void play() {
        mDelegate.play();
    }

    @Override
    public void pause() {
        mDelegate.pause();
    }

    @Override
    public void seekTo(long pos) {
        mDelegate.seekTo(pos);
    }

    private static TransportControllerDelegate build(MediaController mediaController) {
        // TextUtils.equals treats null safely, so a null package name falls through to the default
        // strategy.
        if (TextUtils.equals(mediaController.getPackageName(),"com.tencent.qqmusic")) {
            return new QQMusic(mediaController);
        } else {
            return new Default(mediaController);
        }
    }

    private static class QQMusic implements TransportControllerDelegate {

        private final MediaController mMediaController;

        public QQMusic(MediaController mediaController) {
            mMediaController = mediaController;
        }

        @Override
        public void play() {
            // Play and pause send the same toggle key, so the resulting state depends on whether
            // the player is already playing.
            KeyEvent keyDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            KeyEvent keyUpEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            // Down is dispatched before up so the receiver sees one complete button press.
            mMediaController.dispatchMediaButtonEvent(keyDownEvent);
            mMediaController.dispatchMediaButtonEvent(keyUpEvent);
        }

        @Override
        public void pause() {
            KeyEvent keyDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            KeyEvent keyUpEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            mMediaController.dispatchMediaButtonEvent(keyDownEvent);
            mMediaController.dispatchMediaButtonEvent(keyUpEvent);
        }

        @Override
        public void seekTo(long pos) {
            // Seeking does not need the key-event path and uses the standard transport controls.
            mMediaController.getTransportControls().seekTo(pos);
        }
    }

    private static class Default implements TransportControllerDelegate {
        private final MediaController mMediaController;

        public Default(MediaController mediaController) {
            mMediaController = mediaController;
        }

        @Override
        public void play() {
            mMediaController.getTransportControls().play();
        }

        @Override
        public void pause() {
            mMediaController.getTransportControls().pause();
        }

        @Override
        public void seekTo(long pos) {
            mMediaController.getTransportControls().seekTo(pos);
        }
    }
}
