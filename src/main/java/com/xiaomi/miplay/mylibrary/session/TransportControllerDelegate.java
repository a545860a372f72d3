/*
 * Common play, pause and seek contract shared by the controller and its strategies.
 */
package com.xiaomi.miplay.mylibrary.session;

public interface TransportControllerDelegate {

    void play();

    void pause();

    void seekTo(long pos);
}
