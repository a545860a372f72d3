/*
 * Binder stub that exposes MiPlayAudioService to other processes. Queries, scan control and UI
 * marking first check that the caller's signatures match this app's and throw RemoteException if
 * they do not. Version, state, projection state and callback registration pass straight through.
 * For callbacks, the service's wrapper applies its own signature check to session and device
 * events.
 */
package com.miui.miplay.audio.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.RemoteException;

import com.miui.miplay.audio.ActiveAudioSessionToken;
import com.miui.miplay.audio.AudioDeviceToken;
import com.miui.miplay.audio.IMiPlayAudioService;
import com.miui.miplay.audio.IMiPlayServiceCallback;
import com.miui.miplay.audio.utils.Logger;

import java.util.List;

/**
 * aidl接口的实现类
 */
public class MiPlayServiceAgent extends IMiPlayAudioService.Stub {

    /**
     * Caches this app's uid and package manager so each check only needs the caller uid.
     */
    private static final class PermissionChecker {
        private static final String TAG = "PermissionChecker";

        private final int mSelfUid;
        private final PackageManager mPackageManager;

        public PermissionChecker(Context context) {
            mPackageManager = context.getPackageManager();
            mSelfUid = context.getApplicationInfo().uid;
        }

        /**
         * On a signature mismatch the exception is thrown before the delegated service method is
         * reached.
         */
        public void checkPermission() throws RemoteException {
            // This must run inside the incoming binder transaction.
            int uid = Binder.getCallingUid();
            if (mPackageManager.checkSignatures(uid, mSelfUid) != PackageManager.SIGNATURE_MATCH) {
                Logger.d(TAG, "Permission Deny, pid:" + uid);
                throw new RemoteException("can't call this method, pid:" + uid);
            }
        }
    }

    private final MiPlayAudioService mAudioService;
    private final PermissionChecker mPermissionChecker;

    /**
     * @param service MiPlay服务
     */
    public MiPlayServiceAgent(MiPlayAudioService service) {
        // The service must already hold its context, since the checker reads the package manager
        // and uid from it.
        mAudioService = service;
        mPermissionChecker = new PermissionChecker(mAudioService.getContext());
    }

    @Override
    public int getServiceVersion() {
        return mAudioService.getServiceVersion();
    }

    @Override
    public int getServiceState() {
        return mAudioService.getServiceState();
    }

    @Override
    public int getProjectionState() {
        return mAudioService.getProjectionState();
    }

    @Override
    public void registerMiPlayServiceCallback(IMiPlayServiceCallback callback) throws RemoteException {
        // No check here; the service reads the calling uid itself and restricts which events the
        // callback gets.
        mAudioService.registerMiPlayServiceCallback(callback);
    }

    @Override
    public void unregisterMiPlayServiceCallback(IMiPlayServiceCallback callback) throws RemoteException {
        mAudioService.unregisterMiPlayServiceCallback(callback);
    }

    public void release() {
        // Not part of the binder interface; the owner calls it directly to tear down the service.
        mAudioService.release();
    }

    @Override
    public List<ActiveAudioSessionToken> queryActiveAudioSession() throws RemoteException {
        mPermissionChecker.checkPermission();
        return mAudioService.queryActiveAudioSession();
    }

    @Override
    public List<AudioDeviceToken> queryDeviceList() throws RemoteException {
        mPermissionChecker.checkPermission();
        return mAudioService.queryDeviceList();
    }

    @Override
    public boolean scanDevice() throws RemoteException {
        mPermissionChecker.checkPermission();
        return mAudioService.scanDevice();
    }

    @Override
    public boolean stopScanDevice() throws RemoteException {
        mPermissionChecker.checkPermission();
        return mAudioService.stopScanDevice();
    }

    @Override
    public void markUIStart(int type) throws RemoteException {
        mPermissionChecker.checkPermission();
        mAudioService.markUIStart(type);
    }

    @Override
    public void markUIStop(int type) throws RemoteException {
        mPermissionChecker.checkPermission();
        mAudioService.markUIStop(type);
    }

}
