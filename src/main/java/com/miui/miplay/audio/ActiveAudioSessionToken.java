/*
 * Carries an app's metadata together with a media controller binder as one Parcelable, so an
 * active session can be handed to another process. The Parcel constructor reads the fields in the
 * same order writeToParcel writes them: metadata first, then the binder. Changing the order on one
 * side only would misread every later field.
 */
package com.miui.miplay.audio;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.miui.miplay.audio.data.AppMetaData;

public class ActiveAudioSessionToken implements Parcelable {

    @NonNull
    private final AppMetaData mAppMetaData;

    @NonNull
    private final IMediaController mActiveSessionBinder;

    public ActiveAudioSessionToken(@NonNull AppMetaData appMetaData,
                                   @NonNull IMediaController activeSessionBinder) {
        mAppMetaData = appMetaData;
        mActiveSessionBinder = activeSessionBinder;
    }

    protected ActiveAudioSessionToken(Parcel in) {
        mAppMetaData = in.readParcelable(AppMetaData.class.getClassLoader());
        // The raw binder is turned back into an IMediaController through its Stub; this is the
        // reverse of the asBinder() call in writeToParcel.
        mActiveSessionBinder = IMediaController.Stub.asInterface(in.readStrongBinder());
    }

    public static final Creator<ActiveAudioSessionToken> CREATOR = new Creator<ActiveAudioSessionToken>() {
        @Override
        public ActiveAudioSessionToken createFromParcel(Parcel in) {
            return new ActiveAudioSessionToken(in);
        }

        @Override
        public ActiveAudioSessionToken[] newArray(int size) {
            return new ActiveAudioSessionToken[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mAppMetaData, flags);
        // Only the binder is written, not the controller's state. The receiver gets a reference to
        // the same controller object, so its calls go back to the sending process.
        dest.writeStrongBinder(mActiveSessionBinder.asBinder());
    }

    @NonNull
    public AppMetaData getAppMetaData() {
        return mAppMetaData;
    }

    @NonNull
    public IMediaController getActiveSessionBinder() {
        return mActiveSessionBinder;
    }
}
