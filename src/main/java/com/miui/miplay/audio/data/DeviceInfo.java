/*
 * Holds one audio output's description and carries it between processes. writeToParcel and the
 * Parcel constructor both use the order name, alias, type, extra bundle, priority, so any new
 * field has to be added at the same position in both. The extra bundle carries optional keys that
 * isBluetoothHeadset and getMiAccountId read.
 */
package com.miui.miplay.audio.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Name, type (0 local speaker, 1 MiPlay speaker, 2 Bluetooth), extras and list priority of one
 * audio output, sent across processes as a Parcelable.
 */
public class DeviceInfo implements Parcelable {
    public static final int TYPE_LOCAL_SPEAKER = 0;
    public static final int TYPE_BLUETOOTH = 2;

    /**
     * Not final because setName can rename the device after construction.
     */
    private String mName;
    @Nullable
    private final String mAlias;
    private final int mType;
    @Nullable
    private final Bundle mExtra;
    /**
     * The public constructor leaves this at 0. Only setPriority changes it, and the value is still
     * carried through the parcel.
     */
    private int mPriority;

    public DeviceInfo(String name, @Nullable String alias, int type, @Nullable Bundle extra) {
        mName = name;
        mAlias = alias;
        mType = type;
        mExtra = extra;
    }

    protected DeviceInfo(Parcel in) {
        mName = in.readString();
        mAlias = in.readString();
        mType = in.readInt();
        // Using this class's loader lets the bundle's values be unmarshalled in the receiving
        // process.
        mExtra = in.readBundle(getClass().getClassLoader());
        mPriority = in.readInt();
    }

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getType() {
        return mType;
    }

    @Nullable
    public Bundle getExtra() {
        return mExtra;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public boolean isLocalSpeaker() {
        return mType == TYPE_LOCAL_SPEAKER;
    }

    public boolean isBluetoothHeadset() {
        // Needs all three conditions. Type 2 with no extra, or with no "isHeadset" key, gives
        // false because getBoolean defaults to false.
        return mType == TYPE_BLUETOOTH && mExtra != null && mExtra.getBoolean("isHeadset");
    }

    @NonNull
    public String getMiAccountId() {
        String id = mExtra != null ? mExtra.getString("miAccountId") : null;
        // Never returns null: a missing extra or a missing key both yield an empty string.
        return id != null ? id : "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mAlias);
        dest.writeInt(mType);
        dest.writeBundle(mExtra);
        dest.writeInt(mPriority);
    }
}
