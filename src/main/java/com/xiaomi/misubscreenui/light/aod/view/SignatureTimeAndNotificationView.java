/*
 * A OneLineRelativeLayout that, once inflated, keeps a reference to its child image with id first;
 * any other behaviour is inherited.
 */
package com.xiaomi.misubscreenui.light.aod.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.xiaomi.misubscreenui.R;

public class SignatureTimeAndNotificationView extends OneLineRelativeLayout {
    private ImageView mNotificationView;

    public SignatureTimeAndNotificationView(Context context) {
        super(context);
    }

    public SignatureTimeAndNotificationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mNotificationView = findViewById(R.id.first);
    }
}
