/*
 * Bundles a device id, its DeviceInfo, a controller binder and a selection status into one
 * Parcelable for passing between processes. writeToParcel and the Parcel constructor must keep the
 * same field order: id, info, binder, status. Reordering either side alone shifts every later
 * read. The device type is not stored on its own; getDeviceType reads it from the DeviceInfo.
 */
package com.miui.miplay.audio;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.miui.miplay.audio.data.DeviceInfo;

public class AudioDeviceToken implements Parcelable {

    @NonNull
    private final String mDeviceId;

    @NonNull
    private final DeviceInfo mDeviceInfo;

    @NonNull
    private final IAudioDeviceController mDeviceBinder;

    /**
     * This integer is carried through the parcel unchanged; nothing in this class interprets it.
     */
    private final int mDeviceSelectStatus;

    public AudioDeviceToken(@NonNull String deviceId, @NonNull DeviceInfo deviceInfo,
                            @NonNull IAudioDeviceController deviceBinder, int deviceSelectStatus) {
        mDeviceId = deviceId;
        mDeviceInfo = deviceInfo;
        mDeviceBinder = deviceBinder;
        mDeviceSelectStatus = deviceSelectStatus;
    }

    protected AudioDeviceToken(Parcel in) {
        mDeviceId = in.readString();
        mDeviceInfo = in.readParcelable(DeviceInfo.class.getClassLoader());
        // The binder is rebuilt into an IAudioDeviceController through its Stub, mirroring
        // asBinder() in writeToParcel.
        mDeviceBinder = IAudioDeviceController.Stub.asInterface(in.readStrongBinder());
        mDeviceSelectStatus = in.readInt();
    }

    public static final Creator<AudioDeviceToken> CREATOR = new Creator<AudioDeviceToken>() {
        @Override
        public AudioDeviceToken createFromParcel(Parcel in) {
            return new AudioDeviceToken(in);
        }

        @Override
        public AudioDeviceToken[] newArray(int size) {
            return new AudioDeviceToken[size];
        }
    };

    @NonNull
    public String getDeviceId() {
        return mDeviceId;
    }

    public int getDeviceType() {
        // The type is derived from mDeviceInfo on each call, so it always agrees with the info
        // object.
        return mDeviceInfo.getType();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDeviceId);
        dest.writeParcelable(mDeviceInfo, flags);
        dest.writeStrongBinder(mDeviceBinder.asBinder());
        // The status is written last to match the read order in the Parcel constructor.
        dest.writeInt(mDeviceSelectStatus);
    }

    @NonNull
    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    @NonNull
    public IAudioDeviceController getDeviceBinder() {
        return mDeviceBinder;
    }

    public int getDeviceSelectStatus() {
        return mDeviceSelectStatus;
    }
}
