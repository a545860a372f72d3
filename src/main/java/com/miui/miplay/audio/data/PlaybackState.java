/*
 * Turns playback state numbers into names for logging; numbers without a case, such as 4 or 5,
 * come back as UNKNOWN with the number, for example stateToName(4) gives "UNKNOWN(4)".
 */
package com.miui.miplay.audio.data;

/**
 * Names of the playback state values (the numbers of android.media.session.PlaybackState).
 */
public final class PlaybackState {
    private PlaybackState() {
    }

    public static String stateToName(int state) {
        switch (state) {
            case 0:
                return "NONE";
            case 1:
                return "STOPPED";
            case 2:
                return "PAUSED";
            case 3:
                return "PLAYING";
            case 6:
                return "BUFFERING";
            case 7:
                return "ERROR";
            case 8:
                return "CONNECTING";
            default:
                return "UNKNOWN(" + state + ")";
        }
    }
}
