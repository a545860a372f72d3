// Stand-in for the casting SDK's client callback interface (events from the speaker service).
package com.xiaomi.miplay.audioclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

public interface IMiPlayClientCallback extends IInterface {
    void onInitSuccess() throws RemoteException;

    void onInitError() throws RemoteException;

    void onDeviceFound(MiPlayDevice device) throws RemoteException;

    void onDeviceFoundControlCenter(MiPlayDeviceControlCenter device) throws RemoteException;

    void onDeviceUpdate(MiPlayDevice device) throws RemoteException;

    void onDeviceUpdateControlCenter(MiPlayDeviceControlCenter device) throws RemoteException;

    void onDeviceLost(String id) throws RemoteException;

    void onDeviceConnectStateChange(String id, int state) throws RemoteException;

    void onBeSeized(String id) throws RemoteException;

    void onPositionAck(Map map) throws RemoteException;

    void onPlayStateChange(Map map) throws RemoteException;

    void onPlayStateAck(Map map) throws RemoteException;

    void onMediaInfoAck(Map map) throws RemoteException;

    void onMediaInfoChange(Map map) throws RemoteException;

    void onVolumeChange(Map map) throws RemoteException;

    void onVolumeAck(Map map) throws RemoteException;

    void onBufferStateChange(Map map) throws RemoteException;

    void onChannelsAck(Map map) throws RemoteException;

    void onBtFrequencyACK(Map map) throws RemoteException;

    void onMirrorModeAck(Map map) throws RemoteException;

    void onDisconnectNotify(Map map) throws RemoteException;

    void onMirrorModeNotify(Map map) throws RemoteException;

    abstract class Stub extends Binder implements IMiPlayClientCallback {
        public Stub() {
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
