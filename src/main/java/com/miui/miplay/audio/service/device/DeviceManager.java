/*
 * Keeps the service's device list as a map of records keyed by device id, filled from the
 * Bluetooth manager and the proxy manager and guarded by a read-write lock. Most paths take a
 * snapshot or lookup under the read lock, then call out to devices, managers and the service with
 * no lock held. Selecting or cancelling a device routes to the manager for its type, then rewrites
 * every record's select status and, for type-1 devices, the service's projection state.
 * Connection, loss and seize callbacks can cancel a selection on their own and may pause the top
 * active session when no remaining output is playing.
 */
package com.miui.miplay.audio.service.device;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.miplay.audio.DeviceConnectionState;
import com.miui.miplay.audio.ErrorCodes;
import com.miui.miplay.audio.data.DeviceInfo;
import com.miui.miplay.audio.data.MediaMetaData;
import com.miui.miplay.audio.data.PlaybackState;
import com.miui.miplay.audio.service.MiPlayAudioService;
import com.miui.miplay.audio.service.device.impl.LocalSpeaker;
import com.miui.miplay.audio.service.device.impl.MiPlayProxyDeviceManager;
import com.miui.miplay.audio.service.session.ActiveAudioSessionManager;
import com.miui.miplay.audio.service.session.ActiveSessionRecord;
import com.miui.miplay.audio.service.utils.XiaomiAccountHelper;
import com.miui.miplay.audio.utils.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 接收内部设备变更,并将其同步给外部的回调;
 * 管理Device.
 */
public class DeviceManager implements OnDeviceChangeCallback, DeviceRecord.OnDeviceRecordCallback, ActiveAudioSessionManager.ActiveAudioSessionCallback {
  private static final String TAG = "MiPlay";

  /**
   * Used only as the media type on the auto-select path, where isOutput is false and selectDevice
   * never reads the media type.
   */
  private static final int AUTO_SELECT_TYPE = -2147483647;

  /**
   * Reads take the read lock for snapshots or lookups; inserts, removals, clears and the sorted
   * rewrite take the write lock.
   */
  private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
  private final Lock readLock = mLock.readLock();
  private final Lock writeLock = mLock.writeLock();
  @NonNull
  private final MiPlayAudioService mService;

  @NonNull
  private final MiPlayProxyDeviceManager mMiPlayProxyDeviceManager;
  @NonNull
  private final BluetoothDeviceManager mBluetoothDeviceManager;

  /**
   * Insertion order is kept, so the order written back by a sorted getAllDevice is what later
   * unsorted calls and snapshots see.
   */
  @GuardedBy("mLock")
  private final Map<String, DeviceRecord> mDevices = new LinkedHashMap<>();


  private final DeviceComparator mDeviceComparator;

  public DeviceManager(@NonNull MiPlayAudioService service) {
    mService = service;
    // The account is read once here; later account changes do not reach the comparator.
    String account = XiaomiAccountHelper.getAccountId(service.getContext());
    Logger.d(TAG, "accountId:" + account);
    this.mDeviceComparator = new DeviceComparator(account);
    this.mBluetoothDeviceManager = new BluetoothDeviceManager(service, this);
    this.mMiPlayProxyDeviceManager = new MiPlayProxyDeviceManager(service.getContext(), this);
  }

  public boolean scanDevice() {
    Logger.d(TAG,"scan device");
    // Both managers are stopped before scanning restarts, so a repeated call does not stack scans.
    stopScan();
    mBluetoothDeviceManager.scanDevice();
    mMiPlayProxyDeviceManager.scanDevice();
    return true;
  }

  public boolean stopScanDevice() {
    Logger.d(TAG, "stop scan device");
    stopScan();
    return true;
  }

  public void onRefreshDeviceInfo() {
    mMiPlayProxyDeviceManager.onRefreshDeviceInfo();
  }

  private void stopScan() {
    // 取消scan
    mBluetoothDeviceManager.stopScan();
    // 取消scan
    mMiPlayProxyDeviceManager.stopScan();
  }


  /**
   * Copies under the read lock; with sort, the copy is taken again under the write lock and the
   * sorted order written back into the map, so later unsorted calls return it.
   */
  @NonNull
  public List<DeviceRecord> getAllDevice(boolean sort) {
    List<DeviceRecord> records;
    readLock.lock();
    try {
      records = new ArrayList<>(mDevices.values());
    } finally {
      readLock.unlock();
    }
    if (sort) {
      writeLock.lock();
      try {
        // Values are read again under the write lock because the map may have changed after the
        // read lock was released.
        records = new ArrayList<>(mDevices.values());
        records.sort(mDeviceComparator);
        mDevices.clear();
        for (DeviceRecord rec : records) {
          mDevices.put(rec.getDeviceId(), rec);
        }
      } finally {
        writeLock.unlock();
      }
    }
    return records;
  }

  /**
   * Collects the non-empty "bluetoothMac" extra of every Bluetooth-type record; records without an
   * extra bundle are skipped, and duplicates collapse in the set.
   */
  public Set<String> getConnectedBluetoothDeviceMac() {
    Set<String> set = new HashSet<>();
    List<DeviceRecord> records;
    readLock.lock();
    try {
      records = new ArrayList<>(mDevices.values());
    } finally {
      readLock.unlock();
    }

    for (DeviceRecord rec : records) {
      DeviceInfo device = rec.getDeviceInfo();
      if (device.getType() == DeviceInfo.TYPE_BLUETOOTH) {
        Bundle bundle = device.getExtra();
        if (bundle != null) {
          String macAddress = bundle.getString("bluetoothMac");
          if (!TextUtils.isEmpty(macAddress)) {
            set.add(macAddress);
          }
        }
      }
    }
    return set;
  }

  public Set<String> getGroupDeviceBleMac(String groupId) {
    return mMiPlayProxyDeviceManager.getGroupDeviceBleMac(groupId);
  }

  @Override
  public void onTopActiveSessionChange(@Nullable ActiveSessionRecord recorder) {
    mMiPlayProxyDeviceManager.onTopActiveSessionChange(recorder);
  }

  @Override
  public void onTopActiveMediaMetaChange(@NonNull MediaMetaData meta) {
    // The timeline is only pushed when the proxy manager has at least one output device.
    if (mMiPlayProxyDeviceManager.getOutputDeviceCount() > 0) {
      mMiPlayProxyDeviceManager.onTimelineChange();
    }
  }

  @Override
  public void onTopActivePlaybackStateChange(int state) {
    List<DeviceRecord> records;
    readLock.lock();
    try {
      records = new ArrayList<>(mDevices.values());
    } finally {
      readLock.unlock();
    }
    for (DeviceRecord record : records) {
      if (!record.isDeviceSelectedAsOutput()) {
        continue;
      }
      // Only selected-as-output records are driven; state 3 calls play, state 2 calls pause, and
      // any other state changes nothing.
      if (state == 3) {
        record.getDevice().play();
      } else if (state == 2) {
        record.getDevice().pause();
      }
    }
  }

  /**
   * Records are released outside the lock from a snapshot, then the map is cleared, and the two
   * managers are released last.
   */
  public void release() {
    List<DeviceRecord> records;
    readLock.lock();
    try {
      records = new ArrayList<>(mDevices.values());
    } finally {
      readLock.unlock();
    }
    for (DeviceRecord record : records) {
      record.release();
    }
    writeLock.lock();
    try {
      mDevices.clear();
    } finally {
      writeLock.unlock();
    }
    mBluetoothDeviceManager.release();
    mMiPlayProxyDeviceManager.release();
  }

  public void initRetry() {
    Logger.d(TAG, "initRetry");
    mMiPlayProxyDeviceManager.retry();
  }

  @Override
  public void onInitSuccess() {
    mService.onDeviceManagerInitSuccess();
  }

  @Override
  public void onInitError(int error) {
    mService.onDeviceManagerInitError(error);
  }

  @Override
  public void onDeviceListChange() {
    // Bluetooth devices are added before remote ones, which decides the insertion order of records
    // that are new to the map.
    Collection<? extends AbsDevice> bluetoothDevices = mBluetoothDeviceManager.getAvailableDevice();
    Collection<? extends AbsDevice> remoteDevices = mMiPlayProxyDeviceManager.getAvailableDevice();
    Logger.d(TAG, "onDeviceListChange bluetooth size:" + bluetoothDevices.size() + ", remote size:" + remoteDevices.size());
    List<AbsDevice> devices = new ArrayList<>();
    devices.addAll(bluetoothDevices);
    devices.addAll(remoteDevices);
    LocalSpeaker localSpeaker = null;
    boolean selected = false;
    for (AbsDevice device : devices) {
      // If several LocalSpeaker instances are reported, the last one in the list is the one kept.
      if (device instanceof LocalSpeaker) {
        localSpeaker = (LocalSpeaker) device;
      }
      if (device.getDeviceSelectStatus() == 3
              || device.getDeviceSelectStatus() == 1) {
        selected = true;
      }
      writeLock.lock();
      try {
        // putIfAbsent keeps the existing record for a known id; ids that are no longer reported
        // are not removed here, only through onDeviceLoss.
        mDevices.putIfAbsent(device.getDeviceId(), new DeviceRecord(device, this));
      } finally {
        writeLock.unlock();
      }
    }
    // When no reported device has status 1 or 3, the local speaker is put into status 3, so the
    // list always has a selected entry if a local speaker exists.
    if (!selected && localSpeaker != null) {
      Logger.d(TAG, "ensure localSpeaker is selected");
      localSpeaker.setDeviceSelectStatus(3);
    }
    mService.onDeviceChange();

  }

  @Override
  public void onDeviceLoss(@NonNull String deviceId) {
    Logger.d(TAG, "onDeviceLoss," + deviceId);
    // Projection state is read before the record is removed and released, so the auto-pause check
    // uses the state as it was when the loss arrived.
    int projectionState = mService.getProjectionState();
    DeviceRecord record;
    writeLock.lock();
    try {
      record = mDevices.remove(deviceId);
    } finally {
      writeLock.unlock();
    }
    if (record != null) {
      record.release();
    }
    if (projectionState == 1) {
      Logger.d("MiPlayTrace", "onDeviceLoss, may auto pause");
      mayPauseAudioPlayLocked(deviceId);
    }
    mService.onDeviceChange();
  }


  @Override
  public int onSelectDevice(@NonNull DeviceRecord record, int mediaType) {
    return selectDevice(record, mediaType, true);
  }

  /**
   * Dispatches by device type. The local speaker and Bluetooth first stop any projection, while
   * type 1 first disconnects all Bluetooth devices. Every other type fails with
   * ERROR_NOT_SUPPORT_ACTION. On success the select statuses are rewritten and listeners notified;
   * on failure the error goes to the service.
   */
  private int selectDevice(@NonNull DeviceRecord record, int mediaType, boolean isOutput) {
    Logger.d("MiPlayTrace", "onSelectDevice, " + record.getDeviceInfo().getName());
    int code;
    if (record.getDeviceInfo().getType() == DeviceInfo.TYPE_LOCAL_SPEAKER) {
      stopProjection();
      code = mBluetoothDeviceManager.switchToLocal();
    } else if (record.getDeviceInfo().getType() == DeviceInfo.TYPE_BLUETOOTH) {
      stopProjection();
      code = mBluetoothDeviceManager.switchToBluetoothDevice(record);
    } else if (record.getDeviceInfo().getType() == 1) {
      //开始投放miplay设备之前 先把所有与手机相连的蓝牙设备断开
      mBluetoothDeviceManager.disconnectAllBluetoothDevice();
      // isOutput is false only on the auto-select path, which calls addDeviceRecord and ignores
      // the media type.
      if (isOutput) {
        code = mMiPlayProxyDeviceManager.addOutputDevice(record, mediaType);
      } else {
        code = mMiPlayProxyDeviceManager.addDeviceRecord(record);
      }
      // Projection state becomes 1 only when the proxy manager accepted the device.
      if (code == 0) {
        mService.changeProjectionState(1);
      }
    } else {
      code = ErrorCodes.ERROR_NOT_SUPPORT_ACTION;
    }
    if (code == 0) {
      //选择成功后更新设备列表的选中状态
      updateDeviceListSelectStatus(record);
      mService.onDeviceChange();
    } else {
      mService.dispatchError(code, "select device error");
    }
    return code;
  }

  /**
   * For the local speaker or Bluetooth, the chosen device gets status 3 and every other record
   * gets 0. For a type-1 device, the status is 1 when the proxy manager has more than one
   * available device and 3 otherwise. For example, with three available, it gets 1, other type-1
   * records not already at 1 get 2, and all other types get 0.
   */
  private void updateDeviceListSelectStatus(@NonNull DeviceRecord record) {
    AbsDevice selectDevice = record.getDevice();
    if (record.getDeviceInfo().getType() == DeviceInfo.TYPE_LOCAL_SPEAKER
            || record.getDeviceInfo().getType() == DeviceInfo.TYPE_BLUETOOTH) {
      //本地和蓝牙更新push状态
      selectDevice.setDeviceSelectStatus(3);

      List<DeviceRecord> deviceRecords;
      readLock.lock();
      try {
        deviceRecords = new ArrayList<>(mDevices.values());
      } finally {
        readLock.unlock();
      }
      for (DeviceRecord dev : deviceRecords) {
        //取消除当前设备外其他设备的状态
        if (dev == record) {
          continue;
        }
        dev.getDevice().setDeviceSelectStatus(0);
      }
    } else if (record.getDeviceInfo().getType() == 1) {
      //如果是miplay设备,则更新状态
      int status = 3;
      //判断是否有多个可用的miplay设备
      if (mMiPlayProxyDeviceManager.getAvailableDevice().size() > 1) {
        status = 1;
      }
      selectDevice.setDeviceSelectStatus(status);

      List<DeviceRecord> deviceRecords;
      readLock.lock();
      try {
        deviceRecords = new ArrayList<>(mDevices.values());
      } finally {
        readLock.unlock();
      }
      for (DeviceRecord dev : deviceRecords) {
        //取消除当前设备外其他设备的状态
        if (dev == record) {
          continue;
        }
        if (dev.getDeviceInfo().getType() == DeviceInfo.TYPE_LOCAL_SPEAKER
            || dev.getDeviceInfo().getType() == DeviceInfo.TYPE_BLUETOOTH) {
          dev.getDevice().setDeviceSelectStatus(0);
        } else if (dev.getDeviceInfo().getType() == 1) {
          if (dev.getDevice().getDeviceSelectStatus() != 1) {
            dev.getDevice().setDeviceSelectStatus(2);
          }
        } else {
          dev.getDevice().setDeviceSelectStatus(0);
        }
      }
    }
  }

  @Override
  public int onCancelSelectDevice(@NonNull DeviceRecord record) {
    Logger.d("MiPlayTrace", "onCancelSelectDevice, " + record.getDeviceInfo().getName());
    return cancelSelectDevice(record, true);
  }

  /**
   * The local speaker and Bluetooth cannot be cancelled and return ERROR_NOT_SUPPORT_ACTION
   * without notifying listeners. isOutput picks between removing an output and removing the device
   * record in the proxy manager.
   */
  private int cancelSelectDevice(@NonNull DeviceRecord record, boolean isOutput) {
    int type = record.getDeviceInfo().getType();
    int code;
    if (type == DeviceInfo.TYPE_LOCAL_SPEAKER || type == DeviceInfo.TYPE_BLUETOOTH) {
      code = ErrorCodes.ERROR_NOT_SUPPORT_ACTION;
    } else {
      if (isOutput) {
        code = mMiPlayProxyDeviceManager.removeOutput(record);
      } else {
        code = mMiPlayProxyDeviceManager.removeDeviceRecord(record);
      }
      // Projection state drops to 0 whenever no output devices remain, even if the removal itself
      // returned an error.
      if (mMiPlayProxyDeviceManager.getOutputDeviceCount() == 0) {
        mService.changeProjectionState(0);
      }
      if (code == 0) {
        //判断除当前设备外是否还有其他设备在投放
        boolean hasOtherMiPlayTransfer = false;
        List<DeviceRecord> records;
        readLock.lock();
        try {
          records = new ArrayList<>(mDevices.values());
        } finally {
          readLock.unlock();
        }
        // Looks for any other record still at status 1. If one exists, the cancelled device goes
        // to 2; otherwise every record, the cancelled one included, goes to 0 and the Bluetooth
        // list is refreshed.
        for (DeviceRecord rec : records) {
          if (rec == record) {
            continue;
          }
          if (rec.getDevice().getDeviceSelectStatus() == 1) {
            hasOtherMiPlayTransfer = true;
            break;
          }
        }
        if (hasOtherMiPlayTransfer) {
          record.getDevice().setDeviceSelectStatus(2);
        } else {
          //如果当前没有其他的miplay设备在投放，则更新蓝牙状态
          for (DeviceRecord rec : records) {
            rec.getDevice().setDeviceSelectStatus(0);
          }
          mBluetoothDeviceManager.refreshBluetoothDevice();
        }
      }
      // Listeners are notified for type-1 devices whether or not the removal succeeded.
      mService.onDeviceChange();
    }

    return code;
  }

  @Override
  public void onDeviceConnectionStateChange(@NonNull String deviceId, int state) {
    Logger.d(TAG, "onDeviceConnectionStateChange," + deviceId + ", state:" + DeviceConnectionState.toName(state));
    DeviceRecord record;
    readLock.lock();
    try {
      record = mDevices.get(deviceId);
    } finally {
      readLock.unlock();
    }
    // Events for ids not in the map are dropped.
    if (record == null) {
      return;
    }
    // Read before cancelSelectDevice, which can reset projection to 0, so the drop check still
    // sees the earlier state.
    int projectionState = mService.getProjectionState();

    record.dispatchDeviceConnectionStateChanged(state);
    // A state of zero or below on a selected device cancels it through the non-output path; only
    // CONNECTION_DROPPED while projecting may also pause local audio.
    if (state <= 0 && record.isSelected()) {
      // 不调用onCancelSelectDevice接口,数据链路提前断开
      Logger.d("MiPlayTrace", "data connection loss, auto cancel projection");
      cancelSelectDevice(record, false);
      mService.onDeviceChange();
      if (state == DeviceConnectionState.DEVICE_STATE_ERROR_CONNECTION_DROPPED
              && projectionState == 1) {
        // 设备断开, 本地音频暂停
        Logger.d("MiPlayTrace", "DEVICE_STATE_ERROR_CONNECTION_DROPPED, may auto pause");
        mayPauseAudioPlayLocked(deviceId);
      }
    } else if (state == DeviceConnectionState.DEVICE_STATE_CONNECTED && !record.isSelected()) {
      // 不调用onSelectDevice接口, 数据连接提前完成
      Logger.d("MiPlayTrace", "data connected, auto select device, " + record.getDeviceId());
      selectDevice(record, AUTO_SELECT_TYPE, false);
      mService.onDeviceChange();
    }
    // A timeout is reported as an error on its own, whichever branch above ran.
    if (state == DeviceConnectionState.DEVICE_STATE_TIMEOUT) {
      mService.dispatchError(ErrorCodes.ERROR_SELECT_DEVICE_TIMEOUT, "select device timeout");
    }
  }

  @Override
  public void onBeSeized(String deviceId) {
    Logger.d("MiPlayTrace", "onBeSeized, id:" + deviceId);
    int projectionState = mService.getProjectionState();
    // Pausing is considered only while projection state is 1.
    if (projectionState == 1) {
      mayPauseAudioPlayLocked(deviceId);
    } else {
      Logger.d("MiPlayTrace", "onBeSeized, not in projection state");
    }
  }

  @Override
  public void onMediaMetaChanged(@NonNull String deviceId, @NonNull MediaMetaData meta) {
    Logger.d(TAG, "onMediaMetaChanged," + deviceId + ", meta:" + meta.toString());
    DeviceRecord record;
    readLock.lock();
    try {
      record = mDevices.get(deviceId);
    } finally {
      readLock.unlock();
    }
    // Like the other per-device callbacks below, a missing record means the event is ignored.
    if (record != null) {
      record.dispatchMediaMetaChanged(meta);
    }
  }

  @Override
  public void onPlaybackStateChanged(@NonNull String deviceId, int state) {
    Logger.d(TAG, "onPlaybackStateChanged," + deviceId + ", state:" + PlaybackState.stateToName(state));
    DeviceRecord record;
    readLock.lock();
    try {
      record = mDevices.get(deviceId);
    } finally {
      readLock.unlock();
    }
    if (record != null) {
      record.dispatchPlaybackStateChanged(state);
    }
  }

  @Override
  public void onBufferStateChange(@NonNull String deviceId, int state) {
    Logger.d(TAG, "onBufferStateChange," + deviceId + ", state:" + state);
    DeviceRecord record;
    readLock.lock();
    try {
      record = mDevices.get(deviceId);
    } finally {
      readLock.unlock();
    }
    if (record != null) {
      record.dispatchBufferStateChanged(state);
    }
  }

  @Override
  public void onPositionChanged(@NonNull String deviceId, long position) {
    Logger.d(TAG, "onPositionChanged," + deviceId + ", position:" + position);
    DeviceRecord record;
    readLock.lock();
    try {
      record = mDevices.get(deviceId);
    } finally {
      readLock.unlock();
    }
    if (record != null) {
      record.dispatchPositionChanged(position);
    }
  }

  @Override
  public void onVolumeChange(@NonNull String deviceId, int volume) {
    Logger.d(TAG, "onVolumeChange," + deviceId + ", volume:" + volume);
    DeviceRecord record;
    readLock.lock();
    try {
      record = mDevices.get(deviceId);
    } finally {
      readLock.unlock();
    }
    if (record != null) {
      record.dispatchVolumeChange(volume);
    }
  }

  @Override
  public void onDeviceDisconnectNotify(@NonNull String deviceId, int reason) {
    Logger.d(TAG, "onDeviceDisconnectNotify," + deviceId + ", type:" + reason);
    DeviceRecord record;
    readLock.lock();
    try {
      record = mDevices.get(deviceId);
    } finally {
      readLock.unlock();
    }
    if (record != null) {
      // A disconnect notice cancels through the non-output path without checking whether the
      // device was selected; cancelSelectDevice handles notification itself.
      cancelSelectDevice(record, false);
    }
  }

  private void stopProjection() {
    // Projection state is reset only when stopping all transfers returns 0; otherwise it is left
    // as it was.
    int code = mMiPlayProxyDeviceManager.stopAllTransfer();
    if (code == 0) {
      mService.changeProjectionState(0);
    }
  }

  /**
   * Pauses the top active session when there are no output devices, or when no output other than
   * deviceId has a playback state of 3, 6 or 8. For example, with outputs A (the one lost) and B
   * at state 3, nothing is paused; with B at state 2, the session is paused. With no top session,
   * nothing happens.
   */
  private void mayPauseAudioPlayLocked(String deviceId) {
    ActiveSessionRecord record = mService.getActiveTopSession();
    if (record == null) {
      Logger.d("MiPlayTrace", "mayPauseAudioPlayLocked, session null");
      return;
    }
    List<AbsDevice> devices = mMiPlayProxyDeviceManager.getOutputDevice();
    if (devices.size() == 0) {
      Logger.d("MiPlayTrace", "empty output devices, auto pause audio play");
      record.pause();
    } else {
      // 所有设备都暂停
      boolean allPaused = true;
      for (AbsDevice device : devices) {
        String id = device.getDeviceId();
        // The triggering device is skipped so its last reported playback state cannot keep local
        // audio running.
        if (!TextUtils.equals(id, deviceId)) {
          DeviceRecord deviceRecord;
          readLock.lock();
          try {
            deviceRecord = mDevices.get(id);
          } finally {
            readLock.unlock();
          }
          // Outputs with no record in the map count as paused.
          if (deviceRecord != null && (3 == deviceRecord.getPlaybackState()
                  || 6 == deviceRecord.getPlaybackState()
                  || 8 == deviceRecord.getPlaybackState())) {
            allPaused = false;
            break;
          }
        }
      }
      if (allPaused) {
        Logger.d(TAG, "all devices paused, auto pause audio play");
        record.pause();
      } else {
        Logger.d("MiPlayTrace", "mayPauseAudioPlayLocked, has playing device, skip call pause");
      }
    }
  }
}
