/*
 * Integer connection states for a device, plus toName, which maps each state to a short text
 * label. Zero and positive values are ordinary states, while every failure, including the timeout,
 * is negative, counting down from -1 to -6.
 */
package com.miui.miplay.audio;

public interface DeviceConnectionState {
    int DEVICE_STATE_LOSS = 0;
    int DEVICE_STATE_CONNECTED = 1;
    int DEVICE_STATE_NONE = 2;
    int DEVICE_STATE_CONNECTING = 3;
    int DEVICE_STATE_DISCONNECTING = 4;
    int DEVICE_STATE_ERROR_UNKNOWN = -1;
    int DEVICE_STATE_ERROR_SECURE = -2;
    int DEVICE_STATE_ERROR_CONNECTION_DROPPED = -3;
    int DEVICE_STATE_ERROR_PROTOCOL = -4;
    int DEVICE_STATE_ERROR_HEARTBEAT = -5;
    int DEVICE_STATE_TIMEOUT = -6;

    static String toName(int state) {
        switch (state) {
            case DEVICE_STATE_ERROR_UNKNOWN:
                return "error_unknown";
            case DEVICE_STATE_ERROR_SECURE:
                return "error_secure";
            case DEVICE_STATE_ERROR_CONNECTION_DROPPED:
                // Labels don't always match the constant names: this one is error_connection_drop,
                // and DEVICE_STATE_TIMEOUT below maps to error_timeout.
                return "error_connection_drop";
            case DEVICE_STATE_ERROR_PROTOCOL:
                return "error_protocol";
            case DEVICE_STATE_ERROR_HEARTBEAT:
                return "error_heartbeat";
            case DEVICE_STATE_TIMEOUT:
                return "error_timeout";
            case DEVICE_STATE_LOSS:
                return "loss";
            case DEVICE_STATE_CONNECTED:
                return "connected";
            case DEVICE_STATE_NONE:
                return "none";
            case DEVICE_STATE_CONNECTING:
                return "connecting";
            case DEVICE_STATE_DISCONNECTING:
                return "disconnecting";
            default:
                // Any value outside -6..4, for example 5 or -7, returns this label instead of
                // throwing.
                return "illegal state";
        }
    }

}
