/*
 * Card with an unrotated 60-by-60 app icon, a title and a body text, where the text handling is
 * skipped when the message has no body text.
 */
package com.xiaomi.misubscreenui.light.widget;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.model.LightMessage;

public class NormalNotificationSourceView extends CommonAppNotificationView {


    public NormalNotificationSourceView(Context context) {
        super(context);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void initViews(){
        // 是否显示圆形背景
        mPopupAnimView.setShowOval(false);
        mPopupAnimView.setIconRotationTo(0f);
        mPopupAnimView.setIconRotationInit(0f);
        mPopupAnimView.setIconHeight(60);
        mPopupAnimView.setIconWidth(60);
    }

    @Override
    public void initdata(LightMessage message) {
        mPopupAnimView.setPopIcon(message.appIcon);
        super.initdata(message);
        // TextUtils.isEmpty also treats null as empty, so a missing body leaves the title and body
        // as super.initdata set them.
        if(!TextUtils.isEmpty(message.msgText)){
            setMargins(mTitleMsg,0,70,0,0);
            mTitleMsg.setText(message.titleMsg);
            mTitleMsg.setTextColor(mContext.getResources().getColor(R.color.light_msg_text_color));
            // Only the first comma becomes a line break and later commas are dropped, so a,b,c
            // shows as a, then bc on the next line; split also discards trailing empty pieces, so
            // a, shows as a followed by a line break.
            if(message.msgText.contains(",")){
                String[] ss = message.msgText.split(",");
                StringBuffer text = new StringBuffer();
                for(int i = 0;i<ss.length;i++){
                    if(i==0){
                        text.append(ss[i] + "\n");
                    } else {
                        text.append(ss[i]);
                    }
                }
                mMsgText.setText(text.toString());
            }else{
                mMsgText.setText(message.msgText);
            }
            mMsgText.setTextColor(mContext.getResources().getColor(R.color.miuix_sbl_locked_gray));
        }
    }
}
