/*
 * Base for every audio output. It keeps the device id, a select status and a connection state, and
 * subclasses supply playback, volume, metadata and device info. The status fields are volatile and
 * each setter reports whether the value changed. Identity depends on the concrete class plus the
 * id, so two objects of different subclasses are never equal, even with the same id.
 */
package com.miui.miplay.audio.service.device;

import androidx.annotation.NonNull;

import com.miui.miplay.audio.DeviceConnectionState;
import com.miui.miplay.audio.ErrorCodes;
import com.miui.miplay.audio.data.DeviceInfo;
import com.miui.miplay.audio.data.MediaMetaData;

import java.util.Objects;

/**
 * One audio output (local speaker, Bluetooth device or MiPlay speaker) with its select status
 * (0 none, 1 selected, 2 available while projecting, 3 active) and connection state.
 */
public abstract class AbsDevice {
    protected final String mDeviceId;
    /**
     * Volatile so that a status written on one thread is seen by readers on others.
     */
    private volatile int mSelectStatus = 0;
    private volatile int mConnectionState = DeviceConnectionState.DEVICE_STATE_NONE;

    public AbsDevice(String deviceId) {
        mDeviceId = deviceId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public int getDeviceSelectStatus() {
        return mSelectStatus;
    }

    /** Returns true if the status changed. */
    public boolean setDeviceSelectStatus(int status) {
        // Example: status 1, setDeviceSelectStatus(1) returns false; setDeviceSelectStatus(3) then
        // returns true and stores 3.
        boolean changed = mSelectStatus != status;
        mSelectStatus = status;
        return changed;
    }

    public int getDeviceConnectionState() {
        return mConnectionState;
    }

    /** Returns true if the state changed. */
    public boolean setDeviceConnectionState(int state) {
        boolean changed = mConnectionState != state;
        mConnectionState = state;
        return changed;
    }

    public boolean isSelected() {
        // Statuses 1 and 3 count as selected; 0 and 2 do not.
        return mSelectStatus == 1 || mSelectStatus == 3;
    }

    /**
     * Selecting and cancelling report not-supported unless a subclass overrides them.
     */
    public int select(boolean play, int mediaType) {
        return ErrorCodes.ERROR_NOT_SUPPORT_ACTION;
    }

    public int cancelSelect() {
        return ErrorCodes.ERROR_NOT_SUPPORT_ACTION;
    }

    public abstract void play();

    public abstract void pause();

    public abstract void seekTo(long position);

    public abstract void next();

    public abstract void previous();

    public abstract int getPlaybackState();

    public abstract long getPosition();

    @NonNull
    public abstract DeviceInfo getDeviceInfo();

    public abstract int getVolume();

    public abstract int getVolumeMax();

    public abstract int getVolumeMin();

    public abstract void setStreamVolume(int volume, int flags);

    public abstract MediaMetaData getMediaMetaData();

    public abstract void setMediaMetaData(MediaMetaData metaData);

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means a subclass instance never equals an instance of another
        // subclass. hashCode includes the class too, so the two stay consistent.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(mDeviceId, ((AbsDevice) o).mDeviceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), mDeviceId);
    }
}
