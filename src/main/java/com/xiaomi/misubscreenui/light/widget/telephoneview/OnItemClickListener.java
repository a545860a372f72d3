/*
 * Declares a single callback that receives the clicked view.
 */
package com.xiaomi.misubscreenui.light.widget.telephoneview;

import android.view.View;

public interface OnItemClickListener {
    void onClick(View view);
}
