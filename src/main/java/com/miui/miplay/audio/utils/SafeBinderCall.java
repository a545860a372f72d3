/*
 * Runs a binder call and logs its wall-clock duration when it succeeds. A RemoteException is
 * logged instead of thrown, and in that case the generic form returns the caller's fallback value.
 */
package com.miui.miplay.audio.utils;

import android.os.RemoteException;

public class SafeBinderCall {
    private static final String TAG = "SafeBinderCall";

    public interface Action1 {
        void invoke() throws RemoteException;
    }

    public interface Action2<T> {
        T invoke() throws RemoteException;
    }

    public void safeInvokeBinder(String processName, String invokeMessage, SafeBinderCall.Action1 action){
        try {
            long start = System.currentTimeMillis();
            action.invoke();
            long duration = System.currentTimeMillis() - start;
            Logger.d(TAG, invokeMessage+" binder cost:"+duration);
        } catch (RemoteException e) {
            // The caller's processName is used as the log tag here, while timing lines use this
            // class's TAG; exceptions other than RemoteException still propagate.
            Logger.e(processName, invokeMessage, e);
        }
    }

    public <T> T safeInvokeBinder(String processName, String invokeMessage, T defaultValue, SafeBinderCall.Action2<T> action){
        try {
            long start = System.currentTimeMillis();
            T result = action.invoke();
            long duration = System.currentTimeMillis() - start;
            Logger.d(TAG, invokeMessage+" binder cost:"+duration);
            return result;
        } catch (RemoteException e) {
            Logger.e(processName, invokeMessage, e);
        }
        // Reached only when the call threw RemoteException.
        return defaultValue;
    }
}
