/*
 * Declares a service that cannot be bound: onBind throws UnsupportedOperationException for every
 * intent.
 */
package com.xiaomi.misubscreenui.light.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InputListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
