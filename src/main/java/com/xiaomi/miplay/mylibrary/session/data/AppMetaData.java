/*
 * Immutable pair of package name and uid that can be passed between processes as a Parcelable.
 */
package com.xiaomi.miplay.mylibrary.session.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class AppMetaData implements Parcelable {

    @NonNull
    private final String mPackageName;

    private final int mUid;

    public AppMetaData(@NonNull String packageName, int uid) {
        mPackageName = packageName;
        mUid = uid;
    }

    @NonNull
    public String getPackageName() {
        return mPackageName;
    }

    public int getUid() {
        return mUid;
    }

    /**
     * Reads the string first and then the int, the same order writeToParcel writes them; changing
     * one order without the other scrambles the fields.
     */
    protected AppMetaData(Parcel in) {
        mPackageName = in.readString();
        mUid = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPackageName);
        dest.writeInt(mUid);
    }

    @Override
    public int describeContents() {
        // Zero because the parcel carries only a string and an int, with no file descriptors.
        return 0;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances and arrays when unmarshalling.
     */
    public static final Creator<AppMetaData> CREATOR = new Creator<AppMetaData>() {
        @Override
        public AppMetaData createFromParcel(Parcel in) {
            return new AppMetaData(in);
        }

        @Override
        public AppMetaData[] newArray(int size) {
            return new AppMetaData[size];
        }
    };
}
