/*
 * Card with the same centered, unrotated 80-by-80 icon as the message card, but with a fixed
 * new-message title placed lower and indented from the start.
 */
package com.xiaomi.misubscreenui.light.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.model.LightMessage;

public class NoNotificationContentView extends CommonAppNotificationView {

    public NoNotificationContentView(Context context) {
        super(context);
    }

    @Override
    public void initViews(){
        // 是否显示圆形背景
        mPopupAnimView.setShowOval(false);
        mPopupAnimView.setMarginTop(58);
        mPopupAnimView.setIconRotationTo(0f);
        mPopupAnimView.setIconRotationInit(0f);
        mPopupAnimView.setIconHeight(80);
        mPopupAnimView.setIconWidth(80);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mPopupAnimView.getLayoutParams());
        layoutParams.gravity = Gravity.CENTER;
        mPopupAnimView.setLayoutParams(layoutParams);
    }

    @Override
    public void initdata(LightMessage message) {
        // The icon is set before super.initdata; the title settings that follow override whatever
        // the base put on the title.
        mPopupAnimView.setPopIcon(message.appIcon);
        super.initdata(message);
        setMargins(mTitleMsg, 0, 130, 0, 0);
        // Runs after setMargins, so the title ends with a top margin of 130 and a start margin of
        // 20.
        setMarginStart(mTitleMsg,20);
        mTitleMsg.setText(R.string.notification_new_message);
        mTitleMsg.setGravity(Gravity.CENTER_VERTICAL);
    }
}
