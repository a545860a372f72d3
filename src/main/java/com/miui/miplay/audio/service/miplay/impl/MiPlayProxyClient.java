/*
 * Connects the MiPlay audio SDK client to the service's MiPlayServiceClient interface in both
 * directions. Most outgoing calls, such as pause, seek or volume, go straight to the SDK on the
 * caller's thread. Play and stop are instead posted to a private HandlerThread, where
 * CommandHandler runs them in order. initAsync registers this object as the SDK callback, so each
 * SDK event is logged and passed to the Callback stored there; unInit clears that Callback, and
 * later events are dropped. Discovered control-center records become RemoteMiPlayDevice objects
 * that hold this proxy and the shared RequestQueue.
 */
package com.miui.miplay.audio.service.miplay.impl;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miui.miplay.audio.data.DeviceInfo;
import com.miui.miplay.audio.data.MediaMetaData;
import com.miui.miplay.audio.service.device.async.RequestQueue;
import com.miui.miplay.audio.service.device.impl.MiPlayProxyDeviceManager;
import com.miui.miplay.audio.service.device.impl.RemoteMiPlayDevice;
import com.miui.miplay.audio.service.miplay.MiPlayServiceClient;
import com.miui.miplay.audio.utils.Logger;
import com.xiaomi.miplay.audioclient.MiPlayDevice;
import com.xiaomi.miplay.audioclient.MiPlayDeviceControlCenter;
import com.xiaomi.miplay.audioclient.sdk.MiPlayClient;
import com.xiaomi.miplay.audioclient.sdk.MiPlayClientCallback;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * One instance is both the SDK callback and the service-side client, and it owns one SDK client
 * and one command thread, which last until release.
 */
public class MiPlayProxyClient extends MiPlayClientCallback implements MiPlayServiceClient{
    private static final String TAG = "MiPlayClientSDK";
    @NonNull
    private final MiPlayClient mMiPlayClient;
    /**
     * Thread on which queued play and stop commands run; it is started in the constructor and quit
     * in release.
     */
    private final HandlerThread mCommandThread = new HandlerThread(TAG);
    /**
     * Set by initAsync and cleared by unInit. Each event method copies it to a local first, so a
     * concurrent unInit cannot null it between the null check and the call.
     */
    @Nullable
    private MiPlayServiceClient.Callback mCallback;
    @NonNull
    private final RequestQueue mRequestQueue;

    private final CommandHandler mCommandHandler;
    /**
     * The thread must be started before getLooper is called, because an unstarted HandlerThread
     * returns a null looper and the handler could not be built on it.
     */
    public MiPlayProxyClient(@NonNull Context context, @NonNull RequestQueue requestQueue) {
        mMiPlayClient = new MiPlayClient(context);
        mRequestQueue = requestQueue;
        mCommandThread.start();
        mCommandHandler = new CommandHandler(mCommandThread.getLooper(), mMiPlayClient);
    }

    @Override
    public void initAsync(MiPlayServiceClient.Callback callback, String appId) {
        mCallback = callback;
        Logger.d(TAG, "init async");
        mMiPlayClient.initAsync(this, appId);
    }

    @Override
    public void unInit() {
        // The callback is cleared before the SDK is uninitialised, so events the SDK still
        // delivers during teardown go nowhere.
        mCallback = null;
        Logger.d(TAG, "unInit");
        mMiPlayClient.unInit();
    }

    @Override
    public void release() {
        unInit();
        mCommandThread.quitSafely();
    }

    @Override
    public int startDiscovery() {
        Logger.d(TAG, "startDiscovery");
        mMiPlayClient.startDiscovery(2);
        return 0;
    }

    @Override
    public int stopDiscovery() {
        Logger.d(TAG, "stopDiscovery");
        mMiPlayClient.stopDiscovery();
        return 0;
    }

    @Override
    public int onTimelineChange() {
        Logger.d(TAG, "onTimelineChange");
        return mMiPlayClient.onTimelineChange();
    }

    @Override
    public int play(String deviceId, boolean newCreate, int type) {
        Logger.d(TAG, "play, " + deviceId + ", " + newCreate + ", type:" + type);
        return mCommandHandler.sendPlay(deviceId, newCreate, type);
    }

    @Override
    public int stop(String deviceId) {
        Logger.d(TAG, "stop, " + deviceId);
        int code = mCommandHandler.sendStop(deviceId);
        Map<String, Integer> deviceIdAndState = new HashMap<>();
        deviceIdAndState.put(deviceId, MiPlayProxyDeviceManager.STATE_STOPPED);
        MiPlayServiceClient.Callback callback = mCallback;
        if(callback != null){
            callback.onPlayStateChange(deviceIdAndState);
        }
        return code;
    }

    /**
     * Unlike play and stop, pause, resume, seek, volume, media info and the getters call the SDK
     * synchronously and return its code. Each wraps the single device id in a one-element array.
     */
    @Override
    public int pause(String deviceId) {
        Logger.d(TAG, "pause, " + deviceId);
        return mMiPlayClient.setBoxPause(new String[]{deviceId});
    }

    @Override
    public int resume(String deviceId) {
        Logger.d(TAG, "resume, " + deviceId);
        return mMiPlayClient.setBoxResume(new String[]{deviceId});
    }

    @Override
    public int seek(String deviceId, long position) {
        Logger.d(TAG, "seek, " + deviceId);
        return mMiPlayClient.seek(new String[]{deviceId}, position);
    }

    @Override
    public int getPlayState(String deviceId) {
        Logger.d(TAG, "getPlayState " + deviceId);
        return mMiPlayClient.getPlayState(new String[]{deviceId});
    }

    @Override
    public int getMediaInfo(String deviceId) {
        Logger.d(TAG, "getMediaInfo " + deviceId);
        return mMiPlayClient.getMediaInfo(new String[]{deviceId});
    }

    @Override
    public int getVolume(String deviceId) {
        Logger.d(TAG, "getVolume " + deviceId);
        return mMiPlayClient.getVolume(new String[]{deviceId});
    }

    @Override
    public int setVolume(String deviceId, int volume) {
        Logger.d(TAG, "setVolume " +deviceId + ", volume:" + volume);
        return mMiPlayClient.setVolume(new String[]{deviceId}, volume);
    }

    @Override
    public int setMediaInfo(String deviceId, MediaMetaData meta) {
        Logger.d(TAG, "setMediaInfo" +deviceId + "meta:" + meta.toString());
        com.xiaomi.miplay.audioclient.MediaMetaData mediaMetaData = new com.xiaomi.miplay.audioclient.MediaMetaData(meta.getArtist(), meta.getAlbum(), meta.getTitle(), meta.getDuration(), "", "", 0, 0L);
        return mMiPlayClient.setMediaInfo(new String[]{deviceId}, mediaMetaData);
    }

    @Override
    public int getPosition(String deviceId) {
        Logger.d(TAG, "getPosition" + deviceId);
        return mMiPlayClient.getPosition(new String[]{deviceId});
    }

    @Override
    public Set<String> getStereoDevices(String groupId) {
        Logger.d(TAG, "getStereoDevices id: " + groupId);
        List<MiPlayDeviceControlCenter> devices = mMiPlayClient.getStereoDevices(groupId);
        Set<String> set = new HashSet<>();
        if (devices != null) {
            for (MiPlayDeviceControlCenter controlCenter : devices) {
                // If a device reports no MAC, null is added, because HashSet accepts one null
                // element.
                String mac = controlCenter.getBluetoothMac();
                set.add(mac);
            }
        }
        return set;
    }

    @Override
    public void onBeSeized(String deviceId) throws RemoteException {
        Logger.d(TAG, "onBeSeized:" + deviceId);
        MiPlayServiceClient.Callback callback = mCallback;
        if(callback != null){
            callback.onBeSeized(deviceId);
        }
    }

    /**
     * Left empty; discovery reaches the callback only through onDeviceFoundControlCenter.
     */
    @Override
    public void onDeviceFound(MiPlayDevice server) {

    }

    //收到设备发现的广播, 上报给MIPLAY使用
    @Override
    public void onDeviceFoundControlCenter(MiPlayDeviceControlCenter controlCenter) throws RemoteException {
        Logger.d(TAG, "onDeviceFoundControlCenter, " + controlCenter.getId());
        // A device object is built only while a callback is registered, so discoveries before
        // initAsync or after unInit produce nothing.
        MiPlayServiceClient.Callback callback = mCallback;
        if(callback != null){
            RemoteMiPlayDevice miPlayDevice = buildMiPlayDevice(controlCenter);
            callback.onDeviceFound(miPlayDevice);
        }
    }

    /**
     * Left empty; updates reach the callback only through onDeviceUpdateControlCenter.
     */
    @Override
    public void onDeviceUpdate(MiPlayDevice server) throws RemoteException {
    }

    @Override
    public void onDeviceUpdateControlCenter(MiPlayDeviceControlCenter controlCenter) throws RemoteException {
        MiPlayServiceClient.Callback callback = mCallback;
        // The same conversion as for discovery is used, so an updated device carries a fresh
        // RemoteMiPlayDevice rather than changes to an existing one.
        if(callback != null) {
            Logger.d(TAG, "deviceUpdate, id:" + controlCenter.getId() + ", name: " + controlCenter.getName() + ", room:" + controlCenter.getRoomName());
            RemoteMiPlayDevice miPlayDevice = buildMiPlayDevice(controlCenter);
            callback.onDeviceUpdate(miPlayDevice);
        }
    }

    @Override
    public int onRefreshDeviceInfo() {
        Logger.d(TAG, "onRefreshDeviceInfo");
        return mMiPlayClient.onRefreshDeviceInfo();
    }

    @Override
    public void onInitSuccess() throws RemoteException {
        Logger.d(TAG, "onInitSuccess");
        MiPlayServiceClient.Callback callback = mCallback;
        if(callback != null) {
            callback.onInitSuccess();
        }
    }

    @Override
    public void onInitError() throws RemoteException {
        Logger.d(TAG, "onInitError");
        MiPlayServiceClient.Callback callback = mCallback;
        if(callback != null) {
            callback.onInitError();
        }
    }

    @Override
    public void onDeviceLost(String deviceId) {
        Logger.d(TAG, "onDeviceLost, " + deviceId);
        MiPlayServiceClient.Callback callback = mCallback;
        if(callback != null) {
            callback.onDeviceLost(deviceId);
        }
    }

    @Override
    public void onPositionAck(Map map) {
        MiPlayServiceClient.Callback callback = mCallback;
        if(callback != null){
            callback.onPositionAck(map);
        }
    }

    @Override
    public void onDeviceConnectStateChange(String id, int state) {
        Logger.d(TAG, "onDeviceConnectStateChange, " + id + ", state:" + state);
        MiPlayServiceClient.Callback callback = mCallback;
        if(callback != null) {
            callback.onDeviceConnectStateChange(id, state);
        }
    }

    @Override
    public void onPlayStateChange(Map map) throws RemoteException {
        Logger.d(TAG, "=======================================================================");
        Logger.d(TAG, "onPlayStateChange start");
        Set<Map.Entry<String,Integer>> entries = map.entrySet();
        for(Map.Entry<String, Integer> entry : entries){
            Logger.d(TAG, entry.getKey() + ", state:" + entry.getValue());
        }
        Logger.d(TAG, "onPlayStateChange end");
        Logger.d(TAG, "=======================================================================");

        MiPlayServiceClient.Callback callback = mCallback;
        if(callback != null){
            callback.onPlayStateChange(map);
        }
    }

    @Override
    public void onPlayStateAck(Map map) throws RemoteException {
        Logger.d(TAG, "=======================================================================");
        Logger.d(TAG, "onPlayStateAck start");
        Set<Map.Entry<String,Integer>> entries = map.entrySet();
        for(Map.Entry<String, Integer> entry : entries){
            Logger.d(TAG, entry.getKey() + ", state: " + entry.getValue());
        }
        Logger.d(TAG, "onPlayStateAck end");
        Logger.d(TAG, "=======================================================================");
        MiPlayServiceClient.Callback callback = mCallback;
        if(callback != null){
            callback.onPlaybackStateAck(map);
        }
    }

    @Override
    public void onMediaInfoAck(Map map) throws RemoteException {
        Logger.d(TAG, "=======================================================================");
        Logger.d(TAG, "onMediaInfoAck start");
        Set<Map.Entry<String,com.xiaomi.miplay.audioclient.MediaMetaData>> entries = map.entrySet();
        for(Map.Entry<String, com.xiaomi.miplay.audioclient.MediaMetaData> entry : entries){
            Logger.d(TAG, entry.getKey() + ", " + entry.getValue());
        }
        Logger.d(TAG, "onMediaInfoAck end");
        Logger.d(TAG, "=======================================================================");
        MiPlayServiceClient.Callback callback = mCallback;
        if(callback != null){
            callback.onMediaInfoAck(map);
        }
    }

    @Override
    public void onMediaInfoChange(Map map) throws RemoteException {
        Logger.d(TAG, "=======================================================================");
        Logger.d(TAG, "onMediaInfoChange start");
        Set<Map.Entry<String,com.xiaomi.miplay.audioclient.MediaMetaData>> entries = map.entrySet();
        for(Map.Entry<String, com.xiaomi.miplay.audioclient.MediaMetaData> entry : entries){
            Logger.d(TAG, entry.getKey() + ", " + entry.getValue());
        }
        Logger.d(TAG, "onMediaInfoChange end");
        Logger.d(TAG, "=======================================================================");
        MiPlayServiceClient.Callback callback = mCallback;
        if(callback != null){
            callback.onMediaInfoChange(map);
        }
    }

    @Override
    public void onVolumeChange(Map map) throws RemoteException {
        Logger.d(TAG, "=======================================================================");
        Logger.d(TAG, "onVolumeChange start");
        Set<Map.Entry<String,Integer>> entries = map.entrySet();
        for(Map.Entry<String, Integer> entry : entries){
            Logger.d(TAG, entry.getKey() + ", v:" + entry.getValue());
        }
        Logger.d(TAG, "onVolumeChange end");
        Logger.d(TAG, "=======================================================================");
        MiPlayServiceClient.Callback callback = mCallback;
        if(callback != null){
            callback.onVolumeChange(map);
        }
    }

    @Override
    public void onVolumeAck(Map map) throws RemoteException {
        Logger.d(TAG, "=======================================================================");
        Logger.d(TAG, "onVolumeAck start");
        Set<Map.Entry<String,Integer>> entries = map.entrySet();
        for(Map.Entry<String, Integer> entry : entries){
            Logger.d(TAG, entry.getKey() + ", v:" + entry.getValue());
        }
        Logger.d(TAG, "onVolumeAck end");
        Logger.d(TAG, "=======================================================================");
        MiPlayServiceClient.Callback callback = mCallback;
        if(callback != null){
            callback.onVolumeAck(map);
        }
    }

    @Override
    public void onBufferStateChange(Map map) throws RemoteException {
        MiPlayServiceClient.Callback callback = mCallback;
        if(callback != null){
            callback.onBufferStateChange(map);
        }
    }

    /**
     * Channel, Bluetooth frequency and mirror-mode acknowledgements and mirror-mode notices are
     * accepted and ignored.
     */
    @Override
    public void onChannelsAck(Map map) throws RemoteException {
    }

    @Override
    public void onBtFrequencyACK(Map map) throws RemoteException {

    }

    @Override
    public void onMirrorModeAck(Map map) throws RemoteException {
    }

    @Override
    public void onDisconnectNotify(Map map) throws RemoteException {

        Logger.d(TAG, "=======================================================================");
        Logger.d(TAG, "onDisconnectNotify start");
        Set<Map.Entry<String,Integer>> entries = map.entrySet();
        for(Map.Entry<String, Integer> entry : entries){
            Logger.d(TAG, entry.getKey() + ", v:" + entry.getValue());
        }
        Logger.d(TAG, "onDisconnectNotify end");
        Logger.d(TAG, "=======================================================================");

        MiPlayServiceClient.Callback callback = mCallback;
        if(callback != null) {
            callback.onDisconnectNotify(map);
        }
    }

    @Override
    public void onMirrorModeNotify(Map map) throws RemoteException {

    }

    /**
     * Converts an SDK control-center record into a RemoteMiPlayDevice. The integer group flag
     * becomes a boolean that is true only for 1: getIsGroup() of 1 gives isGroupDevice true, and 0
     * or 2 gives false. Room, account, MAC, group flag and group id travel in the DeviceInfo
     * extras bundle under fixed string keys.
     */
    private RemoteMiPlayDevice buildMiPlayDevice(MiPlayDeviceControlCenter controlCenter){
        String deviceId = controlCenter.getId();
        String name = controlCenter.getName();
        boolean isGroup = controlCenter.getIsGroup() == 1;
        String room = controlCenter.getRoomName();
        String accountId = controlCenter.getAccountId();
        String bluetoothMac = controlCenter.getBluetoothMac();
        String groupId = controlCenter.getGroupId();
        Logger .d(TAG, "------------------------------------------------------------------------");

        Logger.d(TAG, "name:" + name);
        Logger.d(TAG, "isGroup:" + isGroup);
        Logger.d(TAG, "roomName:" + room);
        Logger.d(TAG, "groupId:" + groupId);

        Logger.d(TAG, "------------------------------------------------------------------------");

        // A null value from the SDK is stored as null under its key; Bundle does not reject it.
        Bundle bundle = new Bundle();
        bundle.putString("roomName", room);
        bundle.putString("miAccountId", accountId);
        bundle.putString("bluetoothMac", bluetoothMac);
        bundle.putBoolean("isGroupDevice", isGroup);
        bundle.putString("groupId", groupId);

        DeviceInfo deviceInfo = new DeviceInfo(name, null, 1, bundle);
        // The device keeps a reference to this proxy and to the RequestQueue handed to the
        // constructor.
        return new RemoteMiPlayDevice(deviceId, deviceInfo, this, mRequestQueue);
    }

    /**
     * Value object for a queued play request. equals compares device id, newCreate and type, and
     * hashCode uses the same three fields, so equal instances hash alike.
     */
    private static class PlayParams{
        private PlayParams(String deviceId, boolean newCreate, int type){
            this.deviceId = deviceId;
            this.newCreate = newCreate;
            this.type = type;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;
            PlayParams that = (PlayParams) obj;
            return newCreate == that.newCreate && type == that.type && Objects.equals(deviceId, that.deviceId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(deviceId, newCreate, type);
        }

        public final String deviceId;
        public final boolean newCreate;
        public final int type;
    }

    /**
     * Value object for capture settings. The uid array is compared by content with Arrays.equals
     * and folded into the hash with Arrays.hashCode, so two instances with separate but identical
     * arrays are equal. The array is stored as given, so later changes by the caller show through.
     */
    private static class CaptureParams{
        public CaptureParams(int[] packageUid, int sampleRate, int channelCount, int audioFormat){
            this.uidList = packageUid;
            this.sampleRate = sampleRate;
            this.channels = channelCount;
            this.encoding = audioFormat;
        }
        public final int[] uidList;
        public final int sampleRate;
        public final int channels;
        public final int encoding;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CaptureParams that = (CaptureParams) o;
            return sampleRate == that.sampleRate &&
                    channels == that.channels &&
                    encoding == that.encoding &&
                    Arrays.equals(uidList, that.uidList);
        }

        @Override
        public int hashCode() {
            int result = Objects.hash(sampleRate, channels, encoding);
            result = 31 * result + Arrays.hashCode(uidList);
            return result;
        }
    }
    /**
     * Runs play and stop on the command thread's looper, one message at a time in posting order,
     * so a stop posted after a play executes after it.
     */
    private static class CommandHandler extends Handler {
        private static final int MSG_PLAY = 100;
        private static final int MSG_STOP = 101;

        /**
         * Held weakly so the handler does not keep the SDK client alive on its own; the outer
         * class holds the strong reference. If the client is gone, the message is consumed with no
         * effect.
         */
        private final WeakReference<MiPlayClient> mRef;

        public CommandHandler(@NonNull Looper looper, MiPlayClient client) {
            super(looper);
            mRef = new WeakReference<>(client);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            MiPlayClient client = mRef.get();
            if(client != null) {
                if (msg.what == MSG_PLAY) {
                    PlayParams params = (PlayParams) msg.obj;
                    Logger.d(TAG, "consume play, " + params.deviceId + ", " + params.newCreate + ", type:" + params.type);
                    client.Play(new String[]{params.deviceId}, params.newCreate, "", params.type);
                } else if (msg.what == MSG_STOP) {
                    String id = (String) msg.obj;
                    Logger.d(TAG, "consume stop, " + id);
                    client.stop(new String[]{id});
                }

            }
            // The base Handler implementation does nothing, so this call does not change the
            // outcome.
            super.handleMessage(msg);
        }

        /**
         * Calls removeMessages for MSG_PLAY with the new params, then posts the play. Returns 0
         * right away, because the SDK result does not exist until the message runs.
         */
        public int sendPlay(String deviceId, boolean newCreate, int type){
            PlayParams params = new PlayParams(deviceId, newCreate, type);
            removeMessages(MSG_PLAY, params);
            obtainMessage(MSG_PLAY, params).sendToTarget();
            return 0;
        }

        /**
         * Calls removeMessages for a play keyed by PlayParams(deviceId, false, -1) and for a stop
         * keyed by the id, then posts MSG_STOP with the bare id. Returns 0 because the SDK stop
         * has not run yet.
         */
        public int sendStop(String deviceId){
            PlayParams params = new PlayParams(deviceId, false, -1);
            removeMessages(MSG_PLAY, params);
            removeMessages(MSG_STOP, deviceId);
            obtainMessage(MSG_STOP, deviceId).sendToTarget();
            return 0;
        }
    }
}
