/*
 * Holds an app's package name and uid, and lets this pair cross process boundaries as a
 * Parcelable. writeToParcel and the Parcel constructor form a matched pair: fields are written and
 * read back in the same order.
 */
package com.miui.miplay.audio.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class AppMetaData implements Parcelable {
    @NonNull
    private final String mPackageName;
    private final int mUid;

    public AppMetaData(@NonNull final String packageName, final int uid) {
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
     * Reads in the exact order writeToParcel writes, string then int. Reordering either side would
     * read the uid's bytes as the string.
     */
    protected AppMetaData(Parcel in) {
        mPackageName = in.readString();
        mUid = in.readInt();
    }

    /**
     * Android uses this static CREATOR to rebuild instances and arrays when unparcelling.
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

    @Override
    public int describeContents() {
        // Returning 0 reports that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPackageName);
        dest.writeInt(mUid);
    }
}
