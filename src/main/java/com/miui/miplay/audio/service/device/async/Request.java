/*
 * Wraps one asynchronous device query. It pairs the Future from the queue's thread pool with the
 * Task that Future runs, filed under a device id and a method name. RequestQueue builds the
 * request and matches a later answer to it by id and method name, passing the answer in through
 * onResult. The caller blocks in getSync and then calls close, which unfiles the request and wakes
 * the task if no answer arrived.
 */
package com.miui.miplay.audio.service.device.async;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Request<T> {
    public static String REQUEST_METHOD_GET_VOLUME = "getVolume";
    public static String REQUEST_METHOD_GET_META_INFO = "getMetaInfo";
    public static String REQUEST_METHOD_GET_CHANNEL = "getChannel";
    public static String REQUEST_METHOD_GET_POSITION = "getPosition";
    public static String REQUEST_METHOD_GET_PLAYBACK_STATE = "getPlaybackState";

    private final Future<T> mFuture;
    private final RequestQueue.Task<T> mTaskImpl;
    private final RequestQueue mQueue;
    private final String mDeviceId;
    private final String mMethodName;

    public Request(String deviceId, String methodName, Future<T> future, RequestQueue.Task<T> task, RequestQueue requestQueue) {
        this.mDeviceId = deviceId;
        this.mMethodName = methodName;
        this.mFuture = future;
        this.mTaskImpl = task;
        this.mQueue = requestQueue;
    }


    /**
     * The Future finishes only after the task's action has returned 0 and an answer or a cancel
     * has woken it. A timeout, an interrupt or a failed action gives defaultVal, so getSync(500,
     * -1) with no answer in 500 ms returns -1.
     */
    public T getSync(long timeoutMs, T defaultVal) {
        try {
            return mFuture.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch ( TimeoutException | InterruptedException | ExecutionException e) {
            return defaultVal;
        }
    }

    /**
     * Sets the task's result and wakes the pool thread waiting in Task.call, which completes the
     * Future.
     */
    void onResult(Object result) {
        mTaskImpl.setResult(result);
    }

    void cancel() {
        mTaskImpl.cancel();
    }


    String getRequestMethodName() {
        return this.mMethodName;
    }

    String getDeviceId() {
        return this.mDeviceId;
    }


    /**
     * Calls Task.cancel, so a task still waiting for an answer returns null and frees its pool
     * thread.
     */
    public void close() {
        this.mQueue.releaseRequest(this);
    }
}
