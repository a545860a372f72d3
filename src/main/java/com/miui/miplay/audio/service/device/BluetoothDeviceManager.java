/*
 * Tracks whether phone audio goes to the local speaker or to a connected, bonded Bluetooth device,
 * and keeps a device list whose selection and connection states follow the system. Public calls
 * and broadcasts only post messages to BluetoothMessageHandler. That handler runs on its own
 * HandlerThread and does the real work in refreshBluetoothDeviceImpl, switchToBluetoothDeviceImpl
 * and switchToLocalImpl. The A2DP, headset and LE audio proxies arrive later through
 * BluetoothServiceListener and are null until then, so each use checks them first. After each
 * switch, a delayed refresh matches the list to the real route and reports changes through the
 * callback.
 */
package com.miui.miplay.audio.service.device;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.miui.miplay.audio.DeviceConnectionState;
import com.miui.miplay.audio.ErrorCodes;
import com.miui.miplay.audio.service.MiPlayAudioService;
import com.miui.miplay.audio.service.device.impl.BoundedBluetoothDevice;
import com.miui.miplay.audio.service.device.impl.LocalSpeaker;
import com.miui.miplay.audio.service.utils.BluetoothAdapterHelper;
import com.miui.miplay.audio.service.utils.SystemProperties;
import com.miui.miplay.audio.utils.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BluetoothDeviceManager {
    private static final String TAG = "BluetoothDeviceManager";
    private final MiPlayAudioService mService;
    private final Context mContext;
    private final OnDeviceChangeCallback mDeviceChangeCallback;
    /**
     * Holds the local speaker, inserted at index 0 by the first refresh, plus bonded devices
     * connected over A2DP. The refresh on the handler thread rebuilds it, and getAvailableDevice
     * hands out this same list.
     */
    private final List<AbsDevice> mDevices = new ArrayList<>();
    private final Receiver mReceiver = new Receiver();
    private final HandlerThread mBluetoothHandlerThread = new HandlerThread("BluetoothHandlerThread");
    private final BluetoothMessageHandler mHandler;
    private BluetoothA2dp mA2dp = null;
    private BluetoothHeadset mHeadset = null;
    private BluetoothProfile mLeAudio = null;
    private final AudioManager mAudioManager;
    private final LocalSpeaker mLocalSpeaker;
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Address of the active Bluetooth output as last read by updateActiveBt. It is null before the
     * first read and empty when none was found; it is written and compared under
     * synchronized(this).
     */
    private String mCurrentBtAddress;
    /**
     * A 17-character address plus one separator. isLeAudioConnected uses it as the offset, from a
     * matched address, of the first address that follows.
     */
    private static final int BLUETOOTH_MAC_LENGTH = 18;
    /**
     * Registered with the receiver alongside the framework actions; like them, a matching
     * broadcast only schedules a refresh.
     */
    public static final String BluetoothA2dp_ACTION_ACTIVE_DEVICE_CHANGED = "android.bluetooth.a2dp.profile.action.ACTIVE_DEVICE_CHANGED";

    public BluetoothDeviceManager(@NonNull MiPlayAudioService service,
                                  @NonNull OnDeviceChangeCallback callback) {
        this.mService = service;
        this.mContext = service.getContext();
        this.mDeviceChangeCallback = callback;
        // The thread must be started before getLooper, which returns null for a thread that was
        // never started, so the handler could not be built.
        mBluetoothHandlerThread.start();
        mHandler = new BluetoothMessageHandler(mBluetoothHandlerThread.getLooper(),this);
        mAudioManager = (AudioManager) service.getContext().getSystemService(Context.AUDIO_SERVICE);
        // The name is read once here and checked again on every refresh through updateName.
        mLocalSpeaker = new LocalSpeaker(getLocalPhoneName(), mAudioManager);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // One listener serves all three proxy requests; the proxies arrive later through its
        // callbacks, so the fields stay null until then.
        BluetoothServiceListener serviceListener = new BluetoothServiceListener();
        mBluetoothAdapter.getProfileProxy(service.getContext(), serviceListener, BluetoothProfile.A2DP);
        mBluetoothAdapter.getProfileProxy(service.getContext(), serviceListener, BluetoothProfile.HEADSET);
        mBluetoothAdapter.getProfileProxy(service.getContext(), serviceListener, BluetoothProfile.LE_AUDIO);
        // A registration failure is only logged; the list then updates only through explicit scan,
        // refresh or switch calls.
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
            intentFilter.addAction(BluetoothA2dp_ACTION_ACTIVE_DEVICE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            service.getContext().registerReceiver(mReceiver, intentFilter);
        } catch (Exception e) {
            Log.e(TAG, "register receiver failed");
        }
    }

    /**
     * Discovery starts on the handler thread, which also rebuilds the device list straight away.
     */
    public void scanDevice() {
        Logger.d(TAG, "start scan");
        mHandler.sendEmptyMessage(BluetoothMessageHandler.MSG_START_DISCOVERY);
    }

    public void stopScan() {
        Logger.d(TAG, "stop scan");
        mHandler.sendEmptyMessage(BluetoothMessageHandler.MSG_STOP_DISCOVERY);
    }

    /**
     * Returns the live list, not a copy, so its contents follow later refreshes.
     */
    public Collection<? extends AbsDevice> getAvailableDevice() {
        return mDevices;
    }

    /**
     * quitSafely still runs messages already due and drops later ones, such as pending delayed
     * refreshes. Any exception while closing proxies or unregistering skips the remaining steps
     * silently, but discovery is cancelled afterwards either way.
     */
    public void release() {
        try {
            mBluetoothHandlerThread.quitSafely();
            if (mA2dp != null) {
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dp);
            }
            if (mLeAudio != null) {
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.LE_AUDIO, mLeAudio);
            }
            if (mHeadset != null) {
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mHeadset);
            }
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
        mBluetoothAdapter.cancelDiscovery();
    }

    /**
     * Marks the device CONNECTING at once on the caller's thread and leaves the switch to the
     * handler thread, so 0 only means the request was queued. A record holding any other device
     * type, such as the local speaker, returns ERROR_NOT_SUPPORT_ACTION.
     */
    public int switchToBluetoothDevice(@NonNull DeviceRecord record) {
        AbsDevice device = record.getDevice();
        if (device instanceof BoundedBluetoothDevice) {
            device.setDeviceConnectionState(DeviceConnectionState.DEVICE_STATE_CONNECTING);
            mHandler.obtainMessage(BluetoothMessageHandler.MSG_SWITCH_TO_BLUETOOTH_DEVICE, device).sendToTarget();
            return 0;
        } else {
            return ErrorCodes.ERROR_NOT_SUPPORT_ACTION;
        }
    }

    /**
     * Marks every listed entry as lost without touching Bluetooth connections; after a refresh
     * this includes the local speaker at index 0. The next refresh sets Bluetooth entries back to
     * CONNECTED or NONE.
     */
    public void disconnectAllBluetoothDevice() {
        for(AbsDevice device : mDevices) {
            device.setDeviceConnectionState(DeviceConnectionState.DEVICE_STATE_LOSS);
        }
    }

    /**
     * Like the Bluetooth switch, this only queues the work and returns 0 after marking the speaker
     * CONNECTING.
     */
    public int switchToLocal() {
        mLocalSpeaker.setDeviceConnectionState(DeviceConnectionState.DEVICE_STATE_CONNECTING);
        mHandler.sendEmptyMessage(BluetoothMessageHandler.MSG_SWITCH_TO_LOCAL);
        return 0;
    }

    public void refreshBluetoothDevice() {
        mHandler.sendEmptyMessage(BluetoothMessageHandler.MSG_REFRESH_DEVICE_LIST);
    }

    /**
     * If updateActiveBt reports that the active route is an LE audio link found through the
     * settings map, the switch is refused with an error. Otherwise the Bluetooth package is asked,
     * by broadcast with route 1, to move audio off Bluetooth. In both cases a refresh 800 ms later
     * recomputes the selection states.
     */
    private void switchToLocalImpl() {
        try {
            if (updateActiveBt()) {
                mService.dispatchError(ErrorCodes.ERROR_SWITCH_TO_LOCAL_IN_LC3_MODE, "fail to switch local");
            } else {
                Intent intent = new Intent("com.android.bluetooth.notification");
                intent.setPackage("com.android.bluetooth");
                intent.putExtra("route", 1);
                mContext.sendBroadcast(intent);
            }
            mHandler.sendTimeoutRefresh();
        } catch (Exception e) {
            Log.e(TAG, "error to switch to local device " + e);
        }
    }

    /**
     * If the chosen device is already the active one, only the route is moved back with the route
     * 0 broadcast; otherwise the adapter helper makes it the active device. The lock keeps
     * updateActiveBt from rewriting mCurrentBtAddress during the comparison.
     */
    private void switchToBluetoothDeviceImpl(@NonNull BoundedBluetoothDevice device) {
        String address = device.getAddress();
        synchronized (this) {
            if (TextUtils.equals(address, mCurrentBtAddress)) {
                switchToBT();
            } else {
                BluetoothAdapterHelper.setActiveDevice(mBluetoothAdapter, device.getDevice());
            }
            mHandler.sendTimeoutRefresh();
        }
    }

    /**
     * Rebuilds the list in four passes: collect bonded devices connected over A2DP, drop entries
     * no longer connected, add new ones or copy changed names, then set each entry's selection and
     * connection state from the audio route. The callback fires once at the end, and only if some
     * pass changed something.
     */
    private void refreshBluetoothDeviceImpl() {
        // Also refreshes mCurrentBtAddress, which the state pass below depends on.
        boolean isLeAudioOn = updateActiveBt();
        boolean isA2dpOn = mAudioManager.isBluetoothA2dpOn();
        boolean isSpeakerOn = mAudioManager.isSpeakerphoneOn();
        boolean isWiredOn = mAudioManager.isWiredHeadsetOn();
        Logger.d(TAG, "active:" + mCurrentBtAddress + ", leAudioOn:" + isLeAudioOn
                + ", a2dpOn:" +isA2dpOn+ ", speakerOn:" + isSpeakerOn + ", wiredHeadset:" + isWiredOn);
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        List<BoundedBluetoothDevice> foundDevices = new ArrayList<>();
        for (BluetoothDevice dev : bondedDevices) {
            Logger.d(TAG, "device:" + dev.getName() + ", alias: " + dev.getAlias());
            if (!isConnectedDevice(dev.getAddress())) {
                continue;
            }
            boolean avrcpConnected = false;
            // Read into a local so a profile disconnect on another thread cannot null the field
            // between the check and the call.
            BluetoothHeadset headset = mHeadset;
            if (headset != null && headset.getConnectionState(dev) == BluetoothProfile.STATE_CONNECTED) {
                avrcpConnected = true;
            }
            // The alias is preferred; the plain name is used when the alias is empty or null.
            String name = dev.getAlias();
            if (TextUtils.isEmpty(name)) {
                name = dev.getName();
            }
            BoundedBluetoothDevice device = new BoundedBluetoothDevice(dev.getAddress(), name,
                    dev, mAudioManager, avrcpConnected);
            foundDevices.add(device);
        }
        boolean changed = false;
        // remove unavailable device(means from old to new, only found old);
        Iterator<AbsDevice> oldDeviceIter = mDevices.iterator();
        while(oldDeviceIter.hasNext()) {
            AbsDevice oldDevice = oldDeviceIter.next();
            // Only Bluetooth entries are candidates and they are matched by address, so the local
            // speaker is never removed here.
            if (oldDevice instanceof BoundedBluetoothDevice && isDeviceLoss((BoundedBluetoothDevice) oldDevice, foundDevices)) {
                oldDeviceIter.remove();
                mDeviceChangeCallback.onDeviceLoss(oldDevice.getDeviceId());
                changed = true;
            }
        }
        // insert new devices and update renamed ones
        for (BoundedBluetoothDevice foundDevice : foundDevices) {
            // indexOf relies on the device classes' equals. A miss appends the new device; a hit
            // keeps the existing object and only copies a changed name; an unchanged hit leaves
            // the changed flag alone.
            int oldDeviceAt = mDevices.indexOf(foundDevice);
            if (oldDeviceAt < 0 || oldDeviceAt >= mDevices.size()) {
                mDevices.add(foundDevice);
            } else {
                AbsDevice oldDevice = mDevices.get(oldDeviceAt);
                if (oldDevice instanceof BoundedBluetoothDevice && !TextUtils.equals(oldDevice.getDeviceInfo().getName(), foundDevice.getDeviceInfo().getName())) {
                    oldDevice.getDeviceInfo().setName(foundDevice.getDeviceInfo().getName());
                } else {
                    continue;
                }
            }
            changed = true;
        }
        // While the projection state is 1, neither a Bluetooth device nor the local speaker gets
        // status 3.
        boolean existedProjecting = mService.getProjectionState() == 1;
        boolean hasActiveDevice = false;
        for (AbsDevice absDevice : mDevices) {
            if (!(absDevice instanceof BoundedBluetoothDevice)) {
                continue;
            }
            boolean stateChanged = false;
            boolean deviceChanged = false;
            BoundedBluetoothDevice device = (BoundedBluetoothDevice) absDevice;
            // A device is selected only if no wired headset is in, A2DP or the LE case is on,
            // nothing is projecting, and its address is the active one. For example, with a wired
            // headset plugged in while A2DP is active, every Bluetooth entry gets status 0 and
            // NONE, and the speaker gets 3 below.
            if (!isWiredOn && (isA2dpOn || isLeAudioOn) && !existedProjecting && isCurrentActiveDevice(device.getAddress())) {
                stateChanged = absDevice.setDeviceSelectStatus(3);
                deviceChanged = absDevice.setDeviceConnectionState(DeviceConnectionState.DEVICE_STATE_CONNECTED);
                hasActiveDevice = true;
            } else {
                stateChanged = absDevice.setDeviceSelectStatus(0);
                deviceChanged = absDevice.setDeviceConnectionState(DeviceConnectionState.DEVICE_STATE_NONE);
            }
            // A true result from either setter counts as a change.
            changed = changed || stateChanged || deviceChanged;
        }
        boolean localState = false;
        // The speaker is selected when audio cannot be on Bluetooth: a wired headset, no A2DP or
        // LE route, speakerphone on, or no active address. This holds only if nothing is
        // projecting and no Bluetooth entry was selected above.
        if ((isWiredOn || (!isA2dpOn && !isLeAudioOn) || isSpeakerOn || TextUtils.isEmpty(mCurrentBtAddress)) && !existedProjecting && !hasActiveDevice) {
            localState = mLocalSpeaker.setDeviceSelectStatus(3);
        } else {
            localState = mLocalSpeaker.setDeviceSelectStatus(0);
        }
        changed = changed || localState;
        // Inserted at the front on the first refresh; later removals touch only Bluetooth entries,
        // so it stays first.
        if (!mDevices.contains(mLocalSpeaker)) {
            mDevices.add(0, mLocalSpeaker);
            changed = true;
        }
        // Picks up a changed device-name property on each refresh.
        if (mLocalSpeaker.updateName(getLocalPhoneName())) {
            changed = true;
        }
        if (changed) {
            mDeviceChangeCallback.onDeviceListChange();
        }
    }

    /**
     * Asks the Bluetooth package, by a package-targeted broadcast with route 0, to send audio back
     * to Bluetooth; failures are only logged.
     */
    private void switchToBT() {
        try {
            Intent intent = new Intent("com.android.bluetooth.notification");
            intent.setPackage("com.android.bluetooth");
            intent.putExtra("route", 0);
            mContext.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "error to switch to bt " + e);
        }
    }

    /**
     * Reads the A2DP active device through reflection and stores its address. With no A2DP active
     * device, it looks for a listed Bluetooth entry whose paired LE addresses are connected,
     * stores that address and returns true; that is the only true case. With no A2DP proxy yet,
     * mCurrentBtAddress keeps its old value and the result is false.
     */
    private boolean updateActiveBt() {
        boolean ret = false;
        try {
            if (mA2dp != null) {
                Class<?> a2dpClass = Class.forName("android.bluetooth.BluetoothA2dp");
                Method method = a2dpClass.getMethod("getActiveDevice");
                method.setAccessible(true);
                BluetoothDevice dev = (BluetoothDevice) method.invoke(mA2dp);
                synchronized (this) {
                    if (dev == null) {
                        mCurrentBtAddress = "";
                        for(AbsDevice device : mDevices) {
                            // Scans mDevices as left by the previous refresh, because this runs
                            // before the new list is assembled.
                            if (device instanceof BoundedBluetoothDevice && isLeAudioConnected(((BoundedBluetoothDevice) device).getAddress())) {
                                mCurrentBtAddress = ((BoundedBluetoothDevice) device).getAddress();
                                ret = true;
                                break;
                            }
                        }
                    } else {
                        mCurrentBtAddress = dev.getAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Looks up two further addresses for the given address in a global settings string and reports
     * whether either is connected on the LE audio profile.
     */
    private boolean isLeAudioConnected(String address) {
        try {
            if (mLeAudio == null) {
                return false;
            }
            String leStr1 = "00:00:00:00:00:00";
            String leStr2 = "00:00:00:00:00:00";
            String bthDiffMacMapForLe = Settings.Global.getString(mContext.getContentResolver(), "three_mac_for_ble_f");
            // 54 characters is three 18-character slots. After a match, the two 17-character
            // addresses at offsets 18 and 36 from it are read.
            if (bthDiffMacMapForLe != null && bthDiffMacMapForLe.length() >= 54) {
                if (bthDiffMacMapForLe.contains(address)) {
                    int startIndex = bthDiffMacMapForLe.indexOf(address);
                    Log.i(TAG, "startIndex is " + startIndex + " value is " + bthDiffMacMapForLe);
                    leStr1 = bthDiffMacMapForLe.substring(startIndex + BLUETOOTH_MAC_LENGTH, startIndex + 35);
                    leStr2 = bthDiffMacMapForLe.substring(startIndex + 36, startIndex + 53);
                    Log.i(TAG, "leStr1 is " + leStr1 + " leStr2 is " + leStr2);
                }
            }
            if (mBluetoothAdapter != null) {
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(leStr1);
                BluetoothDevice device2 = mBluetoothAdapter.getRemoteDevice(leStr2);
                if (device == null && device2 == null) {
                    return false;
                }
                return isConnectedLeAudioDevice(device) || isConnectedLeAudioDevice(device2);
            }
        } catch (Exception e) {
            Log.i(TAG, "isLeAudioConnected failed " + e);
        }
        return false;
    }

    /**
     * Uses the same local-copy pattern as the headset read in the refresh.
     */
    private boolean isConnectedLeAudioDevice(BluetoothDevice device) {
        BluetoothProfile leAudio = mLeAudio;
        if (leAudio == null) {
            return false;
        }
        return leAudio.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * True only when the address is in the A2DP proxy's connected list; an empty address, a
     * missing proxy or any exception gives false.
     */
    private boolean isConnectedDevice(String address) {
        try {
            if (TextUtils.isEmpty(address)) {
                Log.d(TAG, "checkConnectedDevices address is null");
                return false;
            }
            if (mA2dp != null && mA2dp.getConnectedDevices() != null && mA2dp.getConnectedDevices().size() > 0) {
                for (int i = 0; i < mA2dp.getConnectedDevices().size(); i++) {
                    if (address.equals(mA2dp.getConnectedDevices().get(i).getAddress())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error to check " + e);
        }
        Log.d(TAG, "checkConnectedDevices address is not connected " + address);
        return false;
    }

    /**
     * An empty or null active address never matches, so no device is selected while none is
     * active.
     */
    private boolean isCurrentActiveDevice(String address) {
        return mCurrentBtAddress != null && !TextUtils.isEmpty(mCurrentBtAddress) && TextUtils.equals(address, mCurrentBtAddress);
    }

    /**
     * A device counts as lost when no newly found device shares its address.
     */
    private boolean isDeviceLoss(BoundedBluetoothDevice oldDevice, List<BoundedBluetoothDevice> foundDevices) {
        for (BoundedBluetoothDevice foundDevice : foundDevices) {
            if (TextUtils.equals(foundDevice.getAddress(), oldDevice.getAddress())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Falls back from the user-set device name to the market name, then the model, then a fixed
     * literal when all are empty.
     */
    private String getLocalPhoneName() {
        String name = SystemProperties.getString("persist.sys.device_name", "");
        if (TextUtils.isEmpty(name)) {
            name = SystemProperties.getString("ro.product.marketname", "");
            if (TextUtils.isEmpty(name)) {
                name = SystemProperties.getString("ro.product.model", "");
            }
            if (TextUtils.isEmpty(name)) {
                name = "手机";
            }
        }
        return name;
    }

    /**
     * Runs all Bluetooth work in order on the manager's own thread, so refresh and switch steps
     * never overlap one another.
     */
    private static class BluetoothMessageHandler extends Handler {
        public static final int MSG_TIMEOUT_REFRESH = 0;
        public static final int MSG_REFRESH = 1;
        public static final int MSG_START_DISCOVERY = 2;
        public static final int MSG_STOP_DISCOVERY = 3;
        public static final int MSG_SWITCH_TO_BLUETOOTH_DEVICE = 4;
        public static final int MSG_SWITCH_TO_LOCAL = 5;
        public static final int MSG_REFRESH_DEVICE_LIST = 6;
        /**
         * A weak reference, so queued messages do not keep the manager alive; once it is
         * collected, messages are dropped.
         */
        private final WeakReference<BluetoothDeviceManager> mRef;

        public BluetoothMessageHandler(Looper looper, BluetoothDeviceManager manager) {
            super(looper);
            mRef = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            BluetoothDeviceManager manager = mRef.get();
            if (manager == null) {
                return;
            }
            // Exceptions are logged here, so a failing step does not propagate out of the looper.
            try {
                switch (msg.what) {
                    case MSG_TIMEOUT_REFRESH:
                    case MSG_REFRESH:
                    case MSG_REFRESH_DEVICE_LIST:
                        manager.refreshBluetoothDeviceImpl();
                        break;
                    // Starting discovery also rebuilds the list at once, without waiting for
                    // broadcasts.
                    case MSG_START_DISCOVERY:
                        manager.mBluetoothAdapter.startDiscovery();
                        manager.refreshBluetoothDeviceImpl();
                        break;
                    case MSG_STOP_DISCOVERY:
                        manager.mBluetoothAdapter.cancelDiscovery();
                        break;
                    case MSG_SWITCH_TO_BLUETOOTH_DEVICE:
                        manager.switchToBluetoothDeviceImpl((BoundedBluetoothDevice) msg.obj);
                        break;
                    case MSG_SWITCH_TO_LOCAL:
                        manager.switchToLocalImpl();
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        /**
         * Called for each broadcast: it cancels a pending 800 ms timeout refresh and posts a 500
         * ms refresh instead. Earlier MSG_REFRESH posts are not removed, so a burst of broadcasts
         * yields one refresh each.
         */
        public void sendRefreshDelay() {
            removeMessages(MSG_TIMEOUT_REFRESH);
            sendMessageDelayed(obtainMessage(MSG_REFRESH), 500);
        }

        /**
         * Posted after every switch; a broadcast arriving within 800 ms replaces it with the 500
         * ms refresh.
         */
        public void sendTimeoutRefresh() {
            sendMessageDelayed(obtainMessage(MSG_TIMEOUT_REFRESH), 800);
        }
    }

    /**
     * Every registered action, including bond and adapter state changes, leads to the same delayed
     * refresh; the action is used only for logging.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? "" : intent.getAction();
            Logger.d(TAG, "action:" + action);
            mHandler.sendRefreshDelay();
        }
    }

    /**
     * Stores each proxy as it connects and clears it on disconnect; the profile constant decides
     * which field changes, and other profiles are ignored.
     */
    private class BluetoothServiceListener implements BluetoothProfile.ServiceListener {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            try {
                if (profile == BluetoothProfile.A2DP) {
                    Logger.d(TAG, "A2dp connect");
                    mA2dp = (BluetoothA2dp) proxy;
                } else if (profile == BluetoothProfile.LE_AUDIO) {
                    Logger.d(TAG, "LE_AUDIO connect");
                    mLeAudio = proxy;
                } else if (profile == BluetoothProfile.HEADSET) {
                    Logger.d(TAG, "HEADSET connect");
                    mHeadset = (BluetoothHeadset) proxy;
                }
            } catch (Exception e) {
                Logger.e(TAG, "onServiceConnected ", e);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            try {
                if (profile == BluetoothProfile.A2DP) {
                    Logger.d(TAG, "A2DP disconnect");
                    mA2dp = null;
                } else if (profile == BluetoothProfile.LE_AUDIO) {
                    Logger.d(TAG, "LE_AUDIO disconnect");
                    mLeAudio = null;
                } else if (profile == BluetoothProfile.HEADSET) {
                    Logger.d(TAG, "HEADSET disconnect");
                    mHeadset = null;
                }
            } catch (Exception e) {
                Log.e(TAG, "error service disconnected " + e);
            }
        }
    }
}
