/*
 * Message card that centers an unrotated 80-by-80 app icon and titles itself with a plural string
 * chosen by a count.
 */
package com.xiaomi.misubscreenui.light.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.model.LightMessage;

public class MessageView extends CommonAppNotificationView {

    public MessageView(Context context) {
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
        // Copies the current params into linear-layout params so a gravity can be set, then
        // centers the icon view in its parent.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mPopupAnimView.getLayoutParams());
        layoutParams.gravity = Gravity.CENTER;
        mPopupAnimView.setLayoutParams(layoutParams);
    }

    @Override
    public void initdata(LightMessage message){
        mPopupAnimView.setPopIcon(message.appIcon);
        super.initdata(message);
        setMargins(mTitleMsg, 0, 110, 0, 0);
        // priority is both the quantity that picks the plural form and the format argument, so 3
        // yields the plural form filled with 3; because this runs after super.initdata, it
        // replaces any title set there.
        mTitleMsg.setText(mContext.getResources().getQuantityString(R.plurals.notification_mms,
                message.priority, message.priority));
        mTitleMsg.setGravity(Gravity.CENTER_HORIZONTAL);

    }
}
