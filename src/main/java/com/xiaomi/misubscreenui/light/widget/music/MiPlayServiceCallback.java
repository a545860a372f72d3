package com.xiaomi.misubscreenui.light.widget.music;

import java.util.List;

/**
 * MiPlayAudioManager所提供的多屏投播回调接口类，规范为OnXXXChange，用于回调多屏投播Service进程消息。
 * 关联API ：MiPlayAudioManager.registerMiPlayServiceCallback；MiPlayAudioManager.unregisterMiPlayServiceCallback.
 * 服务状态和投播状态也可以分别使用 MiPlayAudioManager.getServiceState(); MiPlayAudioManager.getProjectionState()
 * 进行主动获取。
 */

public interface MiPlayServiceCallback{
    /**
     * 当前投播的控制更新回调
     * @param activeSessions 最新的投播控制列表
     */
    void onActiveAudioSessionChange(List<ActiveAudioSession> activeSessions);

    /**
     *当前内部管理的设备列表更新回调
     * @param states 最新的设备列表
     */
    void onAudioDeviceListChange(List<AudioDevice> states);

    /**
     * 当前服务状态的变化回调
     * @param state 服务状态
     */
    void onServiceStateChange(int state);

    /**
     * 投播抽象层的一个投播状态通知接口，可能是开始或结束
     * @param state 状态
     */
    void onProjectionStateChange(int state);

    /**
     * 服务发送的错误回调消息
     * @param code 错误码
     * @param message 错误信息
     */
    void onError(int code  , String message);
}
