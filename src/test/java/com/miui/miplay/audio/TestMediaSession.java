package com.miui.miplay.audio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Looper;
import android.os.Process;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A player's media session for the tests: its controller is announced as the active session and
 * the transport commands it receives are recorded (the host's MediaSession does not relay them).
 */
public class TestMediaSession {
    public final List<String> commands = new CopyOnWriteArrayList<>();
    public final MediaController controller;

    public TestMediaSession(Application app, String title) {
        Binder binder = new Binder();
        ISessionController session = (ISessionController) Proxy.newProxyInstance(
                ISessionController.class.getClassLoader(), new Class<?>[]{ISessionController.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    }
                    commands.add(method.getName());
                    Class<?> type = method.getReturnType();
                    return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L
                            : type == boolean.class ? (Object) false : null;
                });
        controller = new MediaController(app, new MediaSession.Token(Process.myUid(), session));
        shadowOf(controller).setPackageName(app.getPackageName());
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 1000, 1f).build());
        shadowOf(controller).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 200000).build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
    }

    /** The player changes its state and tells its controller's callbacks. */
    public void setState(int state) {
        PlaybackState playbackState = new PlaybackState.Builder().setState(state, 1000, 1f).build();
        shadowOf(controller).setPlaybackState(playbackState);
        shadowOf(controller).executeOnPlaybackStateChanged(playbackState);
    }

    /** The player moves to another track and tells its controller's callbacks. */
    public void setTitle(String title) {
        MediaMetadata metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title).build();
        shadowOf(controller).setMetadata(metadata);
        shadowOf(controller).executeOnMetadataChanged(metadata);
    }

    /** Polls the main looper while the SDK stand-in answers on its own thread. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
