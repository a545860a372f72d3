/*
 * Carries whether notifications should be shown to the event's receiver.
 */
package com.xiaomi.misubscreenui.light.aod.event;

public class NotificationEvent {
    public boolean mIsShowNotification;

    public NotificationEvent(boolean isShowNotification) {
        this.mIsShowNotification = isShowNotification;
    }
}
