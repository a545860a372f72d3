/*
 * Groups integer and string constants for device connection, audio mode, playback state, service
 * identifiers and multi-display errors; it holds no state or methods.
 */
package com.xiaomi.miplay.mylibrary;

public class DataModel {

    /**
     * These values 0 and 1 are the same as MODE_IDLE/MODE_PHONE and STATE_IDLED/STATE_PREPARED, so
     * callers must know from context which group a number belongs to.
     */
    public final static int DEVICE_NO_CONNECT = 0;
    public final static int DEVICE_CONNECTED = 1;

    public final static int MODE_IDLE = 0;
    public final static int MODE_PHONE = 1;
    public final static int MODE_SPEAKER = 2;

    public final static int STATE_IDLED = 0;
    public final static int STATE_PREPARED = 1;
    public final static int STATE_PLAYED = 2;
    public final static int STATE_PAUSED = 3;

    public static final String SERVICE_TYPE = "urn:aiot-spec-v3:com.mi.idm:service:miplay-audio:00017803:1.0";
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";

    public static final String SERVICE_ID = "10000000-0000-1000-8000-00805f9b34fq";

    public static final String ANOTHER_SERVICE_ID = "10000000-0000-1000-8000-00805f9b34fc";

    //MultiDisplay
    public final static int MSG_NETWORK_STATE_CHANGED = 47;
    /**
     * Error codes are negative, counting down from -1, so none equals a non-negative value above.
     */
    public static final int MULTI_DISPLAY_ERROR_UNKNOWN = -1;
    public static final int MULTI_DISPLAY_ERROR_SECURE = -2;
    public static final int MULTI_DISPLAY_ERROR_CONNECTION_DROPPED = -3;
    public static final int MULTI_DISPLAY_ERROR_PROTOCOL = -4;
    public static final int MULTI_DISPLAY_ERROR_HEARTBEAT = -5;
    public static final int MULTI_DISPLAY_ERROR_TIMEOUT = -6;

}
