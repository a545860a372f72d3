/*
 * Wraps one AbsDevice and exposes it to binder clients through two stubs:
 * AudioDeviceControllerStub for select and cancel requests, volume and device-change listeners,
 * and MediaControllerAdapter for transport commands, playback queries and media-change listeners.
 * Service code pushes device events into the dispatch methods, and each one fans out to the
 * listeners registered on the matching stub. Select and cancel requests are checked against the
 * device's current select status before the decision is handed to the owner's
 * OnDeviceRecordCallback. The last playback state pushed in is kept under the record's monitor so
 * it can be read from other threads.
 */
package com.miui.miplay.audio.service.device;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;

import com.miui.miplay.audio.AudioDeviceToken;
import com.miui.miplay.audio.DeviceConnectionState;
import com.miui.miplay.audio.ErrorCodes;
import com.miui.miplay.audio.IAudioDeviceController;
import com.miui.miplay.audio.IDeviceChangeListener;
import com.miui.miplay.audio.IMediaChangeListener;
import com.miui.miplay.audio.IMediaController;
import com.miui.miplay.audio.data.DeviceInfo;
import com.miui.miplay.audio.data.MediaMetaData;
import com.miui.miplay.audio.data.PlaybackState;
import com.miui.miplay.audio.service.MediaChangeListenerWrapper;
import com.miui.miplay.audio.utils.Logger;
import com.miui.miplay.audio.utils.SafeBinderCall;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

//处理设备连接状态、设备选择状态变化及媒体控制等
public class DeviceRecord {
  /**
   * TAG also labels every listener call made through SafeBinderCall in the nested classes, while
   * REMOTE_TAG marks logs for queries that come in from binder clients.
   */
  private static final String TAG = "DeviceRecord";
  private static final String REMOTE_TAG = "REMOTE_CALLBACK";
  /**
   * Each token from getDeviceToken carries this same instance, so every client talks to one
   * controller and shares its listener list.
   */
  private final AudioDeviceControllerStub mDeviceControllerStub;
  private final MediaControllerAdapter mMediaController;
  private final AbsDevice mDevice;
  private final OnDeviceRecordCallback mOnDeviceRecordCallback;

  /**
   * Written only by dispatchPlaybackStateChanged and read only by getPlaybackState, both holding
   * this record's monitor.
   */
  @GuardedBy("this")
  private int mPlaybackStateRecord;


  /**
   * Both stubs only store the back-reference here; none of their methods run until a client or a
   * dispatch call reaches them.
   */
  public DeviceRecord(@NonNull AbsDevice device, @NonNull OnDeviceRecordCallback onDeviceRecordCallback) {
    mDevice = device;
    mOnDeviceRecordCallback = onDeviceRecordCallback;
    mDeviceControllerStub = new AudioDeviceControllerStub(this);
    mMediaController = new MediaControllerAdapter(this);
  }

  /**
   * Cancelling goes through the status check, so a device whose status is not 1 or 3 gets an error
   * code and the callback is not called; the result is ignored here.
   */
  public void release() {
      Logger.d("MiPlayTrace", "release device, " + getDeviceInfo().getName());
    cancelSelectDeviceOutput();
  }

  @NonNull
  public AbsDevice getDevice() {
    return mDevice;
  }

  public boolean isSelected() {
    return mDevice.isSelected();
  }

  @NonNull
  public String getDeviceId() {
    return mDevice.getDeviceId();
  }

  public DeviceInfo getDeviceInfo() {
    return mDevice.getDeviceInfo();
  }

  /**
   * A new token is built on each call, so its select status is whatever the device reports at that
   * moment and does not follow later changes.
   */
  public AudioDeviceToken getDeviceToken() {
    return new AudioDeviceToken(
        mDevice.getDeviceId(), mDevice.getDeviceInfo(), mDeviceControllerStub, mDevice.getDeviceSelectStatus());
  }

  public int getDeviceConnectionState() {
    return mDevice.getDeviceConnectionState();
  }

  /**
   * Statuses 1 and 3 are the same set that cancelSelectDeviceOutput accepts, so this returns true
   * exactly when a cancel would reach the callback.
   */
  public boolean isDeviceSelectedAsOutput() {
    return (mDevice.getDeviceSelectStatus() == 3)
        || (mDevice.getDeviceSelectStatus() == 1);
  }

  /**
   * Only statuses 0 and 2 reach the callback. For example, status 1 logs and returns
   * ERROR_SELECT_DEVICE_OUTPUT_UNEXPECTED at once; status 2 returns whatever onSelectDevice
   * returns. The selectDevice binder call passes a mediaType of -1.
   */
  public int selectDeviceOutput(int mediaType) {
    int status = mDevice.getDeviceSelectStatus();
    if (status != 2 &&
        status != 0) {
        Logger.d("MiPlayTrace", "illegal select status, skip select" + status);
        return ErrorCodes.ERROR_SELECT_DEVICE_OUTPUT_UNEXPECTED;
    }
    return mOnDeviceRecordCallback.onSelectDevice(this, mediaType);
  }

  /**
   * Mirror of selectDeviceOutput: statuses 1 and 3 go to onCancelSelectDevice, and any other
   * status returns ERROR_CANCEL_DEVICE_OUTPUT_UNEXPECTED without a callback.
   */
  public int cancelSelectDeviceOutput() {
    int status = mDevice.getDeviceSelectStatus();
    if (status != 1 &&
        status != 3) {
        Logger.d("MiPlayTrace", "illegal select status, skip cancel select" + status);
        return ErrorCodes.ERROR_CANCEL_DEVICE_OUTPUT_UNEXPECTED;
    }
    return mOnDeviceRecordCallback.onCancelSelectDevice(this);
  }

  public void dispatchMediaMetaChanged(@NonNull MediaMetaData mediaMetaData) {
    mMediaController.dispatchMediaMetaChange(mediaMetaData);
  }

  /**
   * The state is stored under the lock, but the lock is released before listeners are called, so
   * binder calls to clients never run while this record's monitor is held.
   */
  public void dispatchPlaybackStateChanged(int playbackState) {
    synchronized (this) {
      mPlaybackStateRecord = playbackState;
        Logger.d(TAG, "set playback state:" + mPlaybackStateRecord);
    }
    mMediaController.dispatchPlaybackStateChange(playbackState);
  }

  public void dispatchBufferStateChanged(int bufferState) {
    mMediaController.dispatchBufferStateChange(bufferState);
  }

  public void dispatchPositionChanged(long position) {
    mMediaController.dispatchPositionChange(position);
  }

  /**
   * Connection-state and volume events go to device-change listeners, while metadata, playback,
   * buffer and position events go to media-change listeners.
   */
  public void dispatchDeviceConnectionStateChanged(int connectionState) {
    Logger.d(TAG, "onDeviceConnectionStateChanged, " + connectionState);
    mDeviceControllerStub.dispatchDeviceConnectionStateChange(connectionState);
  }

  public void dispatchVolumeChange(int volume) {
    mDeviceControllerStub.dispatchVolumeChange(volume);
  }

  public synchronized int getPlaybackState() {
    return mPlaybackStateRecord;
  }

  /**
   * Every query re-reads the record's device on each call, so clients always see the device's
   * current values and nothing is cached in the stub.
   */
  private static class AudioDeviceControllerStub extends IAudioDeviceController.Stub {
    /**
     * Copy-on-write lets the dispatch loops iterate a snapshot while clients register or
     * unregister, or while binderDied removes a wrapper, on other threads.
     */
    private final List<DeviceChangeListenerWrapper> mIDeviceChangeListeners = new CopyOnWriteArrayList<>();
    private final SafeBinderCall mSafeBinderCall = new SafeBinderCall();
    private final DeviceRecord mRecord;

    private AudioDeviceControllerStub(@NonNull DeviceRecord record) {
      mRecord = record;
    }

    /**
     * All clients of this controller get the same adapter, and so share one media listener list.
     */
    @Override
    public IMediaController getMediaController() throws RemoteException {
      return mRecord.mMediaController;
    }

    @Override
    public int selectDevice() throws RemoteException {
      // A mediaType of -1 is passed through unchanged to selectDeviceOutput and on to the
      // callback.
      return selectDeviceWithType(-1);
    }

    @Override
    public int cancelSelectDevice() throws RemoteException {
      // The caller's identity is cleared so the callback runs with this process's own identity,
      // and the finally block restores it even if the callback throws.
      long ident = Binder.clearCallingIdentity();
      try {
          Logger.d("MiPlayTrace", "cancelSelectDevice, " + mRecord.getDeviceInfo().getName());
        return mRecord.cancelSelectDeviceOutput();
      } finally {
        Binder.restoreCallingIdentity(ident);
      }
    }

    @Override
    public int getDeviceSelectStatus() throws RemoteException {
      return mRecord.getDevice().getDeviceSelectStatus();
    }

    @Override
    public int getVolume() throws RemoteException {
      return mRecord.getDevice().getVolume();
    }

    @Override
    public int getVolumeMax() throws RemoteException {
      return mRecord.getDevice().getVolumeMax();
    }

    @Override
    public int getVolumeMin() throws RemoteException {
      return mRecord.getDevice().getVolumeMin();
    }

    @Override
    public void setStreamVolume(int volume, int flags) throws RemoteException {
      mRecord.getDevice().setStreamVolume(volume, flags);
    }

    @Override
    public int getDeviceConnectionState() throws RemoteException {
      int connState = mRecord.getDeviceConnectionState();
      Logger.d(REMOTE_TAG, "getDeviceConnectionState, state:" + DeviceConnectionState.toName(connState));
      return connState;
    }

    @Override
    public void registerDeviceChangeListener(IDeviceChangeListener listener) throws RemoteException {
      Logger.d(REMOTE_TAG, "registerDeviceChangeListener");
      // The wrapper is built before the alive check because its constructor links it to the
      // client's death, which lets binderDied remove it later.
      DeviceChangeListenerWrapper wrapper = new DeviceChangeListenerWrapper(listener, this);
      // A listener that died before it could be linked is not kept.
      if (listener.asBinder().isBinderAlive()) {
        mIDeviceChangeListeners.add(wrapper);
      }
    }

    @Override
    public void unregisterDeviceChangeListener(IDeviceChangeListener listener) throws RemoteException {
      // Wrappers are matched by binder identity rather than by object, since the registered object
      // is a wrapper. Only the first match is removed, so a listener registered twice needs two
      // unregister calls.
      DeviceChangeListenerWrapper toRemove = null;
      for (DeviceChangeListenerWrapper wrapper : mIDeviceChangeListeners) {
        if (wrapper.asBinder() == listener.asBinder()) {
          toRemove = wrapper;
          break;
        }
      }
      if (toRemove != null) {
        // Unlinking before removal stops a later death of this client from calling back into the
        // stub for a wrapper that is already gone.
        toRemove.release();
        mIDeviceChangeListeners.remove(toRemove);
      }
      Logger.d(REMOTE_TAG, "unregisterDeviceChangeListener, size:" + mIDeviceChangeListeners.size());
    }

    @Override
    public int selectDeviceWithType(int mediaType) throws RemoteException {
      // Same identity handling as cancelSelectDevice, so onSelectDevice never runs under the
      // remote caller's identity.
      long ident = Binder.clearCallingIdentity();
      try {
          Logger.d("MiPlayTrace", "selectDeviceWithType, " + mRecord.getDeviceInfo().getName() + ", type:" + mediaType);
        return mRecord.selectDeviceOutput(mediaType);
      } finally {
        Binder.restoreCallingIdentity(ident);
      }
    }

    private void dispatchDeviceInfoChange(@NonNull DeviceInfo deviceInfo) {
      for (IDeviceChangeListener listener : mIDeviceChangeListeners) {
        mSafeBinderCall.safeInvokeBinder(TAG, "onDeviceInfoChange", () -> {
          listener.onDeviceInfoChange(deviceInfo);
        });
      }
    }

    /**
     * Each listener is called in turn, one safeInvokeBinder call per wrapper, labelled with the
     * callback name for logging.
     */
    private void dispatchDeviceConnectionStateChange(int connectionState) {
      for (IDeviceChangeListener listener : mIDeviceChangeListeners) {
        mSafeBinderCall.safeInvokeBinder(TAG, "onDeviceConnectionStateChange", () -> {
          listener.onDeviceConnectionStateChange(connectionState);
        });
      }
    }

    private void dispatchDeviceSelectStatusChange(int selectStatus) {
      for (IDeviceChangeListener listener : mIDeviceChangeListeners) {
        mSafeBinderCall.safeInvokeBinder(TAG, "onDeviceSelectStatusChange", () -> {
          listener.onDeviceSelectStatusChange(selectStatus);
        });
      }
    }

    private void dispatchVolumeChange(int volume) {
      for (IDeviceChangeListener listener : mIDeviceChangeListeners) {
        mSafeBinderCall.safeInvokeBinder(TAG, "dispatchVolumeChange", () -> {
          // The second argument to onVolumeChange is always 0 on this path; only the volume value
          // is forwarded.
          listener.onVolumeChange(volume, 0);
        });
      }
    }
  }

  /**
   * Transport commands go straight to the device, and the getters read the device on each call
   * rather than any value stored in the record.
   */
  private static class MediaControllerAdapter extends IMediaController.Stub {
    private final SafeBinderCall mSafeBinderCall = new SafeBinderCall();
    private final List<MediaChangeListenerWrapper> mIMediaChangeListeners;

    private final DeviceRecord mRecord;

    private MediaControllerAdapter(@NonNull DeviceRecord record) {
      mIMediaChangeListeners = new CopyOnWriteArrayList<>();
      mRecord = record;
    }

    @Override
    public void play() throws RemoteException {
      mRecord.getDevice().play();
    }

    @Override
    public void pause() throws RemoteException {
      mRecord.getDevice().pause();
    }

    @Override
    public void stop() throws RemoteException {
    }

    @Override
    public void seekTo(long positionMs) throws RemoteException {
      mRecord.getDevice().seekTo(positionMs);
    }

    @Override
    public void next() throws RemoteException {
      mRecord.getDevice().next();
    }

    @Override
    public void previous() throws RemoteException {
      mRecord.getDevice().previous();
    }

    @Override
    public int getPlaybackState() throws RemoteException {
      // This reads the device's own playback state, not the value last stored by
      // dispatchPlaybackStateChanged.
      int playbackState = mRecord.getDevice().getPlaybackState();
      Logger.d(REMOTE_TAG, "getPlaybackState, state:" + PlaybackState.stateToName(playbackState));
      return playbackState;
    }

    @Override
    public long getPosition() throws RemoteException {
      return mRecord.getDevice().getPosition();
    }

    @Override
    public MediaMetaData getMediaMetaData() throws RemoteException {
      MediaMetaData metaData = mRecord.getDevice().getMediaMetaData();
        Logger.d(REMOTE_TAG, "getMediaMetaData, " + metaData.toString());
      return metaData;
    }

    @Override
    public void registerMediaChangeListener(IMediaChangeListener listener) throws RemoteException {
        Logger.d(REMOTE_TAG, "registerMediaChangeListener");
      MediaChangeListenerWrapper wrapper = new MediaChangeListenerWrapper(listener, this);
      // Uses the same rule as device listeners: a wrapper is kept only if the client binder is
      // still alive when registration runs.
      if (listener.asBinder().isBinderAlive()) {
        mIMediaChangeListeners.add(wrapper);
      }
    }

    @Override
    public void unregisterMediaChangeListener(IMediaChangeListener listener) throws RemoteException {
      // Matching is by binder identity and stops at the first hit, the same as
      // unregisterDeviceChangeListener.
      MediaChangeListenerWrapper toRemove = null;
      for (MediaChangeListenerWrapper wrapper : mIMediaChangeListeners) {
        if (wrapper.asBinder() == listener.asBinder()) {
          toRemove = wrapper;
          break;
        }
      }
      if (toRemove != null) {
        toRemove.release();
        mIMediaChangeListeners.remove(toRemove);
      }
      Logger.d(REMOTE_TAG, "unregisterMediaChangeListener, size:" + mIMediaChangeListeners.size());
    }

    /**
     * The loop runs over the list snapshot taken when iteration starts, so a listener added during
     * dispatch gets this event only from the next dispatch.
     */
    void dispatchPlaybackStateChange(int state) {
      for (IMediaChangeListener listener : mIMediaChangeListeners) {
        mSafeBinderCall.safeInvokeBinder(TAG, "onPlaybackStateChange", () -> {
          listener.onPlaybackStateChange(state);
        });
      }
    }

    void dispatchBufferStateChange(int bufferState) {
      for (IMediaChangeListener listener : mIMediaChangeListeners) {
        mSafeBinderCall.safeInvokeBinder(TAG, "onBufferStateChange", () -> {
          listener.onBufferStateChange(bufferState);
        });
      }
    }

    void dispatchPositionChange(long position) {
      for (IMediaChangeListener listener : mIMediaChangeListeners) {
        mSafeBinderCall.safeInvokeBinder(TAG, "onPositionChange", () -> {
          listener.onPositionChange(position);
        });
      }
    }

    void dispatchMediaMetaChange(@NonNull MediaMetaData mediaMetaData) {
      for (IMediaChangeListener listener : mIMediaChangeListeners) {
        mSafeBinderCall.safeInvokeBinder(TAG, "onMediaMetaChange", () -> {
          listener.onMediaMetaChange(mediaMetaData);
        });
      }
    }
  }

  /**
   * Forwards every callback to the client listener and removes itself from its host when the
   * client process dies.
   */
  private static final class DeviceChangeListenerWrapper implements IDeviceChangeListener, IBinder.DeathRecipient {
    @NonNull
    private final IDeviceChangeListener mImpl;
    /**
     * The reference to the host is weak because the binder death link holds this wrapper, and a
     * strong reference would keep the host reachable for as long as that link exists.
     */
    private final WeakReference<AudioDeviceControllerStub> mRef;

    public DeviceChangeListenerWrapper(@NonNull IDeviceChangeListener impl, AudioDeviceControllerStub host) {
      mImpl = impl;
      try {
        // If linking fails, the error is only logged; the listener is dead and the host does
        // not keep the wrapper.
        mImpl.asBinder().linkToDeath(this, 0);
      } catch (RemoteException e) {
          Logger.e(TAG, "linkToDeath", e);
      }
      mRef = new WeakReference<>(host);
    }

    @Override
    public void binderDied() {
        Logger.d(TAG, "binderDied...");
      AudioDeviceControllerStub host = mRef.get();
      if (host != null) {
        try {
          host.unregisterDeviceChangeListener(this);
        } catch (RemoteException e) {
            Logger.e(TAG, "binderDied", e);
        }
      }
    }

    @Override
    public void onDeviceInfoChange(DeviceInfo deviceInfo) throws RemoteException {
      mImpl.onDeviceInfoChange(deviceInfo);
    }

    @Override
    public void onDeviceConnectionStateChange(int connectionState) throws RemoteException {
      mImpl.onDeviceConnectionStateChange(connectionState);
    }

    @Override
    public void onDeviceSelectStatusChange(int selectStatus) throws RemoteException {
      mImpl.onDeviceSelectStatusChange(selectStatus);
    }

    @Override
    public void onVolumeChange(int volume, int maxVolume) throws RemoteException {
      mImpl.onVolumeChange(volume, maxVolume);
    }

    @Override
    public IBinder asBinder() {
      return mImpl.asBinder();
    }

    public void release() {
      // Unlinks the same recipient that the constructor linked; called on unregistration so no
      // death notice arrives afterwards.
      IBinder binder = mImpl.asBinder();
      if (binder != null) {
        binder.unlinkToDeath(this, 0);
      }
    }
  }

  private static final class TimeoutCheckHandler extends Handler {
    private static final int MSG_SELECT_DEVICE_TIMEOUT = 1;
    private static final long SELECT_DEVICE_TIMEOUT =
        TimeUnit.SECONDS.toMillis(20L);
    private final WeakReference<DeviceRecord> mRef;

    public TimeoutCheckHandler(@NonNull DeviceRecord record) {
      super(Looper.getMainLooper());
      mRef = new WeakReference<>(record);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
      if (msg.what == MSG_SELECT_DEVICE_TIMEOUT) {
        handleSelectTimeout();
      }
      super.handleMessage(msg);
    }

    private void handleSelectTimeout() {
      DeviceRecord record = mRef.get();
      if (record == null) {
        return;
      }
      int state = record.getDeviceConnectionState();
      int playbackState = record.getPlaybackState();
      if (state != DeviceConnectionState.DEVICE_STATE_CONNECTED && playbackState != 3) {
       Logger.d("MiPlayTrace", "selectDeviceTimeout");
        record.cancelSelectDeviceOutput();
      }
    }

    private void ensureSelectTimeout() {
      sendEmptyMessageDelayed(MSG_SELECT_DEVICE_TIMEOUT, SELECT_DEVICE_TIMEOUT);
    }

    private void cancelEnsureSelectTimeout() {
      removeMessages(MSG_SELECT_DEVICE_TIMEOUT);
    }
  }

  /**
   * Supplied by the owner of the record; the int each method returns is passed back unchanged to
   * the binder client that asked to select or cancel.
   */
  public interface OnDeviceRecordCallback {
    int onSelectDevice(@NonNull DeviceRecord record, int mediaType);
    int onCancelSelectDevice(@NonNull DeviceRecord record);
  }
}
