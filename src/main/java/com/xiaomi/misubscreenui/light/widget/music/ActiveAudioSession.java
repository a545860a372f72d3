/*
 * Wraps an audio-session token and captures two things once at construction: the app's metadata
 * and an AudioMediaController built from the session binder. Both are final and returned as-is, so
 * each wrapper always hands out the same controller.
 */
package com.xiaomi.misubscreenui.light.widget.music;

import androidx.annotation.NonNull;

import com.miui.miplay.audio.ActiveAudioSessionToken;
import com.miui.miplay.audio.data.AppMetaData;

public class ActiveAudioSession {
    @NonNull
    private final AppMetaData mAppMetaData;
    @NonNull
    private final AudioMediaController mAudioMediaController;

    public ActiveAudioSession(@NonNull ActiveAudioSessionToken activeAudioSessionToken) {
        this.mAppMetaData = activeAudioSessionToken.getAppMetaData();
        this.mAudioMediaController = new AudioMediaController(activeAudioSessionToken.getActiveSessionBinder());
    }

    @NonNull
    public AudioMediaController getMediaController() {
        return this.mAudioMediaController;
    }

    @NonNull
    public AppMetaData getAppMetaData() {
        return this.mAppMetaData;
    }
}
