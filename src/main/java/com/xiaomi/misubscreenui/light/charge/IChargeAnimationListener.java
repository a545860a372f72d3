/*
 * Callbacks for the start, end and dismissal of a charge animation, each passed a USB action code.
 */
package com.xiaomi.misubscreenui.light.charge;

public interface IChargeAnimationListener {
    void onChargeAnimationStart(int usbAction);

    void onChargeAnimationEnd(int usbAction, String reason);

    void onChargeAnimationDismiss(int usbAction, String reason);
}
