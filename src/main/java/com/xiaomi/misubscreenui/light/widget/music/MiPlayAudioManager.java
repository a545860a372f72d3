/*
 * Keeps a bound connection to a remote audio service and passes its events to registered
 * MiPlayServiceCallback listeners, each on its own Handler. Until the service connects, mService
 * is the AIDL Default stub, whose calls return null or 0, so queries give empty lists instead of
 * failing. The service calls the binder stub on binder threads. The stub wraps tokens into
 * AudioDevice or ActiveAudioSession objects and posts them through dispatchCallback to every
 * listener's handler. On connect the remote callback is registered once, a snapshot of state,
 * sessions and devices is pushed, and queued actions run; on disconnect the state resets so the
 * next connect registers again.
 */
package com.xiaomi.misubscreenui.light.widget.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.miplay.audio.ActiveAudioSessionToken;
import com.miui.miplay.audio.AudioDeviceToken;
import com.miui.miplay.audio.IMiPlayAudioService;
import com.miui.miplay.audio.IMiPlayServiceCallback;
import com.miui.miplay.audio.MiPlayServiceState;
import com.miui.miplay.audio.utils.SafeBinderCall;
import com.xiaomi.misubscreenui.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

/**
 * MiPlay 音频投播管理类
 * 该类用于查询投播设备和激活的投播会话，并通过 MiPlayServiceCallback 接收服务状态变化。
 * 该类使用方法：
 *   1)MiPlayAudioManager manager = new MiPlayAudioManager(context);
 *   2)MiPlayAudioManager提供了
 *     public void registerMiPlayServiceCallback(MiPlayServiceCallback callback, Handler handler) ;
 *     public boolean   unregisterMiPlayServiceCallback(MiPlayServiceCallback callback) ;
 *     方法，和 MiPlayServiceCallback 回调，用以监听相关信息，如投屏设备列表。
 *
 *   3)提供了一个主动接口
 *     public void release()
 *     方法，用于解绑MiPlay服务。
 */
public class MiPlayAudioManager implements IBinder.DeathRecipient{
    /**
     * Log tag passed to safeInvokeBinder with each remote query.
     */
    private static final String TAG = "MiPlayAudioManager";
    /**
     * Message codes posted by dispatchCallback; handleMessage maps each one to a single
     * MiPlayServiceCallback method, and the object each code carries must match the cast made
     * there.
     */
    private static final int MSG_ACTIVE_AUDIO_SESSION_CHANGE = 1;
    private static final int MSG_AUDIO_DEVICE_LIST_CHANGE = 2;
    private static final int MSG_SERVICE_STATE_CHANGE = 3;
    private static final int MSG_PROJECTION_STATE_CHANGE = 4;
    private static final int MSG_TOAST_ERROR = 5;
    /**
     * Extra key sent in the bind Intent; bindService always puts the value 1 under it.
     */
    private static final String CLIENT_API_VERSION = "client_api_version";
    /**
     * Package and class of the service that bindService targets explicitly.
     */
    private static final String PACKAGE_NAME = "com.xiaomi.misubscreenui";
    private static final String SERVICE_NAME = "com.miui.miplay.audio.service.CoreService";

    /**
     * Guards the callback list, the service reference, the registration flag and both cached
     * states, which binder threads and callers reach concurrently.
     */
    private final Object mLock = new Object();
    @NonNull
    private final Context mContext;

    /**
     * Wraps the remote query calls; each call site supplies a fallback value, and the list queries
     * treat a null result as no data.
     */
    private final SafeBinderCall mBinderCall= new SafeBinderCall();
    /**
     * Local listener wrappers; the remote callback is unregistered once this list becomes empty.
     */
    @GuardedBy("mLock")
    private final List<ServiceCallbackMessageHandler> mCallbacks = new ArrayList<>();

    /**
     * True once the remote service has accepted mServiceCallbackStub. It stops a second remote
     * registration and is cleared on disconnect so the next connection registers again.
     */
    @GuardedBy("mLock")
    private boolean isCallbackRegister;
    /**
     * Holds either the live service proxy or a Default stub, never null, so callers can invoke it
     * without a check.
     */
    @GuardedBy("mLock")
    @NonNull
    private IMiPlayAudioService mService;
    /**
     * The Default instance installed by the constructor; ensureServiceAlive compares against this
     * exact object to decide whether to bind.
     */
    private final IMiPlayAudioService mStub = new IMiPlayAudioService.Default();
    /**
     * One remote callback object shared by all local listeners.
     */
    private final MiPlayServiceCallbackStub mServiceCallbackStub;
    private final ServiceConn mServiceConnection;
    /**
     * Last value from onProjectionStateChange, read after a disconnect to decide whether to queue
     * an auto-pause.
     */
    @GuardedBy("mLock")
    private int mLastProjectionState;
    /**
     * Locally tracked service state, returned by getServiceState while no live proxy is installed.
     */
    @GuardedBy("mLock")
    private int mServiceState;
    /**
     * Result of the last bind attempt; release unbinds only when it is true and then sets it
     * false, so a second release does nothing.
     */
    private boolean isBound = false;
    /**
     * MiPlayAudioManager的构造函数
     * @param context 参数为上下文
     */
    public MiPlayAudioManager(@NonNull Context context) {
        mContext = context;
        mServiceCallbackStub = new MiPlayServiceCallbackStub(this);
        mServiceConnection = new ServiceConn();
        /*
         * 对于未连接上IMiPlayAudioService服务的状态，
         * 我们让应用层拿到一个IMiPlayAudioService.Default对象，
         * 而不是空对象，这样可以防止空指针异常。
         */
        synchronized (mLock) {
            // Installed before bindService runs, so any call made before onServiceConnected
            // reaches the Default stub.
            mService = mStub;
        }
        /*
         * connect to service
         */
        bindService();
    }

    /**
     * 释放并解绑服务
     */
    public void release(){
        LogUtil.i(MiPlayAudioManager.class,"release isBound " + isBound);
        if(isBound){
            mContext.unbindService(mServiceConnection);
            isBound = false;
        }
    }

    /**
     * reconnect to MiplayService core
     */
    public void reconnectService() {
        LogUtil.i(MiPlayAudioManager.class,"reconnect service");
        // Binds again without unbinding first; the new bind result overwrites isBound, and the
        // state becomes BOUNDING or ERROR.
        bindService();
    }

    /**
     * 获取当前的MiPlay投播设备列表
     * @return 返回MiPlay提供的投播设备列表
     * @see AudioDevice
     */
    @NonNull
    public List<AudioDevice> queryDeviceList() {
        // When connected this is a blocking binder call on the caller's thread. Before connection
        // the Default stub yields null, which becomes an empty list below.
        List<AudioDeviceToken> list = mBinderCall.safeInvokeBinder(TAG, "queryDeviceList error"
                , null, mService::queryDeviceList);
        if (list == null) {
            return Collections.emptyList();
        }
        // Each token is wrapped in a fresh AudioDevice, so every call returns a new list.
        List<AudioDevice> devices = new ArrayList<>();
        for (AudioDeviceToken item : list) {
            devices.add(new AudioDevice(item));
        }
        return devices;
    }

    /**
     * 获取当前激活的投播控制会话列表
     *
     * @see ActiveAudioSession
     * @return Active的投播控制抽象对象列表返回
     */
    @NonNull
    public List<ActiveAudioSession> queryActiveAudioSession() {
        // Same pattern as queryDeviceList: a null result, including the one from the Default stub,
        // becomes an immutable empty list.
        List<ActiveAudioSessionToken> list = mBinderCall.safeInvokeBinder(TAG, "queryActiveAudioSession"
                , null, mService::queryActiveAudioSession);
        if (list == null) {
            return Collections.emptyList();
        }
        List<ActiveAudioSession> sessions = new ArrayList<>();
        for (ActiveAudioSessionToken item : list) {
            sessions.add(new ActiveAudioSession(item));
        }
        return sessions;
    }

    /**
     * While the Default stub is installed (its asBinder returns null), the cached state is
     * returned, for example BOUNDING after a successful bind. With a live proxy the service is
     * asked, and SERVICE_STATE_ERROR is the fallback given to the call.
     */
    public int getServiceState() {
        synchronized (mLock) {
            if (mService.asBinder() == null) {
                return mServiceState;
            }
        }
        return mBinderCall.safeInvokeBinder(TAG, "getServiceState"
                , MiPlayServiceState.SERVICE_STATE_ERROR, mService::getServiceState);
    }

    public int getProjectionState() {
        // Asks the service directly with no cache; 0 is the fallback, and it is also what the
        // Default stub returns before connection.
        return mBinderCall.safeInvokeBinder(TAG, "getProjectionState"
                , 0, mService::getProjectionState);
    }

    /**
     * Registering the same callback object twice is ignored. A null handler is replaced by a
     * Handler on the calling thread's Looper, so that thread must have one. The remote
     * registration happens here only when a live proxy is installed; otherwise onServiceConnected
     * does it.
     */
    public void registerMiPlayServiceCallback(@NonNull MiPlayServiceCallback callback, @Nullable Handler handler) {
        synchronized (mLock) {
            if (getCallbackHandlerLocked(callback) != null) {
                LogUtil.i(MiPlayAudioManager.class, "this MiPlayServiceCallback has been registered");
                return;
            }
            if (handler == null) {
                handler = new Handler();
            }

            ServiceCallbackMessageHandler messageHandler = new ServiceCallbackMessageHandler(callback, handler);
            mCallbacks.add(messageHandler);
            // Set before any message can be posted, so handleMessage delivers to this listener.
            messageHandler.isRegister = true;
            registerServiceCallbackLocked();
        }
    }

    /**
     * Removes every entry holding this exact object and clears its isRegister flag, so messages
     * already queued on its Handler are dropped in handleMessage. The remote callback is
     * unregistered only when no local listener remains, and the flag is cleared even if that call
     * throws. Returns false when the object was not registered.
     */
    public boolean unregisterMiPlayServiceCallback(@NonNull MiPlayServiceCallback callback) {
        synchronized (mLock) {
            boolean removed = false;
            for (int i = mCallbacks.size() - 1; i >= 0; i--) {
                ServiceCallbackMessageHandler callbackHandler = mCallbacks.get(i);
                if (callback == callbackHandler.mCallback) {
                    mCallbacks.remove(i);
                    callbackHandler.isRegister = false;
                    removed = true;
                }
            }
            if (isCallbackRegister && mCallbacks.size() == 0) {
                try {
                    mService.unregisterMiPlayServiceCallback(mServiceCallbackStub);
                } catch (RemoteException e) {
                    LogUtil.i(MiPlayAudioManager.class, "unregisterMiPlayServiceCallback binder call error " + e);
                }
                isCallbackRegister = false;
            }
            return removed;
        }
    }

    /**
     * Called from binder threads and connection callbacks. It only posts, so listener code runs on
     * each listener's own Handler thread. The lock keeps the list stable while posting.
     */
    private void dispatchCallback(int what, Object object) {
        synchronized (mLock) {
            for (int i = mCallbacks.size() - 1; i >= 0; i--) {
                ServiceCallbackMessageHandler item = mCallbacks.get(i);
                item.post(what, object);
            }
        }
    }

    @GuardedBy("mLock")
    private void registerServiceCallbackLocked() {
        // Skipped when already registered or when only the Default stub is installed; a failed
        // remote call leaves the flag false so the next connect tries again.
        if (!isCallbackRegister && mService.asBinder() != null) {
            try {
                mService.registerMiPlayServiceCallback(mServiceCallbackStub);
                isCallbackRegister = true;
            } catch (RemoteException e) {
                LogUtil.i(MiPlayAudioManager.class, "registerMiPlayServiceCallback error " + e);
            }
        }
    }

    @GuardedBy("mLock")
    private ServiceCallbackMessageHandler getCallbackHandlerLocked(@NonNull MiPlayServiceCallback callback) {
        for (int i = mCallbacks.size() - 1; i >=0 ; i--) {
            ServiceCallbackMessageHandler callbackHandler = mCallbacks.get(i);
            if(callbackHandler.mCallback == callback) {
                return callbackHandler;
            }
        }
        return null;
    }

    private void setLastProjectionState(int state) {
        synchronized (mLock) {
            mLastProjectionState = state;
        }
    }

    private int getLastProjectionState() {
        synchronized (mLock) {
            return mLastProjectionState;
        }
    }

    @Override
    public void binderDied() {
        synchronized (mLock) {
            // Marks the cached state ERROR and notifies every listener with that value.
            mServiceState = MiPlayServiceState.SERVICE_STATE_ERROR;
        }
        dispatchCallback(MSG_SERVICE_STATE_CHANGE,mServiceState);
    }

    private void bindService() {
        bindService(null);
    }

    /**
     * The action is queued before binding, so it is already waiting when onServiceConnected drains
     * the queue. The Intent names both component and package, and carries the API version extra.
     */
    private void bindService(@Nullable Runnable action) {
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName(PACKAGE_NAME, SERVICE_NAME));
        serviceIntent.setPackage(PACKAGE_NAME);
        serviceIntent.putExtra(CLIENT_API_VERSION, 1);
        int flags = Context.BIND_AUTO_CREATE;
        // BIND_INCLUDE_CAPABILITIES exists only from API 29, so it is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            flags |= Context.BIND_INCLUDE_CAPABILITIES;
        }
        if (action != null) {
            mServiceConnection.queuePendingAction(action);
        }
        isBound = mContext.bindService(serviceIntent, mServiceConnection, flags);
        LogUtil.i(MiPlayAudioManager.class, "bindService isBound " + isBound);
        // A failed bind brings no connection, so the state becomes ERROR at once; a successful
        // bind stays in BOUNDING until onServiceConnected sets BOUND.
        synchronized (mLock) {
            if (!isBound) {
                mServiceState = MiPlayServiceState.SERVICE_STATE_ERROR;
            }else {
                mServiceState = MiPlayServiceState.SERVICE_STATE_BOUNDING;
            }
        }
    }

    /**
     * Runs the action now if a proxy other than the constructor's stub is installed; otherwise it
     * binds, and the action runs after the connection.
     */
    private void ensureServiceAlive(@NonNull Runnable action) {
        boolean needRebind = false;
        synchronized (mLock) {
            if (mService == mStub) {
                needRebind = true;
            }
        }
        if (needRebind) {
            bindService(action);
        } else {
            action.run();
        }
    }

    /**
     * Carries the code and text of onError across the Handler, since a Message has one object
     * slot.
     */
    private static final class ErrorData {
        final int err;
        final String msg;

        public ErrorData(int err, String msg) {
            this.err = err;
            this.msg = msg;
        }
    }

    /**
     * Handed to the remote service and called on binder threads. It holds the manager weakly, so
     * the binder object kept by the service does not keep the manager alive; once the manager is
     * collected, events are dropped.
     */
    private static final class MiPlayServiceCallbackStub extends IMiPlayServiceCallback.Stub {
        private final WeakReference<MiPlayAudioManager> mRef;

        private MiPlayServiceCallbackStub(MiPlayAudioManager miplaySdkManager) {
            mRef = new WeakReference<>(miplaySdkManager);
        }

        @Override
        public void onActiveAudioSessionChange(List<ActiveAudioSessionToken> list) throws RemoteException {
            MiPlayAudioManager miplaySdkManager = mRef.get();
            if (miplaySdkManager != null) {
                // A null token list from the service is delivered as an empty list, never as null.
                List<ActiveAudioSession> sessionList = new ArrayList<>();
                if (list != null) {
                    for (ActiveAudioSessionToken item : list) {
                        ActiveAudioSession session = new ActiveAudioSession(item);
                        sessionList.add(session);
                    }
                }
                miplaySdkManager.dispatchCallback(MSG_ACTIVE_AUDIO_SESSION_CHANGE, sessionList);
            }
        }

        @Override
        public void onAudioDeviceListChange(List<AudioDeviceToken> list) throws RemoteException {
            MiPlayAudioManager miplaySdkManager = mRef.get();
            if (miplaySdkManager != null) {
                List<AudioDevice> deviceList = new ArrayList<>();
                if (list != null) {
                    for (AudioDeviceToken item : list) {
                        AudioDevice deviceState = new AudioDevice(item);
                        deviceList.add(deviceState);
                    }
                }
                miplaySdkManager.dispatchCallback(MSG_AUDIO_DEVICE_LIST_CHANGE, deviceList);
            }
        }

        @Override
        public void onServiceStateChange(int state) throws RemoteException {
            LogUtil.i(MiPlayAudioManager.class, "onServiceStateChange, " + state);
            MiPlayAudioManager miplaySdkManager = mRef.get();
            if (miplaySdkManager != null) {
                miplaySdkManager.dispatchCallback(MSG_SERVICE_STATE_CHANGE, state);
            }
        }

        @Override
        public void onProjectionStateChange(int state) throws RemoteException {
            LogUtil.i(MiPlayAudioManager.class, "onProjectionStateChange, " + state);
            MiPlayAudioManager miplaySdkManager = mRef.get();
            if (miplaySdkManager != null) {
                // Stored for autoPauseWhenProcessDead, which reads it after a disconnect.
                miplaySdkManager.setLastProjectionState(state);
                miplaySdkManager.dispatchCallback(MSG_PROJECTION_STATE_CHANGE, state);
            }
        }

        @Override
        public void onError(int errorCode, String message) throws RemoteException {
            LogUtil.i(MiPlayAudioManager.class, "onToastError, " + errorCode + ", msg:" + message);
            MiPlayAudioManager miplaySdkManager = mRef.get();
            if (miplaySdkManager != null) {
                miplaySdkManager.dispatchCallback(MSG_TOAST_ERROR, new ErrorData(errorCode, message));
            }
        }
    }

    /**
     * One per registered listener; ties a MiPlayServiceCallback to the Handler whose thread runs
     * it.
     */
    private static final class ServiceCallbackMessageHandler extends CallbackMessageHandler {
        @NonNull
        private final MiPlayServiceCallback mCallback;

        private ServiceCallbackMessageHandler(@NonNull MiPlayServiceCallback callback, @NonNull Handler handler) {
            super(handler);
            mCallback = callback;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Cleared by unregisterMiPlayServiceCallback, so messages posted before removal are
            // discarded here.
            if (!isRegister) {
                return;
            }
            switch (msg.what) {
                case MSG_ACTIVE_AUDIO_SESSION_CHANGE:
                    mCallback.onActiveAudioSessionChange((List<ActiveAudioSession>) msg.obj);

                    break;
                case MSG_AUDIO_DEVICE_LIST_CHANGE:
                    mCallback.onAudioDeviceListChange((List<AudioDevice>) msg.obj);

                    break;
                case MSG_SERVICE_STATE_CHANGE:
                    // Every dispatch of this code passes a boxed int, so the unboxing never meets
                    // null.
                    mCallback.onServiceStateChange((Integer) msg.obj);

                    break;
                case MSG_PROJECTION_STATE_CHANGE:
                    mCallback.onProjectionStateChange((Integer) msg.obj);

                    break;
                case MSG_TOAST_ERROR:
                    ErrorData err = (ErrorData) msg.obj;
                    mCallback.onError(err.err, err.msg);

                    break;
            }
            // Codes other than the five above pass through the switch and reach only the base
            // handler.
            super.handleMessage(msg);
        }
    }

    /*
     * 服务连接回调，连接成功后执行挂起的操作
     */
    class ServiceConn implements ServiceConnection {

        /**
         * Actions wait here until the next onServiceConnected; bindService and
         * autoPauseWhenProcessDead fill it.
         */
        private final Queue<Runnable> mConnectedActionQueue;

        public ServiceConn() {
            mConnectedActionQueue = new ArrayDeque<>();
        }
        private void queuePendingAction(@NonNull Runnable action) {
            mConnectedActionQueue.offer(action);
        }

        private void consumePendingAction() {
            // Drains the whole queue in order; an action that throws is logged and the rest still
            // run.
            while (!mConnectedActionQueue.isEmpty()) {
                Runnable action = mConnectedActionQueue.poll();
                if (action != null) {
                    try {
                        action.run();
                    } catch (Exception e) {
                        LogUtil.i(MiPlayAudioManager.class, "pendingAction error" + e);
                    }
                }
            }
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LogUtil.i(MiPlayAudioManager.class, "onServiceConnected");
            synchronized (mLock) {
                // Installing the proxy and registering the remote callback under one lock means a
                // listener added in between cannot miss the remote registration.
                mService = IMiPlayAudioService.Stub.asInterface(iBinder);
                mServiceState = MiPlayServiceState.SERVICE_STATE_BOUND;
                registerServiceCallbackLocked();
            }
            // Listeners first see BOUND. Then dispatchPendingState sends the service's own state
            // and fresh session and device lists, and only after that do queued actions run
            // against the live proxy.
            dispatchCallback(MSG_SERVICE_STATE_CHANGE, mServiceState);
            dispatchPendingState();
            consumePendingAction();
        }

        private void dispatchPendingState() {
            // service state
            int serviceState = getServiceState();
            dispatchCallback(MSG_SERVICE_STATE_CHANGE, serviceState);

            // active sessions
            List<ActiveAudioSession> sessions = queryActiveAudioSession();
            dispatchCallback(MSG_ACTIVE_AUDIO_SESSION_CHANGE, sessions);

            // device states
            List<AudioDevice> states = queryDeviceList();
            dispatchCallback(MSG_AUDIO_DEVICE_LIST_CHANGE, states);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogUtil.i(MiPlayAudioManager.class, "onServiceDisconnected");
            synchronized (mLock) {
                // Calls return null or 0 again and getServiceState reports the cached UNBOUND. The
                // registration flag is cleared so the next connect registers the callback again.
                mService = new IMiPlayAudioService.Default();
                mServiceState = MiPlayServiceState.SERVICE_STATE_UNBOUND;
                isCallbackRegister = false;
            }
            dispatchCallback(MSG_SERVICE_STATE_CHANGE, mServiceState);
            autoPauseWhenProcessDead();
        }

        private void autoPauseWhenProcessDead() {
            // A last projection state of 1 queues a pause of the first active session, to run
            // after the next connection; any other value queues nothing. If the session list is
            // empty when the action runs, it does nothing.
            if (getLastProjectionState() == 1) {
                queuePendingAction(() -> {
                    LogUtil.i(MiPlayAudioManager.class, "auto pause when reconnect");
                    List<ActiveAudioSession> sessions = queryActiveAudioSession();
                    if (!sessions.isEmpty()) {
                        ActiveAudioSession session = sessions.get(0);
                        session.getMediaController().pause();
                    }
                });
            }
        }
    }

}
