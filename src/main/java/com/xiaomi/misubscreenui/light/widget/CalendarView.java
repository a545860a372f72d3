/*
 * Calendar card on top of CommonAppNotificationView: initViews sets the popup animation view to a
 * 60 by 60 icon with no oval and no rotation, and initdata sets the app icon, runs the base setup,
 * then, when the message has a title, shows that title and the message text in their own colors.
 */
package com.xiaomi.misubscreenui.light.widget;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.model.LightMessage;

public class CalendarView extends CommonAppNotificationView {
    public CalendarView(Context context) {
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
    public void initdata(LightMessage message) {
        mPopupAnimView.setPopIcon(message.appIcon);
        super.initdata(message);
        // Without a title, the text set by the base class is left as it was.
        if (!TextUtils.isEmpty(message.titleMsg)) {
            setMargins(mTitleMsg, 0, 70, 0, 0);
            mTitleMsg.setText(message.titleMsg);
            mTitleMsg.setTextColor(mContext.getResources().getColor(R.color.light_msg_text_color));

            // Text before the first ", " goes on its own line: "Today, 10:00" becomes "Today" with
            // "10:00" on the next line.
            if (message.msgText != null && message.msgText.contains(", ")) {
                String[] strArray = message.msgText.split(", ");
                StringBuffer stringBuffer = new StringBuffer();
                for (int i = 0; i < strArray.length; i++) {
                    if (i == 0) {
                        stringBuffer.append(strArray[i] + "\n");
                    } else {
                        stringBuffer.append(strArray[i]);
                    }
                }
                mMsgText.setText(stringBuffer.toString());
            } else {
                mMsgText.setText(message.msgText);
            }
            // A 0.75 multiplier draws the lines closer together.
            mMsgText.setLineSpacing(0, 0.75f);
            mMsgText.setTextColor(mContext.getResources().getColor(R.color.miuix_sbl_locked_gray));
        }
    }
}
