/*
 * Orders device records for display: the local speaker first, then Bluetooth headsets, then every
 * other device. Headsets sort selected-first and then by name. Other devices sort selected-first,
 * then by ascending type, then with records on the account given at construction ahead of the
 * rest, then by name.
 */
package com.miui.miplay.audio.service.device;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.miui.miplay.audio.data.DeviceInfo;

import java.util.Comparator;

public class DeviceComparator implements Comparator<DeviceRecord>{
  /**
   * Account id compared against each device's account id in the last tie-break; it is fixed for
   * the comparator's lifetime.
   */
  private final String mAccount;
  public DeviceComparator(String account) {
    mAccount = account;
  }

  /**
   * 排序:
   * 本机扬声器
   * 已经选中的蓝牙
   * 未选中的蓝牙
   * 已经选中的设备
   * 未选中的设备, 按类型排序
   * 同类型下同账号优先, 其余按名称排序
   */
  @Override
  public int compare(DeviceRecord r1, DeviceRecord r2) {
    DeviceInfo device1 = r1.getDeviceInfo();
    DeviceInfo device2 = r2.getDeviceInfo();
    // Selection status comes from the live device object, while type, name and account come from
    // the record's DeviceInfo.
    int selected1 = r1.getDevice().getDeviceSelectStatus();
    int selected2 = r2.getDevice().getDeviceSelectStatus();

    // Local speakers outrank everything; two local speakers compare equal, so their relative order
    // is left to the sort's stability.
    if (device1.isLocalSpeaker() && !device2.isLocalSpeaker()) {
       return -1;
    } else if (!device1.isLocalSpeaker() && device2.isLocalSpeaker()) {
      return 1;
    } else if (device1.isLocalSpeaker() && device2.isLocalSpeaker()) {
      return 0;
    }
    if (device1.isBluetoothHeadset() && !device2.isBluetoothHeadset()) {
      return -1;
    } else if (!device1.isBluetoothHeadset() && device2.isBluetoothHeadset()) {
      return 1;
    } else if (device1.isBluetoothHeadset()){
      if (!isSelected(selected1) && isSelected(selected2)) {
        return 1;
      }
      if (isSelected(selected1) && !isSelected(selected2)) {
        return -1;
      }
      return device1.getName().compareTo(device2.getName());
    }
    // Only devices that are neither local speakers nor headsets reach this point.
    if (!isSelected(selected1) && isSelected(selected2)) {
      return 1;
    }
    if (isSelected(selected1) && !isSelected(selected2)) {
      return -1;
    }
    // Difference of types orders lower types first, e.g. types 2 and 5 give -3, so type 2 sorts
    // before type 5.
    if (device1.getType() != device2.getType()) {
      return device1.getType() - device2.getType();
    }
    if (isSameAccount(device1.getMiAccountId()) && !isSameAccount(device2.getMiAccountId())) {
      return -1;
    } else if (!isSameAccount(device1.getMiAccountId()) && isSameAccount(device2.getMiAccountId())) {
      return 1;
    } else {
      return device1.getName().compareTo(device2.getName());
    }
  }

  /**
   * TextUtils.equals treats two nulls as equal, so a null configured account matches devices with
   * a null account id.
   */
  private boolean isSameAccount(@NonNull String accountId) {
    return TextUtils.equals(mAccount, accountId);
  }

  /**
   * Statuses 1 and 3 both count as selected; any other value counts as unselected.
   */
  private boolean isSelected(int selected) {
    return selected == 1 || selected == 3;
  }
}
