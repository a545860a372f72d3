/*
 * Subclasses post messages carrying a type code and a payload, optionally with a status in arg1,
 * onto the looper of a handler passed in, then process them in handleMessage.
 */
package com.xiaomi.misubscreenui.light.widget.music;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

/**
 * CallbackMessageHandler
 *
 * @description: 自定义handler，传入主线程的，确保在主线程运行。
 * 同时，继承此handler的可以快速发送消息到消息队列，然后实现handleMessage做相应处理。
 */
public class CallbackMessageHandler extends Handler {
    public boolean isRegister;
    // 传入主线程的handler，确保在主线程运行
    protected CallbackMessageHandler(@NonNull Handler handler) {
        super(handler.getLooper());
    }

    public void post(int type, Object data) {
        Message message = obtainMessage(type, data);
        // Asynchronous messages are not held back by sync barriers in the queue.
        message.setAsynchronous(true);
        message.sendToTarget();
    }

    public void post(int type, Object data, int status) {
        Message message = obtainMessage(type, data);
        message.arg1 = status;
        message.setAsynchronous(true);
        message.sendToTarget();
    }
}
