/*
 * Keeps the list of active media sessions and decides which one is on top. The framework's
 * active-session listener is registered on a main-looper handler. Each change runs
 * onActiveSessionsChanged, which updates mControllers and mRecords under mLock and then recomputes
 * the top record. Records report playback and metadata changes back through the two
 * package-private methods. Callbacks hear only about the top record, and the position ticker runs
 * only while that record plays. release must be called to drop the listener, the ticker and every
 * record.
 */
package com.miui.miplay.audio.service.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.miplay.audio.data.AppMetaData;
import com.miui.miplay.audio.data.MediaMetaData;
import com.miui.miplay.audio.service.utils.MediaControllerDiffUtils;
import com.miui.miplay.audio.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Watches the active media sessions, keeps one {@link ActiveSessionRecord} per session, picks the
 * top one (the first playing session, else the first active one) and tells the callbacks about it
 * and its changes. While the top session plays, its position is sent every second.
 */
public class ActiveAudioSessionManager implements MediaSessionManager.OnActiveSessionsChangedListener {
    private static final String TAG = "ActiveAudioSessionManager";
    /**
     * Delay between position updates, so a playing top session reports about once per second.
     */
    private static final long POSITION_INTERVAL_MS = 1000;
    private static final String NOTIFICATION_LISTENER =
            "com.xiaomi.misubscreenui.light.service.LightNotificationService";

    private final Context mContext;
    private final MediaSessionManager mMediaSessionManager;
    private final List<ActiveAudioSessionCallback> mCallbacks;
    /**
     * Listener events and position ticks are both delivered on the main looper through this
     * handler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards mControllers, mRecords and mTopRecord, which can be read from any thread.
     */
    private final Object mLock = new Object();
    private final List<MediaController> mControllers = new ArrayList<>();
    private final List<ActiveSessionRecord> mRecords = new ArrayList<>();
    @Nullable
    private ActiveSessionRecord mTopRecord;

    /**
     * Reschedules itself only while the top record is playing, so the tick chain ends by itself
     * once the top pauses, stops or disappears.
     */
    private final Runnable mPositionTicker = new Runnable() {
        @Override
        public void run() {
            ActiveSessionRecord top = getTopActiveSessionRecord();
            if (top != null && top.getPlaybackState() == PlaybackState.STATE_PLAYING) {
                top.dispatchPositionChange();
                mHandler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    public ActiveAudioSessionManager(@NonNull Context context, @NonNull List<ActiveAudioSessionCallback> callbacks) {
        mContext = context;
        mCallbacks = callbacks;
        mMediaSessionManager = context.getSystemService(MediaSessionManager.class);
        // The app's notification listener grants access to other apps' sessions.
        ComponentName listener = new ComponentName(context, NOTIFICATION_LISTENER);
        try {
            // If the listener cannot be registered, the SecurityException skips the initial
            // session load too, leaving the manager with no records.
            mMediaSessionManager.addOnActiveSessionsChangedListener(this, listener, mHandler);
            onActiveSessionsChanged(mMediaSessionManager.getActiveSessions(listener));
        } catch (SecurityException e) {
            Logger.e(TAG, "no access to active sessions", e);
        }
    }

    public void release() {
        mMediaSessionManager.removeOnActiveSessionsChangedListener(this);
        // Clears any pending tick; the ticker is posted on the main handler and would otherwise
        // keep running after release.
        mHandler.removeCallbacks(mPositionTicker);
        synchronized (mLock) {
            mRecords.forEach(ActiveSessionRecord::release);
            mRecords.clear();
            mControllers.clear();
            mTopRecord = null;
        }
    }

    @Nullable
    public ActiveSessionRecord queryTopActiveSessionRecord() {
        return getTopActiveSessionRecord();
    }

    @Nullable
    public ActiveSessionRecord getTopActiveSessionRecord() {
        synchronized (mLock) {
            return mTopRecord;
        }
    }

    @Override
    public void onActiveSessionsChanged(@Nullable List<MediaController> controllers) {
        // A null list is treated as empty, which releases every record and leaves the top as null.
        List<MediaController> updated = controllers != null ? controllers : new ArrayList<>();
        List<MediaController> added = new ArrayList<>();
        List<MediaController> removed = new ArrayList<>();
        synchronized (mLock) {
            // Fills added and removed by comparing the stored controllers with the new list; the
            // loops below release records for removed controllers and create records for added
            // ones.
            MediaControllerDiffUtils.diffExistLocked(mControllers, updated, added, removed);
            for (MediaController controller : removed) {
                ActiveSessionRecord record = findRecordLocked(controller);
                if (record != null) {
                    record.release();
                    mRecords.remove(record);
                }
            }
            for (MediaController controller : added) {
                mRecords.add(new ActiveSessionRecord(this, controller,
                        new AppMetaData(controller.getPackageName(), getUid(controller.getPackageName()))));
            }
            // Keep the records in the order of the active list.
            List<ActiveSessionRecord> ordered = new ArrayList<>();
            // Example: with records for A and B and an updated list [B, A], mRecords becomes [B,
            // A]. This order matters because updateTopRecord falls back to the first record when
            // nothing is playing.
            for (MediaController controller : updated) {
                ActiveSessionRecord record = findRecordLocked(controller);
                if (record != null) {
                    ordered.add(record);
                }
            }
            mRecords.clear();
            mRecords.addAll(ordered);
            mControllers.clear();
            mControllers.addAll(updated);
        }
        Logger.d(TAG, "onActiveSessionsChanged, size:" + updated.size());
        // Runs outside the lock, so updateTopRecord takes mLock again on its own.
        updateTopRecord();
    }

    void onActiveSessionPlaybackStateChange(@NonNull ActiveSessionRecord record, @NonNull PlaybackState state) {
        // The top is recomputed first, so a record that has just started playing can become top
        // before the check below.
        updateTopRecord();
        if (record.equals(getTopActiveSessionRecord())) {
            mCallbacks.forEach(c -> c.onTopActivePlaybackStateChange(state.getState()));
            // Restarts the tick chain, so position ticks begin as soon as the top starts playing.
            // A second call in the same change is harmless because each restart removes the
            // pending tick first.
            updatePositionTicker();
        }
    }

    void onActiveSessionMediaMetadataChange(@NonNull ActiveSessionRecord record, @Nullable MediaMetadata metadata) {
        if (record.equals(getTopActiveSessionRecord())) {
            // A null metadata produces a MediaMetaData with null fields and duration 0.
            MediaMetaData meta = new MediaMetaData(metadata);
            mCallbacks.forEach(c -> c.onTopActiveMediaMetaChange(meta));
        }
    }

    private void updateTopRecord() {
        ActiveSessionRecord top;
        synchronized (mLock) {
            // Example: records [A paused, B playing] give B; [A paused, B paused] give A; no
            // records give null.
            top = mRecords.isEmpty() ? null : mRecords.get(0);
            for (ActiveSessionRecord record : mRecords) {
                if (record.getPlaybackState() == PlaybackState.STATE_PLAYING) {
                    top = record;
                    break;
                }
            }
            // If the chosen record equals the current top, nothing is dispatched and the ticker is
            // left as it is.
            if (Objects.equals(top, mTopRecord)) {
                return;
            }
            mTopRecord = top;
        }
        Logger.d(TAG, "top session: " + (top != null ? top.getPackageName() : null));
        final ActiveSessionRecord newTop = top;
        // The callbacks run after mLock is released, and mTopRecord already holds the new value,
        // so a callback calling getTopActiveSessionRecord sees the new top.
        mCallbacks.forEach(c -> c.onTopActiveSessionChange(newTop));
        updatePositionTicker();
    }

    private void updatePositionTicker() {
        // Removing first keeps only one tick chain running; posting without a delay sends a
        // position at once.
        mHandler.removeCallbacks(mPositionTicker);
        mHandler.post(mPositionTicker);
    }

    @Nullable
    private ActiveSessionRecord findRecordLocked(@NonNull MediaController controller) {
        for (ActiveSessionRecord record : mRecords) {
            // Records are matched by session token, not by the MediaController instance, so a new
            // controller object for the same session finds the existing record.
            if (record.getMediaController().getSessionToken().equals(controller.getSessionToken())) {
                return record;
            }
        }
        return null;
    }

    private int getUid(String packageName) {
        try {
            return mContext.getPackageManager().getPackageUid(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Told about the top session and its changes; all calls come on the main thread.
     */
    public interface ActiveAudioSessionCallback {
        void onTopActiveSessionChange(@Nullable ActiveSessionRecord record);

        default void onTopActiveMediaMetaChange(@NonNull MediaMetaData meta) {
        }

        default void onTopActivePlaybackStateChange(int state) {
        }
    }
}
