/*
 * Carries one message for the secondary screen's light display and passes it between processes as
 * a Parcelable. Both plain constructors call setMsgType, which derives msgLevel and isMustToShow
 * from the type code and resets msgOps to "show". getMsgTypeName maps the same codes to the labels
 * that toString prints. writeToParcel and the Parcel constructor must keep the same field order.
 * msgText, notification and the two bitmaps are not written, so they are null after unparceling.
 */
package com.xiaomi.misubscreenui.model;

import android.app.Notification;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class LightMessage implements Parcelable {

    public static final int LIGHT_MSG_TYPE_PHONE = 1;
    public static final int LIGHT_MSG_TYPE_CALL_PHONE = 2;
    public static final int LIGHT_MSG_TYPE_VOICE = 15;
    public static final int LIGHT_MSG_TYPE_MUSIC = 17;
    public static final int LIGHT_MSG_TYPE_NORMAL_NOTIFICATION = 101;
    public static final int LIGHT_MSG_TYPE_QQ = 102;
    public static final int LIGHT_MSG_TYPE_WECHAT = 103;
    public static final int LIGHT_MSG_TYPE_MESSAGE = 104;

    /**
     * Set by setMsgType from the type: 100 for the two call types, down to 0 for unlisted types.
     */
    public int msgLevel;
    public int lightMsgType;
    public String msgOps;
    public String msgText;
    public String titleMsg;
    /**
     * Boxed and written through toString, so it must be non-null when parceled; both plain
     * constructors set it through setMsgType.
     */
    public Boolean isMustToShow;
    public Boolean isAllDay;
    public long beginTime;
    public long endTime;
    public int priority;
    public String packageName;
    public int floatstate;
    public String artist;
    public int extraState;
    public int callState;
    public Notification notification;
    public Bitmap appIcon;
    public Bitmap emojiIcon;

    /**
     * Type 0 hits the default branch of setMsgType, giving level 0 and not must-show.
     */
    public LightMessage() {
        this.priority = 1;
        this.packageName = "";
        this.isAllDay = false;
        this.floatstate = 4;
        setMsgType(0);
    }

    public LightMessage(int msgType) {
        this.priority = 1;
        this.packageName = "";
        this.isAllDay = false;
        this.floatstate = 4;
        setMsgType(msgType);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them and does not call setMsgType, so
     * level and flags come from the parcel. The booleans come back through parseBoolean, so "true"
     * gives true and anything else gives false.
     */
    public LightMessage(Parcel in) {
        msgLevel = in.readInt();
        lightMsgType = in.readInt();
        floatstate = in.readInt();
        msgOps = in.readString();
        isMustToShow = Boolean.parseBoolean(in.readString());
        titleMsg = in.readString();
        beginTime = in.readLong();
        endTime = in.readLong();
        priority = in.readInt();
        packageName = in.readString();
        isAllDay = Boolean.parseBoolean(in.readString());
        artist = in.readString();
        callState = in.readInt();
        extraState = in.readInt();
    }

    public String getMsgText() {
        return msgText;
    }

    public void setMsgText(String msgText) {
        this.msgText = msgText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(msgLevel);
        dest.writeInt(lightMsgType);
        dest.writeInt(floatstate);
        dest.writeString(msgOps);
        // Booleans travel as the strings "true" or "false" and are parsed back in the Parcel
        // constructor.
        dest.writeString((isMustToShow.toString()));
        dest.writeString(titleMsg);
        dest.writeLong(beginTime);
        dest.writeLong(endTime);
        dest.writeInt(priority);
        dest.writeString(packageName);
        dest.writeString((isAllDay.toString()));
        dest.writeString(artist);
        dest.writeInt(callState);
        dest.writeInt(extraState);
    }

    /**
     * Creates instances from a Parcel.
     */
    public static final Creator<LightMessage> CREATOR = new Creator<LightMessage>() {
        @Override
        public LightMessage createFromParcel(Parcel in) {
            return new LightMessage(in);
        }

        @Override
        public LightMessage[] newArray(int size) {
            return new LightMessage[size];
        }
    };

    /**
     * Sets the message type and derives its level and must-show flag from it.
     *
     * @param msgType the message type
     */
    public void setMsgType(int msgType) {
        // msgOps and isMustToShow are reset on every call, so changing the type drops an earlier
        // must-show flag. For example, setMsgType(17) gives level 1 and must-show; a later
        // setMsgType(101) gives level 10 and not must-show.
        msgOps = "show";
        lightMsgType = msgType;
        isMustToShow = false;
        switch (lightMsgType) {
            case LIGHT_MSG_TYPE_PHONE:
                msgLevel = 100;
                break;
            case LIGHT_MSG_TYPE_VOICE:
                msgLevel = 3;
                isMustToShow = true;
                break;
            case LIGHT_MSG_TYPE_NORMAL_NOTIFICATION:
            case LIGHT_MSG_TYPE_QQ:
            case LIGHT_MSG_TYPE_WECHAT:
            case LIGHT_MSG_TYPE_MESSAGE:
            // Codes 105 to 110, except 107, share level 10 with the notification types; 107 alone
            // gets 20.
            case 105:
            case 106:
            case 108:
            case 109:
            case 110:
                msgLevel = 10;
                break;
            case 107:
                msgLevel = 20;
                break;
            case 11:
                msgLevel = 7;
                break;
            case 14:
                msgLevel = 4;
                break;
            case 13:
                msgLevel = 5;
                break;
            case 12:
                msgLevel = 6;
                break;
            case LIGHT_MSG_TYPE_MUSIC:
                msgLevel = 1;
                isMustToShow = true;
                break;
            case 16:
                msgLevel = 2;
                break;
            case LIGHT_MSG_TYPE_CALL_PHONE:
                msgLevel = 100;
                break;
            // Any unlisted code, including the 0 used by the default constructor, gets level 0.
            default:
                msgLevel = 0;
                break;
        }
    }

    public String getMsgTypeName() {
        String typeName;
        // Type 11 has a level in setMsgType but no case here, so it is named UNKNOWN_TYPE.
        switch (lightMsgType) {
            case LIGHT_MSG_TYPE_PHONE:
            case LIGHT_MSG_TYPE_CALL_PHONE:
                typeName = "inCall";
                break;
            case LIGHT_MSG_TYPE_NORMAL_NOTIFICATION:
                typeName = "normal notification";
                break;
            case LIGHT_MSG_TYPE_QQ:
                typeName = "notification qq";
                break;
            case LIGHT_MSG_TYPE_WECHAT:
                typeName = "notification wechat";
                break;
            case LIGHT_MSG_TYPE_MESSAGE:
                typeName = "notification message";
                break;
            case 105:
                typeName = "notification email";
                break;
            case 106:
                typeName = "notification lucky money";
                break;
            case 107:
                typeName = "notification alarm clock";
                break;
            case 108:
                typeName = "weather sunrise";
                break;
            case 109:
                typeName = "weather sunset";
                break;
            case 110:
                typeName = "notification calendar events";
                break;
            case 16:
                typeName = "charging ";
                break;
            case LIGHT_MSG_TYPE_MUSIC:
                typeName = "music";
                break;
            case 14:
                typeName = "input";
                break;
            case LIGHT_MSG_TYPE_VOICE:
                typeName = "voice";
                break;
            case 13:
                typeName = "send mail";
                break;
            case 12:
                typeName = "save alarm";
                break;
            default:
                typeName = "UNKNOWN_TYPE";
                break;
        }
        return typeName;
    }

    @Override
    public String toString() {
        // hashCode is not overridden, so the number printed is the object's identity hash, which
        // tells instances apart in logs.
        return this.getClass().getSimpleName() + "[" + this.hashCode() + ": " + this
                .getMsgTypeName() + " , " + this.msgOps + " , " + this.titleMsg + " , " +
                this.msgText + " , " + this.floatstate + "]";
    }


}
