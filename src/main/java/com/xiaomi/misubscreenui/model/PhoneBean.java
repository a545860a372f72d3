package com.xiaomi.misubscreenui.model;

import android.graphics.Bitmap;

/**
 * An SOS contact: number, shown name and avatar (null when the contact has none).
 */
public class PhoneBean {
    private final String phoneNum;
    private final String phoneName;
    private final Bitmap phoneIcon;

    public PhoneBean(String phoneNum, String phoneName, Bitmap phoneIcon) {
        this.phoneNum = phoneNum;
        this.phoneName = phoneName;
        this.phoneIcon = phoneIcon;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getPhoneName() {
        return phoneName;
    }

    public Bitmap getPhoneIcon() {
        return phoneIcon;
    }
}
