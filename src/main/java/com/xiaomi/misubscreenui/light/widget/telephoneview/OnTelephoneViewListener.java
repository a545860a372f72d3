/*
 * Declares callbacks for a visibility change and for dismissal.
 */
package com.xiaomi.misubscreenui.light.widget.telephoneview;

public interface OnTelephoneViewListener {
    void onVisibilityChanged(boolean visibility);
    void onDismiss();
}
