/*
 * Keeps a shown light message up for at least 5 seconds: start() stamps the time and reports idle,
 * and requestHide() either fades out at once or defers the fade through hideRunnable on the main
 * thread until 5 seconds have passed. release() cancels any pending fade and drops the listener,
 * so a later run does nothing.
 */
package com.xiaomi.misubscreenui.light.utils;

import android.os.Handler;
import android.os.Looper;

import com.xiaomi.misubscreenui.light.OnLightAnimationChangedListener;

/**
 * 显示消息时 帮助处理动画逻辑
 */
public class LightAnimationHelper {
    //初始显示消息的时间戳
    private long lastStartTime;

    public OnLightAnimationChangedListener listener;
    private Handler handler ;
    public LightAnimationHelper(OnLightAnimationChangedListener listener) {
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 调用者执行start()方法，来动画帮助类开启逻辑
     */
    public void start(){
        // The stamp requestHide measures against; while it is still 0, requestHide fades out at
        // once.
        lastStartTime = System.currentTimeMillis();
        if(listener != null){
            listener.onLightAnimationIdle();
        }
    }

    /**
     * 调用者执行requestHide，来判断是否可以立即执行隐藏逻辑或者进行延迟隐藏
     */
    public boolean requestHide(){
        //当前时间戳
        long currentTime = System.currentTimeMillis();
        //与初始时间戳做差值
        long gapTime = currentTime - lastStartTime;
        //显示时间不足
        if(lastStartTime != 0 && gapTime < 5000){
            //移除可能已存在的Runnable
            handler.removeCallbacks(hideRunnable);
            //修正delay时间 应执行的时间点需要满足 逻辑执行至少5秒钟
            handler.postDelayed(hideRunnable, 5000 - gapTime);
            //拦截外部逻辑
            return false;
        } else {
            // Reached when start was never called or 5 seconds have passed; e.g. 1200 ms after
            // start the other branch instead posts hideRunnable with a 3800 ms delay and returns
            // false.
            if(listener != null){
                listener.fadeOutLightView();
            }
            //原样返回 执行外部逻辑
            return true;
        }
    }

    //销毁方法
    public void release(){
        handler.removeCallbacks(hideRunnable);
        listener = null;
    }

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if(listener != null){
                listener.fadeOutLightView();
            }
        }
    };
}
