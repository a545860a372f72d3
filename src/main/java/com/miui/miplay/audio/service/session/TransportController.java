/*
 * Routes play, pause, seek and track-skip commands to a media session through a strategy chosen
 * once per MediaController. The constructor calls build, which picks a key-event strategy for one
 * package name and the transport-controls strategy for every other package. The outer class only
 * forwards each call to that strategy, so callers use one interface whichever strategy was chosen.
 */
package com.miui.miplay.audio.service.session;

import android.media.session.MediaController;
import android.text.TextUtils;
import android.view.KeyEvent;

public class TransportController implements TransportControllerDelegate {

    /**
     * Set once in the constructor and never replaced, so a controller keeps the strategy picked
     * for its package.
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

    @Override
    public void next() {
        mDelegate.next();
    }

    @Override
    public void previous() {
        mDelegate.previous();
    }

    private static TransportControllerDelegate build(MediaController mediaController) {
        final String packageName = mediaController.getPackageName();
        final TransportControllerDelegate delegate;
        // TextUtils.equals treats null as unequal to any string, so a controller without a package
        // name gets Default.
        if (TextUtils.equals(packageName, "com.tencent.qqmusic")) {
            delegate = new TransportController.QQMusic(mediaController);
        } else {
            delegate = new TransportController.Default(mediaController);
        }
        return delegate;
    }

    /**
     * Sends media-button presses for play, pause, next and previous; only seekTo goes through
     * transport controls.
     */
    private static class QQMusic implements TransportControllerDelegate {
        private final MediaController mMediaController;

        public QQMusic(MediaController mediaController) {
            mMediaController = mediaController;
        }

        @Override
        public void play() {
            // Uses the play/pause toggle key, and pause sends the same pair, so whether playback
            // starts or stops depends on the player's current state.
            KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            // A press is a down event followed by an up event; sending both in this order lets the
            // receiver see one complete click.
            mMediaController.dispatchMediaButtonEvent(downEvent);
            mMediaController.dispatchMediaButtonEvent(upEvent);
        }

        @Override
        public void pause() {
            KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            mMediaController.dispatchMediaButtonEvent(downEvent);
            mMediaController.dispatchMediaButtonEvent(upEvent);
        }

        @Override
        public void seekTo(long pos) {
            mMediaController.getTransportControls().seekTo(pos);
        }

        @Override
        public void next() {
            KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
            KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
            mMediaController.dispatchMediaButtonEvent(downEvent);
            mMediaController.dispatchMediaButtonEvent(upEvent);
        }

        @Override
        public void previous() {
            KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            mMediaController.dispatchMediaButtonEvent(downEvent);
            mMediaController.dispatchMediaButtonEvent(upEvent);
        }
    }

    /**
     * Maps each call directly onto the matching MediaController.TransportControls method.
     */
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

        @Override
        public void next() {
            // next and previous become skipToNext and skipToPrevious here.
            mMediaController.getTransportControls().skipToNext();
        }

        @Override
        public void previous() {
            mMediaController.getTransportControls().skipToPrevious();
        }
    }
}
