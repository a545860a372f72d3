/*
 * Singleton that drives one playback page through a SubMediaChangeListener. It listens to
 * MiPlayAudioManager for session and service changes, takes the first active session, and
 * registers itself on that session's AudioMediaController for metadata, playback state and
 * position updates, which it forwards to the page. change turns button codes into controller
 * commands, and onMediaDataLoaded caches cover art per package for getMediaDataManagerArt. Fields
 * have no locking, and manager callbacks arrive on the Looper of the thread that called init.
 */
package com.xiaomi.misubscreenui.light.widget.music;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.session.PlaybackState;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.miui.miplay.audio.MiPlayServiceState;
import com.miui.miplay.audio.data.AppMetaData;
import com.miui.miplay.audio.data.MediaMetaData;

import java.util.HashMap;
import java.util.List;

/**
 * One shared instance is created on first getInstance. init must run before change or the
 * callbacks, since they use manager; before it, refreshAudioSession finds no session.
 */
public class MusicController implements MiPlayServiceCallback, MediaChangeListener {
    /**
     * Single instance, created on the first getInstance call.
     */
    private static MusicController controller = null;
    /**
     * Command codes accepted by change; any other value does nothing.
     */
    public static final int STATE_PREVIOUS = 0;
    public static final int STATE_NEXT = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_PLAYING = 3;
    /**
     * Last state passed to onServiceStateChange.
     */
    private int mState = 0;
    /**
     * Upper bound on reconnectService calls between two INIT_SUCCESS states.
     */
    private int MAX_RECONNECT_COUNT = 0;
    private int mReconnectCount = 0;
    /**
     * Last playback state sent to the page; set to PlaybackState.STATE_PAUSED when a null session
     * is applied.
     */
    public int mPlaybackState;
    private MiPlayAudioManager manager;
    /**
     * Controller of the session in use. It is non-null only after updateAudioSession has accepted
     * a session, and until then change falls back to refreshAudioSession.
     */
    private AudioMediaController mediaController;
    private AppMetaData mAppMetaData;
    private MediaMetaData mMediaMetaData;
    private SubMediaChangeListener subMediaChangeListener;

    // 按包名缓存的媒体封面
    private HashMap<String, Drawable> mMediaDataManagerArt = new HashMap<>();

    private MusicController() {}
    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static MusicController getInstance() {
        if (controller==null) {
            controller = new MusicController();
        }
        return controller;
    }


    /**
     * Each call lets the previous manager go, then creates and binds a new one. The null handler
     * delivers callbacks on this thread's Looper.
     */
    public void init(Context ctx) {
        // Unregistering before release keeps the old manager from delivering to this controller
        // after the new one takes over.
        if (manager != null) {
            manager.unregisterMiPlayServiceCallback(this);
            manager.release();
        }
        manager = new MiPlayAudioManager(ctx);
        manager.registerMiPlayServiceCallback(this,null);
    }
    /**
     * Unbinds the service but keeps the manager and its callback registration; init creates a
     * fresh manager.
     */
    public void unBind() {
        if (manager!=null) {
            manager.release();
        }
    }
    public void setSubMediaChangeListener(SubMediaChangeListener subMediaChangeListener) {
        this.subMediaChangeListener = subMediaChangeListener;
    }


    /**
     * Returns true when a session was found and handed to updateAudioSession. Returns false when
     * there is no manager or the list is empty, which is what the manager yields before it
     * connects.
     */
    public boolean refreshAudioSession() {
        if (manager == null) {
            return false;
        }
        List<ActiveAudioSession> sessions = manager.queryActiveAudioSession();
        if (sessions.size() > 0) {
            updateAudioSession(sessions.get(0));
            return true;
        }
        return false;
    }

    /**
     * With no controller yet, the command itself is dropped and only a session lookup happens, so
     * a second call is needed once a session exists.
     */
    public void change(int type) {
        if (this.mediaController!=null) {
            switch (type) {
                case STATE_PREVIOUS:
                    this.mediaController.previous();
                    break;
                case STATE_NEXT:
                    this.mediaController.next();
                    break;
                case STATE_PAUSED:
                    this.mediaController.pause();
                    break;
                case STATE_PLAYING:
                    this.mediaController.play();
                    break;
                default:
                    break;
            }
        } else {
            refreshAudioSession();
        }
    }


    private void updateAudioSession(ActiveAudioSession session) {
        // Without a page listener nothing is applied, so mediaController stays as it was.
        if (subMediaChangeListener==null) {
            return;
        }
        if (session!=null) {
            // The previous controller stops updating the page before the new one is registered.
            if (this.mediaController != null) {
                this.mediaController.unregisterMediaChangeListener(this);
            }
            this.mediaController = session.getMediaController();
            this.mediaController.registerMediaChangeListener(this,null);
            this.mAppMetaData = session.getAppMetaData();
            // Metadata and playback state are read once here; later changes arrive through
            // onMediaMetaChange and onPlaybackStateChange.
            this.mMediaMetaData = this.mediaController.getMediaMetaData();
            this.mPlaybackState = this.mediaController.getPlaybackState();
        } else {
            this.mAppMetaData = null;
            this.mMediaMetaData = null;
            this.mPlaybackState = PlaybackState.STATE_PAUSED;
        }
        // A null session, or one without metadata, is shown as no content, and this controller
        // also unregisters from the manager. Later session and service changes then stop reaching
        // it until init registers again.
        if (mMediaMetaData==null) {
            subMediaChangeListener.onDisContent();
            manager.unregisterMiPlayServiceCallback(this);
        } else {
            subMediaChangeListener.onMediaMetaChange(this.mMediaMetaData);
        }
        // Sent last, after either branch.
        subMediaChangeListener.onPlaybackStateChange(this.mPlaybackState);
    }


    /**
     * Empty or null package names are ignored. A drawable stores or replaces the art for that
     * package. A null drawable removes that entry and every cached key contained in the name: for
     * com.a.music it removes keys com.a.music and a.music but keeps com.a.music.lite.
     */
    public void onMediaDataLoaded(Drawable drawable, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        if (drawable!=null) {
            mMediaDataManagerArt.put(packageName, drawable);
        } else {
            if (mMediaDataManagerArt.containsKey(packageName)) {
                mMediaDataManagerArt.remove(packageName);
            }
            // drop cached art of every package whose name is part of packageName
            mMediaDataManagerArt.keySet().removeIf(packageName::contains);
        }
    }

    public Drawable getMediaDataManagerArt() {
        // Looks up the art by the package of the session last applied in updateAudioSession;
        // returns null when no art is cached for it.
        return mMediaDataManagerArt.get(mAppMetaData.getPackageName());
    }


    @Override
    public void onActiveAudioSessionChange(List<ActiveAudioSession> activeSessions) {
        // Only the first session is shown; a null or empty list tells the page there is no content
        // without clearing mediaController.
        if (activeSessions != null && activeSessions.size()>0) {
            updateAudioSession(activeSessions.get(0));
        } else {
            if (subMediaChangeListener!=null)
                subMediaChangeListener.onDisContent();
        }
    }

    @Override
    public void onAudioDeviceListChange(List<AudioDevice> states) {

    }

    @Override
    public void onServiceStateChange(int state) {
        // UNBOUND and ERROR both trigger a reconnect while attempts remain. INIT_SUCCESS resets
        // the count, so each successful start gives a new budget of MAX_RECONNECT_COUNT attempts.
        mState = state;
        if (mState==MiPlayServiceState.SERVICE_STATE_UNBOUND ||
                mState==MiPlayServiceState.SERVICE_STATE_ERROR) {
            if (mReconnectCount < MAX_RECONNECT_COUNT) {
                manager.reconnectService();
                mReconnectCount++;
            }
        } else if (mState==MiPlayServiceState.SERVICE_STATE_INIT_SUCCESS) {
            mReconnectCount = 0;
        }
    }
    @Override
    public void onProjectionStateChange(int state) {

    }
    @Override
    public void onError(int code, String msg) {

    }

    @Override
    public void onPlaybackStateChange(int state) {
        // Stored so the field matches what the page last received.
        mPlaybackState = state;
        if (subMediaChangeListener!=null) {
            subMediaChangeListener.onPlaybackStateChange(mPlaybackState);
        }
    }

    @Override
    public void onMediaMetaChange(@NonNull MediaMetaData data) {
        this.mMediaMetaData = data;
        if (subMediaChangeListener!=null) {
            subMediaChangeListener.onMediaMetaChange(data);
        }
    }

    @Override
    public void onPositionChange(long position) {
        if (subMediaChangeListener!=null) {
            subMediaChangeListener.onPlayPositionChange(position);
        }
    }

    @Override
    public void onBufferStateChange(int bufferState) {

    }

    /**
     * Implemented by the page; onDisContent is sent when there is no session or no metadata.
     */
    public interface SubMediaChangeListener {
        void onPlaybackStateChange(int state);
        void onMediaMetaChange(MediaMetaData data);
        void onPlayPositionChange(long position);
        void onDisContent();
    }


}
