/*
 * Defines the integer codes for the MiPlay service's lifecycle states and maps each code to a
 * short lowercase name for logging. The codes are not contiguous and do not follow the order of
 * the lifecycle.
 */
package com.miui.miplay.audio;

public interface MiPlayServiceState {
    int SERVICE_STATE_BOUND = 1;
    int SERVICE_STATE_INIT_SUCCESS = 2;
    int SERVICE_STATE_ERROR = 6;
    int SERVICE_STATE_UNBOUND = 7;
    int SERVICE_STATE_BOUNDING = 8;
    int SERVICE_STATE_STARTING = 9;

    /**
     * Returns the name only for the six declared codes. Any other integer, such as 3, 4 or 0,
     * falls through to the default case.
     */
    static String toName(int state) {
        switch (state) {
            case SERVICE_STATE_BOUND:
                return "bound";

            case SERVICE_STATE_INIT_SUCCESS:
                return "init_success";

            case SERVICE_STATE_ERROR:
                return "error";

            case SERVICE_STATE_UNBOUND:
                return "unbound";

            case SERVICE_STATE_BOUNDING:
                return "bounding";

            case SERVICE_STATE_STARTING:
                return "staring";

            // Unknown codes get a fixed marker string rather than an exception, so callers can log
            // any value safely.
            default:
                return "illegalState";
        }
    }
}
