// Stand-in for the casting SDK's description of one network speaker.
package com.xiaomi.miplay.audioclient;

public class MiPlayDeviceControlCenter {
    private final String mId;
    private final String mName;
    private final int mIsGroup;
    private final String mRoomName;
    private final String mAccountId;
    private final String mBluetoothMac;
    private final String mGroupId;

    public MiPlayDeviceControlCenter(String id, String name, int isGroup, String roomName,
            String accountId, String bluetoothMac, String groupId) {
        mId = id;
        mName = name;
        mIsGroup = isGroup;
        mRoomName = roomName;
        mAccountId = accountId;
        mBluetoothMac = bluetoothMac;
        mGroupId = groupId;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /** 1 for a group of speakers. */
    public int getIsGroup() {
        return mIsGroup;
    }

    public String getRoomName() {
        return mRoomName;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public String getBluetoothMac() {
        return mBluetoothMac;
    }

    public String getGroupId() {
        return mGroupId;
    }
}
