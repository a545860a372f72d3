/*
 * Integer result codes: 0 means success, and negative values counting down from -100 name specific
 * failures in device selection, volume, streaming and setup.
 */
package com.miui.miplay.audio;

public interface ErrorCodes {

    int OK = 0;

    int ERROR_SELECT_DEVICE_OUTPUT_UNEXPECTED = -100;

    int ERROR_CANCEL_DEVICE_OUTPUT_UNEXPECTED = -101;

    int ERROR_GET_VOLUME_ERROR_UNEXPECTED = -102;

    int ERROR_NOT_SUPPORT_ACTION = -103;

    int ERROR_UNEXPECTED_TRANSFER_ERROR = -104;

    int ERROR_OPEN_STREAM_OUT_ERROR = -105;

    int ERROR_INIT_MI_PLAY_CLIENT_ERROR = -106;

    int ERROR_DEVICE_MANAGER_INIT_ERROR = -107;

    int ERROR_SELECT_DEVICE_TIMEOUT = -108;

    int ERROR_SWITCH_TO_LOCAL_IN_LC3_MODE = -109;
}
