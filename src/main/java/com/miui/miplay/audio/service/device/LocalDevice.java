/*
 * Represents the phone's own output as an AbsDevice whose volume is read from and written to the
 * music stream through AudioManager as a 0–100 percentage. The stream's maximum, read once in the
 * constructor, is the scale for both directions, and the metadata is a fixed MediaMetaData
 * instance made when the device is created.
 */
package com.miui.miplay.audio.service.device;

import android.media.AudioManager;

import androidx.annotation.NonNull;

import com.miui.miplay.audio.data.DeviceInfo;
import com.miui.miplay.audio.data.MediaMetaData;

public class LocalDevice extends AbsDevice{
    private MediaMetaData mMediaMetaData = new MediaMetaData();
    private final AudioManager mAudioManager;
    /**
     * Read once, so a change to the stream's range after construction is not seen by the
     * percentage conversions.
     */
    private final int mMaxVolume;

    public LocalDevice(String deviceId, AudioManager audioManager) {
        super(deviceId);
        mAudioManager = audioManager;
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void play() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void seekTo(long position) {

    }

    @Override
    public void next() {

    }

    @Override
    public void previous() {

    }

    @Override
    public int getPlaybackState() {
        return 0;
    }

    @Override
    public long getPosition() {
        return 0;
    }

    @NonNull
    @Override
    public DeviceInfo getDeviceInfo() {
        return null;
    }

    @Override
    public int getVolume() {
        // Converts the stream level to a truncated percentage; for example, level 7 of a maximum
        // of 15 gives 46.67, which becomes 46.
        return (int) (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 1.0f / mMaxVolume * 100);
    }

    @Override
    public int getVolumeMax() {
        // Returns the raw stream maximum, such as 15, not 100, while getVolume reports a
        // percentage.
        return mMaxVolume;
    }

    @Override
    public int getVolumeMin() {
        return 0;
    }

    @Override
    public void setStreamVolume(int volume, int flags) {
        // The first argument is the level in percent (AudioDevice.setVolume passes it first, as
        // RemoteMiPlayDevice reads it); it is scaled to the music stream. The second is ignored.
        int realVolume = (int) (mMaxVolume * (volume / 100.0f));
        // For example, 50 percent of a maximum of 15 gives 7.5, which truncates to 7. The flag
        // removes any queued sound or vibration feedback for the change.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, realVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    @Override
    public MediaMetaData getMediaMetaData() {
        return mMediaMetaData;
    }

    @Override
    public void setMediaMetaData(MediaMetaData metaData) {

    }
}
