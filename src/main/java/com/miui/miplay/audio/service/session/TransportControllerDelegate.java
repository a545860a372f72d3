/*
 * Common set of playback commands that each transport strategy implements.
 */
package com.miui.miplay.audio.service.session;

public interface TransportControllerDelegate {
    void play();
    void pause();
    void seekTo(long pos);
    void next();
    void previous();
}
