/*
 * Callback contract for playback updates: playback state, media metadata, position and buffering
 * state.
 */
package com.xiaomi.misubscreenui.light.widget.music;

import androidx.annotation.NonNull;

import com.miui.miplay.audio.data.MediaMetaData;

public interface MediaChangeListener {
    void onPlaybackStateChange(int state);

    void onMediaMetaChange(@NonNull MediaMetaData info);

    void onPositionChange(long position);

    void onBufferStateChange(int state);
}
