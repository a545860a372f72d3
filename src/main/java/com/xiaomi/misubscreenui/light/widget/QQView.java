/*
 * Sets this notification's pop animation to a plain rise with no oval, no rotation and a fixed
 * 60x60 icon, then styles title and message text.
 */
package com.xiaomi.misubscreenui.light.widget;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.model.LightMessage;

public class QQView extends CommonAppNotificationView {
    public QQView(Context context) {
        super(context);
    }

    @Override
    public void initViews() {
        mPopupAnimView.setShowOval(false);
        mPopupAnimView.setIconRotationTo(0);
        mPopupAnimView.setIconRotationInit(0);
        mPopupAnimView.setIconHeight(60);
        mPopupAnimView.setIconWidth(60);
    }


    @Override
    public void initdata(LightMessage msg){
        // The icon goes to the animation view before the base class fills in the rest.
        mPopupAnimView.setPopIcon(msg.appIcon);
        super.initdata(msg);
        // Only with a non-empty title are the title and message texts set and recoloured here,
        // with adjusted title margins.
        if(!TextUtils.isEmpty(msg.titleMsg)){
            setMargins(mTitleMsg,0,70,0,0);
            mTitleMsg.setText(msg.titleMsg);
            mTitleMsg.setTextColor(mContext.getResources().getColor(R.color.miuix_sbl_locked_gray));
            mMsgText.setText(msg.msgText);
            mMsgText.setTextColor(mContext.getResources().getColor(R.color.light_msg_text_color));
        }
    }

}
