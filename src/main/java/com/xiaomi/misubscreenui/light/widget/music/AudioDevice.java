/*
 * Wraps one AudioDeviceToken. The id and device info are read straight from the token. Selecting,
 * cancelling and volume go to the token's device binder through SafeBinderCall, with a tag, a
 * method name and, for the calls that return an int, an ErrorCodes value.
 */
package com.xiaomi.misubscreenui.light.widget.music;

import androidx.annotation.NonNull;

import com.miui.miplay.audio.AudioDeviceToken;
import com.miui.miplay.audio.ErrorCodes;
import com.miui.miplay.audio.IAudioDeviceController;
import com.miui.miplay.audio.data.DeviceInfo;
import com.miui.miplay.audio.utils.SafeBinderCall;

/**
 * Client of one audio output from the service's device list: select it as output and its volume.
 */
public class AudioDevice {
    private static final String TAG = "AudioDevice";

    @NonNull
    private final AudioDeviceToken mToken;
    @NonNull
    private final IAudioDeviceController mController;
    private final SafeBinderCall mBinderCall = new SafeBinderCall();

    public AudioDevice(@NonNull AudioDeviceToken token) {
        mToken = token;
        // The controller is taken from the token once and reused for every call.
        mController = token.getDeviceBinder();
    }

    @NonNull
    public String getDeviceId() {
        return mToken.getDeviceId();
    }

    @NonNull
    public DeviceInfo getDeviceInfo() {
        return mToken.getDeviceInfo();
    }

    public int selectDevice() {
        return mBinderCall.safeInvokeBinder(TAG, "selectDevice",
                ErrorCodes.ERROR_UNEXPECTED_TRANSFER_ERROR, mController::selectDevice);
    }

    public int cancelSelectDevice() {
        return mBinderCall.safeInvokeBinder(TAG, "cancelSelectDevice",
                ErrorCodes.ERROR_UNEXPECTED_TRANSFER_ERROR, mController::cancelSelectDevice);
    }

    /**
     * getVolume passes its own volume error code, unlike select and cancel, which share the
     * transfer error code.
     */
    public int getVolume() {
        return mBinderCall.safeInvokeBinder(TAG, "getVolume",
                ErrorCodes.ERROR_GET_VOLUME_ERROR_UNEXPECTED, mController::getVolume);
    }

    /** The level in percent; the devices read it from the first argument. */
    public void setVolume(int volume) {
        // The second argument is always 0. This call passes no error code and returns nothing.
        mBinderCall.safeInvokeBinder(TAG, "setStreamVolume", () -> mController.setStreamVolume(volume, 0));
    }
}
