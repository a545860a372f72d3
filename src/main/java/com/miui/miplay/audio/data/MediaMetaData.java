/*
 * Holds the current media's text fields, artwork and duration, built either from framework
 * MediaMetadata, from explicit values, or from a parcel. All fields are final, so an instance
 * never changes after creation. In the parcel the optional bitmap is preceded by a 1 or 0 presence
 * flag, and the Parcel constructor reads exactly what writeToParcel writes.
 */
package com.miui.miplay.audio.data;

import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Artist, album, title, art and duration (ms) of the current media, sent across processes.
 */
public class MediaMetaData implements Parcelable {
    private final String mArtist;
    private final String mAlbum;
    private final String mTitle;
    @Nullable
    private final Bitmap mArt;
    private final long mDuration;

    public MediaMetaData() {
        this(null, null, null, null, 0);
    }

    public MediaMetaData(@Nullable MediaMetadata metadata) {
        // A null metadata gives the same result as the no-argument constructor: three null
        // strings, no art and duration 0. With non-null metadata, a missing duration key also
        // reads as 0.
        this(metadata == null ? null : metadata.getString(MediaMetadata.METADATA_KEY_ARTIST),
                metadata == null ? null : metadata.getString(MediaMetadata.METADATA_KEY_ALBUM),
                metadata == null ? null : metadata.getString(MediaMetadata.METADATA_KEY_TITLE),
                metadata == null ? null : artOf(metadata),
                metadata == null ? 0 : metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
    }

    public MediaMetaData(String artist, String album, String title, @Nullable Bitmap art, long duration) {
        mArtist = artist;
        mAlbum = album;
        mTitle = title;
        mArt = art;
        mDuration = duration;
    }

    private static Bitmap artOf(@NonNull MediaMetadata metadata) {
        Bitmap art = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
        // Prefers METADATA_KEY_ART and falls back to METADATA_KEY_ALBUM_ART; returns null when
        // neither is present.
        return art != null ? art : metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
    }

    protected MediaMetaData(Parcel in) {
        mArtist = in.readString();
        mAlbum = in.readString();
        mTitle = in.readString();
        // The flag decides whether a bitmap follows. Without it, a null art would leave the reader
        // out of step before mDuration.
        mArt = in.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(in) : null;
        mDuration = in.readLong();
    }

    public static final Creator<MediaMetaData> CREATOR = new Creator<MediaMetaData>() {
        @Override
        public MediaMetaData createFromParcel(Parcel in) {
            return new MediaMetaData(in);
        }

        @Override
        public MediaMetaData[] newArray(int size) {
            return new MediaMetaData[size];
        }
    };

    public String getArtist() {
        return mArtist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getTitle() {
        return mTitle;
    }

    @Nullable
    public Bitmap getArt() {
        return mArt;
    }

    public long getDuration() {
        return mDuration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mArtist);
        dest.writeString(mAlbum);
        dest.writeString(mTitle);
        // For example, with no art only the int 0 is written here, and the next value in the
        // parcel is the duration.
        if (mArt != null) {
            dest.writeInt(1);
            mArt.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        dest.writeLong(mDuration);
    }

    @NonNull
    @Override
    public String toString() {
        // Prints only whether art exists, so the bitmap is never formatted into the string.
        return "MediaMetaData{title=" + mTitle + ", artist=" + mArtist + ", album=" + mAlbum
                + ", duration=" + mDuration + ", art=" + (mArt != null) + "}";
    }
}
