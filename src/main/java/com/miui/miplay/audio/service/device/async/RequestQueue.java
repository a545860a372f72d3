/*
 * Runs device queries on a pool of four threads and pairs each query with the answer that later
 * comes back through a callback. newRequest submits a Task that first runs its Action and then
 * waits on its own monitor, and files the Request in a per-device list. onResponse walks a map
 * from device id to value, takes the first filed request for that id with the given method name,
 * unfiles it and hands it the value, which wakes the task and completes its Future. releaseRequest
 * cancels a request and unfiles it, and close shuts down the pool.
 */
package com.miui.miplay.audio.service.device.async;

import android.text.TextUtils;

import com.miui.miplay.audio.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 请求队列，对异步操作的回调进行统一管理。
 */
public class RequestQueue {

    private static final String TAG = "MiPlay";

    /**
     * Each task holds a thread for as long as it waits for its answer, so a fifth concurrent
     * request queues until one of four finishes or is cancelled.
     */
    private final ExecutorService mService = Executors.newFixedThreadPool(4);

    /**
     * Device id to its pending requests, in the order they were filed; a device's list stays in
     * the map after it empties.
     */
    private final Map<String, List<Request<?>>> mRequestQueue = new HashMap<>();

    public void close() {
        this.mService.shutdown();
    }

    public <T> Request<T> newRequest(String deviceId, Action action) {
        Task<T> task = new Task<>(action);
        Request<T> request;
        // Filed under the lock that onResponse takes, so an answer that comes before the
        // request is filed waits for it.
        synchronized (this) {
            Future<T> future = this.mService.submit(task);
            request = new Request<>(deviceId, action.methodName(), future, task, this);
            List<Request<?>> requestList = this.mRequestQueue.get(deviceId);
            if(requestList == null) {
                requestList = new ArrayList<>();
                this.mRequestQueue.put(deviceId, requestList);
            }
            requestList.add(request);
        }
        return request;
    }

    /**
     * Reached from Request.close. Cancelling after a result was already set changes nothing, and
     * removing a request that onResponse already took leaves the list as it is.
     */
    void releaseRequest(Request<?> request) {
        synchronized (this) {
            request.cancel();
            List<Request<?>> requestList = this.mRequestQueue.get(request.getDeviceId());
            if(requestList != null) {
                requestList.remove(request);
            }
        }
    }

    /**
     * The lock is taken per entry. Only one pending request per device is answered by each entry:
     * with buffer {"A": 30}, "getVolume", and A's list [getPosition, getVolume], the getVolume
     * request gets 30 and leaves the list. Keys with no list or no match are only logged.
     */
    public void onResponse(Map<String, Object> buffer, String methodName) {
        for (Map.Entry<String, Object> entry: buffer.entrySet()) {
            String key = entry.getKey();
            Logger.d(TAG, "onResponse "+methodName +", key:"+key +", value:" + entry.getValue());
            synchronized (this) {
                List<Request<?>> requestList = this.mRequestQueue.get(key);
                if (requestList == null) {
                    continue;
                }
                Request<?> request = null;
                for (int i = 0; i < requestList.size(); i++) {
                    Request<?> item = requestList.get(i);
                    if (TextUtils.equals(item.getRequestMethodName(), methodName)) {
                        request = item;
                        break;
                    }

                }
                if (request == null) {
                    continue;
                }
                requestList.remove(request);
                request.onResult(entry.getValue());
            }
        }
    }

    /**
     * methodName must equal the Request constant that answers are keyed by. call returns 0 on
     * success; any other code fails the task.
     */
    public interface Action {

        String methodName();

        int call();
    }

    public static class RequestFailException extends Exception {

        /**
         * Set only by the int constructor; the wrapping constructor leaves it 0.
         */
        public int returnCode;

        public RequestFailException(int code) {
            this.returnCode = code;
        }


        public RequestFailException(Throwable e) {
            super(e);
        }
    }

    /**
     * mResult, mComplete and mCancel are guarded by the task's own monitor.
     */
    static class Task<T> implements Callable<T> {

        private final Action mAction;
        private Object mResult;
        private boolean mComplete;
        private boolean mCancel;

        public Task(Action action) {
            mAction = action;
        }

        public void setResult(Object result) {
            synchronized (this) {
                mResult = result;
                mComplete = true;
                notifyAll();
            }
        }

        /**
         * Action failures propagate, and the Future wraps them in ExecutionException. An answer
         * set while the action was still running is kept, because mComplete is checked before
         * waiting. If the task is cancelled with no answer, it returns null. The cast is
         * unchecked.
         */
        @Override
        public T call() throws Exception{
            try {
                int responseCode = mAction.call();
                if(responseCode != 0) {
                    throw new RequestFailException(responseCode);
                }
            } catch (RequestFailException e) {
                throw e;
            } catch (Exception e) {
                throw new RequestFailException(e);
            }

            synchronized (this) {
                while (!mComplete && !mCancel) {
                    wait();
                }
            }
            return (T) mResult;
        }

        public void cancel() {
            synchronized (this) {
                mCancel = true;
                notifyAll();
            }
        }
    }
}
