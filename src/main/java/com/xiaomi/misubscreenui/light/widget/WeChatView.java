/*
 * Shows a chat-app notification using the shared notification popup. initViews sets the popup icon
 * to 60 by 60 with no oval and no rotation. initdata sets the app icon, lets the parent fill the
 * common fields, and then restyles the title and message when a title is present.
 */
package com.xiaomi.misubscreenui.light.widget;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.model.LightMessage;

public class WeChatView extends CommonAppNotificationView {
    public WeChatView(Context context) {
        super(context);
    }

    @Override
    public void initViews() {
        this.mPopupAnimView.setShowOval(false);
        this.mPopupAnimView.setIconRotationTo(0.0f);
        this.mPopupAnimView.setIconRotationInit(0.0f);
        this.mPopupAnimView.setIconHeight(60);
        this.mPopupAnimView.setIconWidth(60);
    }

    @Override
    public void initdata(LightMessage lightMessage) {
        // The icon is set before the parent's initdata runs.
        this.mPopupAnimView.setPopIcon(lightMessage.appIcon);
        super.initdata(lightMessage);
        // With an empty title, nothing below runs and the title and message stay as the parent
        // left them. Otherwise the title gets a top margin of 70 and both texts get their own
        // colors.
        if (!TextUtils.isEmpty(lightMessage.titleMsg)) {
            setMargins(this.mTitleMsg, 0, 70, 0, 0);
            this.mTitleMsg.setText(lightMessage.titleMsg);
            this.mTitleMsg.setTextColor(this.mContext.getResources().getColor(R.color.miuix_sbl_locked_gray));
            this.mMsgText.setText(lightMessage.msgText);
            this.mMsgText.setTextColor(this.mContext.getResources().getColor(R.color.light_msg_text_color));
        }
    }
}
