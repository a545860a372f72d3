// Stand-in for the casting SDK's media info of what a speaker plays.
package com.xiaomi.miplay.audioclient;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

public class MediaMetaData {
    private final String mArtist;
    private final String mAlbum;
    private final String mTitle;
    private final long mDuration;

    /** Cover, lyric, media type and position are not kept by the stand-in. */
    public MediaMetaData(String artist, String album, String title, long duration, String coverUrl,
            String lyric, int mediaType, long position) {
        mArtist = artist;
        mAlbum = album;
        mTitle = title;
        mDuration = duration;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getTitle() {
        return mTitle;
    }

    /** Speakers send no picture. */
    public Bitmap getArt() {
        return null;
    }

    public long getDuration() {
        return mDuration;
    }

    @NonNull
    @Override
    public String toString() {
        return "MediaMetaData{title=" + mTitle + ", artist=" + mArtist + ", album=" + mAlbum
                + ", duration=" + mDuration + "}";
    }
}
