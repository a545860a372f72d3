/*
 * Implements the MiPlay audio service logic behind the binder interface. It owns a device manager
 * and an active-session manager and forwards their events (device list changes, top-session
 * changes, projection state, init success or error) to registered client callbacks. Service state
 * and projection state are guarded by mLock and read through the getters. Callbacks live in a
 * copy-on-write list, so dispatch loops can iterate while binder threads register clients or
 * clients die. Scan requests and init retries are posted to a main-looper handler, and a
 * connectivity receiver triggers scans on Wi-Fi. release() undoes the receiver registration, the
 * death links and both managers.
 */
package com.miui.miplay.audio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.miplay.audio.ActiveAudioSessionToken;
import com.miui.miplay.audio.AudioDeviceToken;
import com.miui.miplay.audio.ErrorCodes;
import com.miui.miplay.audio.IMiPlayAudioService;
import com.miui.miplay.audio.IMiPlayServiceCallback;
import com.miui.miplay.audio.MiPlayServiceState;
import com.miui.miplay.audio.service.device.DeviceManager;
import com.miui.miplay.audio.service.device.DeviceRecord;
import com.miui.miplay.audio.service.session.ActiveAudioSessionManager;
import com.miui.miplay.audio.service.session.ActiveSessionRecord;
import com.miui.miplay.audio.utils.Logger;
import com.miui.miplay.audio.utils.SafeBinderCall;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class MiPlayAudioService implements IMiPlayAudioService, ActiveAudioSessionManager.ActiveAudioSessionCallback {
    private static final String TAG = "MiPlayAudio";
    private static final String REMOTE_TAG = "REMOTE_CALLBACK";
    /**
     * Returned unchanged by getServiceVersion.
     */
    private static final int SERVICE_VERSION = 1;
    /**
     * Guards the three state ints below. It is only held to read or write them, never while
     * calling the device manager or clients.
     */
    private final Object mLock = new Object();
    private final Context mContext;
    private final ActiveAudioSessionManager mActiveAudioSessionManager;
    private final DeviceManager mDeviceManager;
    private final MainThreadHandler mMainThreadHandler;
    private final NetworkReceiver mNetworkReceiver;
    private final SafeBinderCall mSafeBinderCall = new SafeBinderCall();
    /**
     * Copy-on-write, so each forEach dispatch iterates a snapshot and is unaffected by concurrent
     * register, unregister or binderDied calls.
     */
    private final List<CallbackWrapper> mCallbacks = new CopyOnWriteArrayList<>();
    @GuardedBy("mLock")
    private int mServiceState;
    @GuardedBy("mLock")
    private int mProjectionState;
    @GuardedBy("mLock")
    private int mDeviceManagerInitErrorCode;

    public MiPlayAudioService(@NonNull Context context) {
        mContext = context;
        // State stays STARTING until the device manager reports init success or init error.
        mServiceState = MiPlayServiceState.SERVICE_STATE_STARTING;
        // The device manager gets this service as its back-reference for device, projection and
        // init events.
        mDeviceManager = new DeviceManager(this);
        // The session manager is given both this service and the device manager as session
        // callbacks.
        mActiveAudioSessionManager = new ActiveAudioSessionManager(context, Arrays.asList(this, mDeviceManager));
        // The receiver and the handler hold the device manager only through weak references.
        mNetworkReceiver = new NetworkReceiver(mDeviceManager);
        mMainThreadHandler = new MainThreadHandler(mDeviceManager);
        // Registration happens in the constructor, so release() is the matching unregister for
        // every instance.
        mContext.registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Unregisters the receiver first so no further network-triggered scan starts, posts a stop
     * scan, unlinks and drops all callbacks, then releases both managers. Exceptions are logged,
     * not thrown.
     */
    public void release() {
        try {
            mContext.unregisterReceiver(mNetworkReceiver);
            stopScanDevice();
            mCallbacks.forEach(CallbackWrapper::release);
            mCallbacks.clear();
            mActiveAudioSessionManager.release();
            mDeviceManager.release();
        } catch (Exception e) {
            Logger.e(TAG, "release", e);
        }
    }

    @NonNull
    public Context getContext() {
        return mContext;
    }

    @Override
    public IBinder asBinder() {
        // This object is not a binder itself. MiPlayServiceAgent is the binder face that delegates
        // here.
        throw new UnsupportedOperationException("should not call this method");
    }

    @Override
    public List<ActiveAudioSessionToken> queryActiveAudioSession() {
        // Only the top session is exposed, so the list has zero or one entries.
        ActiveSessionRecord topActiveSessionRecord = mActiveAudioSessionManager.queryTopActiveSessionRecord();
        if (topActiveSessionRecord == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(topActiveSessionRecord.getToken());
    }

    @Override
    public List<AudioDeviceToken> queryDeviceList() {
        return queryDeviceList(true);
    }

    /**
     * Builds client tokens from the device manager's records, using each record's index as its
     * priority. Type 1 records are dropped and have their selection cancelled when their
     * "bluetoothMac", or any MAC in their group, is in the connected Bluetooth set. Example:
     * records [A type 0, B type 1 with MAC X, not grouped] with X connected gives [A], with A
     * priority 0, and B is cancelled.
     */
    private List<AudioDeviceToken> queryDeviceList(boolean isolateBtAndMiPlay) {
        List<DeviceRecord> allDeviceRecord = mDeviceManager.getAllDevice(isolateBtAndMiPlay);
        Set<String> bleDevices = mDeviceManager.getConnectedBluetoothDeviceMac();
        List<AudioDeviceToken> result = new ArrayList<>();
        for (int i = 0; i < allDeviceRecord.size(); i++) {
            DeviceRecord record = allDeviceRecord.get(i);
            AudioDeviceToken audioDeviceToken = record.getDeviceToken();
            // Priority is set before filtering, so gaps are possible: if B at index 1 is dropped,
            // a following C keeps priority 2.
            audioDeviceToken.getDeviceInfo().setPriority(i);
            int type = audioDeviceToken.getDeviceType();
            if (type == 1) {
                Bundle bundle = record.getDeviceInfo().getExtra();
                // A type 1 record without extras is skipped entirely, neither returned nor
                // cancelled.
                if (bundle == null) continue;
                String bleMac = bundle.getString("bluetoothMac");
                boolean isGroupDevice = bundle.getBoolean("isGroupDevice");
                // The empty default sends a group record without "groupId" to the last branch,
                // where it is kept.
                String groupId = bundle.getString("groupId", "");
                if (!isGroupDevice) {
                    if (!bleDevices.contains(bleMac)) {
                        result.add(audioDeviceToken);
                    } else {
                        Logger.d(TAG, "use bluetooth first, auto cancel miplay protocol");
                        record.cancelSelectDeviceOutput();
                    }
                } else if (!TextUtils.isEmpty(groupId)) {
                    boolean needAutoCancel = false;
                    // One connected member MAC is enough to cancel the whole group record.
                    for (String mac : mDeviceManager.getGroupDeviceBleMac(groupId)) {
                        if (bleDevices.contains(mac)) {
                            needAutoCancel = true;
                            break;
                        }
                    }
                    if (needAutoCancel) {
                        Logger.d(TAG, "use bluetooth group device first, auto cancel miplay prototal");
                        record.cancelSelectDeviceOutput();
                    } else {
                        result.add(audioDeviceToken);
                    }
                } else {
                    Logger.d(TAG, "group id is empty, add this record directly");
                    result.add(audioDeviceToken);
                }
            } else {
                result.add(audioDeviceToken);
            }
        }
        for (AudioDeviceToken audioDeviceToken : result) {
            Logger.d(TAG, audioDeviceToken.getDeviceId() + "," + audioDeviceToken.getDeviceInfo().getName() + ",select:" + audioDeviceToken.getDeviceSelectStatus());
        }
        return result;
    }

    @Override
    public boolean scanDevice() {
        // The scan is only posted to the main thread, so true means queued, not that a scan
        // started.
        return mMainThreadHandler.startScan();
    }

    @Override
    public boolean stopScanDevice() {
        // Also always returns true once the stop message is posted.
        return mMainThreadHandler.stopScan();
    }

    @Override
    public void registerMiPlayServiceCallback(IMiPlayServiceCallback callback) {
        Logger.d(REMOTE_TAG, "registerMiPlayServiceCallback");
        // The calling uid must be read here, during the incoming transaction. The wrapper checks
        // signatures against it. Registering the same binder twice adds two wrappers. A client
        // that died before it could be linked is not kept.
        CallbackWrapper wrapper = new CallbackWrapper(callback, this, Binder.getCallingUid());
        if (callback.asBinder().isBinderAlive()) {
            mCallbacks.add(wrapper);
        }
    }

    @Override
    public void unregisterMiPlayServiceCallback(IMiPlayServiceCallback callback) {
        // Matches by binder identity, so both a client's callback and a wrapper (from binderDied)
        // find the same entry. Only the first matching wrapper is removed.
        CallbackWrapper goal = null;
        for (CallbackWrapper callbackWrapper : mCallbacks) {
            if (callbackWrapper.asBinder() == callback.asBinder()) {
                goal = callbackWrapper;
                break;
            }
        }
        if (goal != null) {
            // Unlinks the death recipient before removal so a later death does not call back into
            // this method for a dropped wrapper.
            goal.release();
            mCallbacks.remove(goal);
        }
        Logger.d(REMOTE_TAG, "unregisterMiPlayServiceCallback, size:" + mCallbacks.size());
    }

    @Override
    public int getServiceVersion() {
        return SERVICE_VERSION;
    }

    @Override
    public int getServiceState() {
        synchronized (mLock) {
            return mServiceState;
        }
    }

    @Override
    public int getProjectionState() {
        synchronized (mLock) {
            return mProjectionState;
        }
    }

    @Override
    public void onTopActiveSessionChange(@Nullable ActiveSessionRecord audioSessionRecord) {
        // Every registered wrapper gets the same zero-or-one token list. The wrapper itself
        // decides whether the client receives it.
        mCallbacks.forEach(c -> {
            List<ActiveAudioSessionToken> tokens = (audioSessionRecord != null) ? Collections.singletonList(audioSessionRecord.getToken()) : Collections.emptyList();
            mSafeBinderCall.safeInvokeBinder(TAG, "onTopActiveSessionChange", () -> c.onActiveAudioSessionChange(tokens));
        });
    }

    @Override
    public void markUIStart(int type) {
        Logger.d(TAG, "markUIStart");
        boolean needRetry;
        // The decision is taken under the lock, but the device manager call happens after the lock
        // is released.
        synchronized (mLock) {
            needRetry = (mServiceState == MiPlayServiceState.SERVICE_STATE_ERROR) &&
                    (mDeviceManagerInitErrorCode == ErrorCodes.ERROR_INIT_MI_PLAY_CLIENT_ERROR);
        }
        if (needRetry) {
            Logger.d(TAG, "device manager init retry");
            mDeviceManager.initRetry();
        } else {
            mDeviceManager.onRefreshDeviceInfo();
        }
    }

    @Override
    public void markUIStop(int type) {
        Logger.d(TAG, "markUIStop");
    }

    public void onDeviceChange() {
        // Passes false where the binder-facing queryDeviceList passes true, then sends the
        // resulting list to clients.
        List<AudioDeviceToken> tokenList = queryDeviceList(false);
        Logger.d(TAG, "onDeviceChange, size:" + tokenList.size());
        Logger.d(TAG, "------------------------------------------------------------------------");
        for (AudioDeviceToken token : tokenList) {
            Logger.d(TAG, token.getDeviceInfo().getName() + ", " + token.getDeviceSelectStatus());
        }
        Logger.d(TAG, "------------------------------------------------------------------------");

        // One list instance is shared by all callbacks.
        mCallbacks.forEach(c -> mSafeBinderCall.safeInvokeBinder(TAG, "onAudioDeviceListChange", () -> c.onAudioDeviceListChange(tokenList)));
    }

    public void dispatchError(int errorCode, String errorMsg) {
        mCallbacks.forEach(c -> mSafeBinderCall.safeInvokeBinder(TAG, "dispatchError", () -> c.onError(errorCode, errorMsg)));
    }

    /**
     * Dispatches only on an actual change. Setting state 1 twice in a row notifies clients once.
     */
    public void changeProjectionState(int state) {
        boolean needDispatch = false;
        synchronized (mLock) {
            if (mProjectionState != state) {
                mProjectionState = state;
                needDispatch = true;
            }
        }
        if (needDispatch) {
            Logger.d(TAG, "dispatchProjectionStateChange, " + mProjectionState + ", callback size:" + mCallbacks.size());
            // Sends the captured argument rather than re-reading the field outside the lock.
            mCallbacks.forEach(c -> mSafeBinderCall.safeInvokeBinder(TAG, "onProjectionStateChange", () -> c.onProjectionStateChange(state)));
        }
    }

    /**
     * Clearing the error code makes later markUIStart calls refresh instead of retrying init.
     */
    public void onDeviceManagerInitSuccess() {
        Logger.d(TAG, "onDeviceManagerInitSuccess...");
        synchronized (mLock) {
            mServiceState = MiPlayServiceState.SERVICE_STATE_INIT_SUCCESS;
            mDeviceManagerInitErrorCode = 0;
        }
        dispatchServiceStateChange(MiPlayServiceState.SERVICE_STATE_INIT_SUCCESS);
    }

    /**
     * State is set before dispatch so a client reading getServiceState during the callback sees
     * ERROR. The handler then schedules a delayed retry.
     */
    public void onDeviceManagerInitError(int errorCode) {
        Logger.i(TAG, "deviceManager init error: " + errorCode);
        synchronized (mLock) {
            mServiceState = MiPlayServiceState.SERVICE_STATE_ERROR;
            mDeviceManagerInitErrorCode = errorCode;
        }
        dispatchServiceStateChange(MiPlayServiceState.SERVICE_STATE_ERROR);
        mMainThreadHandler.deviceManagerInitRetry();
    }

    public ActiveSessionRecord getActiveTopSession() {
        return mActiveAudioSessionManager.getTopActiveSessionRecord();
    }

    /**
     * Called after mLock is released, so clients may call back into the getters without
     * deadlocking.
     */
    private void dispatchServiceStateChange(int newState) {
        Logger.d(TAG, "dispatchServiceStateChange, " + newState + ", callback size:" + mCallbacks.size());
        mCallbacks.forEach(c -> mSafeBinderCall.safeInvokeBinder(TAG, "onServiceStateChange", () -> c.onServiceStateChange(newState)));
    }

    /**
     * Reacts to connectivity broadcasts by asking the device manager to scan, but only when the
     * active network exists and is Wi-Fi. Other network types and no network are ignored.
     */
    private static class NetworkReceiver extends BroadcastReceiver {

        private final WeakReference<DeviceManager> mRef;

        public NetworkReceiver(DeviceManager deviceManager) {
            mRef = new WeakReference<>(deviceManager);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceManager dm = mRef.get();
            // The device manager is already gone, so there is nothing to scan.
            if (dm == null) return;
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                // 网络变化，自动触发设备扫描
                Logger.d(TAG, "network change, auto scan devices");
                dm.scanDevice();
            }
        }
    }

    /**
     * Runs device manager scan, stop and init-retry calls on the main looper, so they happen in
     * posting order on one thread.
     */
    private static final class MainThreadHandler extends Handler {
        private static final int MSG_START_SCAN = 100;
        private static final int MSG_STOP_SCAN = 101;
        private static final int MSG_DEVICE_MANAGER_INIT = 102;
        private static final long SCAN_RATE = TimeUnit.SECONDS.toMillis(60);
        private static final int MAX_INIT_COUNT = 3;
        private final WeakReference<DeviceManager> mRef;
        /**
         * Only incremented, so it caps automatic retries for the handler's whole lifetime.
         */
        private int mInitRetryCount;

        private MainThreadHandler(DeviceManager deviceManager) {
            super(Looper.getMainLooper());
            mRef = new WeakReference<>(deviceManager);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            DeviceManager dm = mRef.get();
            // Pending messages become no-ops once the device manager has been collected.
            if (dm == null) return;
            if (msg.what == MSG_START_SCAN) {
                dm.scanDevice();
            } else if (msg.what == MSG_STOP_SCAN) {
                dm.stopScanDevice();
            } else if (msg.what == MSG_DEVICE_MANAGER_INIT) {
                dm.initRetry();
            } else {
                super.handleMessage(msg);
            }
        }

        private boolean startScan() {
            // Dropping a queued start collapses repeated scan requests into a single pending one.
            removeMessages(MSG_START_SCAN);
            Message msg = obtainMessage(MSG_START_SCAN);
            msg.sendToTarget();
            return true;
        }

        private boolean stopScan() {
            // A start that has not run yet is cancelled, so a start followed quickly by a stop
            // leaves only the stop.
            removeMessages(MSG_START_SCAN);
            Message msg = obtainMessage(MSG_STOP_SCAN);
            msg.sendToTarget();
            return true;
        }

        private boolean deviceManagerInitRetry() {
            if (mInitRetryCount < MAX_INIT_COUNT) {
                removeMessages(MSG_DEVICE_MANAGER_INIT);
                // Delayed 1500 ms, with any earlier pending retry removed first. Example: three
                // init errors schedule three retries; the fourth returns false and nothing is
                // queued.
                sendMessageDelayed(obtainMessage(MSG_DEVICE_MANAGER_INIT), 1500);
                mInitRetryCount++;
                return true;
            }
            return false;
        }
    }

    /**
     * Wraps a client callback. Session and device-list events reach the client only when its uid's
     * signatures matched this app's at registration. State, projection and error events go to
     * every client. As a death recipient, it unregisters itself when the client process dies.
     */
    private static class CallbackWrapper implements IMiPlayServiceCallback, IBinder.DeathRecipient {

        private final IMiPlayServiceCallback mImpl;
        private final boolean isAllowed;
        private final WeakReference<MiPlayAudioService> mRef;

        public CallbackWrapper(@NonNull IMiPlayServiceCallback impl, @NonNull MiPlayAudioService audioService, int uid) {
            mImpl = impl;
            Context context = audioService.getContext();
            // Compares the registering caller's signatures with this app's own uid, once, at
            // construction.
            isAllowed = context.getPackageManager().checkSignatures(uid, context.getApplicationInfo().uid)
                    == PackageManager.SIGNATURE_MATCH;
            try {
                // If linking fails, the client is dead and the service does not keep the wrapper.
                mImpl.asBinder().linkToDeath(this, 0);
            } catch (RemoteException e) {
                Logger.e(TAG, "callback linkToDeath", e);
            }
            mRef = new WeakReference<>(audioService);
        }

        @Override
        public void onActiveAudioSessionChange(List<ActiveAudioSessionToken> tokens) throws RemoteException {
            if (isAllowed) {
                mImpl.onActiveAudioSessionChange(tokens);
            }
        }

        @Override
        public void onAudioDeviceListChange(List<AudioDeviceToken> tokens) throws RemoteException {
            if (isAllowed) {
                mImpl.onAudioDeviceListChange(tokens);
            }
        }

        @Override
        public void onServiceStateChange(int state) throws RemoteException {
            mImpl.onServiceStateChange(state);
        }

        @Override
        public void onProjectionStateChange(int state) throws RemoteException {
            mImpl.onProjectionStateChange(state);
        }

        @Override
        public void onError(int errorCode, String errorMsg) throws RemoteException {
            mImpl.onError(errorCode, errorMsg);
        }

        @Override
        public IBinder asBinder() {
            return mImpl.asBinder();
        }

        @Override
        public void binderDied() {
            // The weak reference avoids depending on the service still existing; if it is gone,
            // nothing is done.
            MiPlayAudioService service = mRef.get();
            Logger.d(TAG, "service client died, cancel all projection");
            if (service != null) {
                service.unregisterMiPlayServiceCallback(this);
            }
        }

        public void release() {
            IBinder binder = mImpl.asBinder();
            // A null binder has nothing to unlink.
            if (binder != null) {
                binder.unlinkToDeath(this, 0);
            }
        }
    }
}
