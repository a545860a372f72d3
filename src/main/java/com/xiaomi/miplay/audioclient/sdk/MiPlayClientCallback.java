/*
 * Abstract base for client callbacks, implementing the IMiPlayClientCallback binder stub.
 */
package com.xiaomi.miplay.audioclient.sdk;

import com.xiaomi.miplay.audioclient.IMiPlayClientCallback;

public abstract class MiPlayClientCallback extends IMiPlayClientCallback.Stub {
}
