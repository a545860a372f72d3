/*
 * Sub-screen settings page that binds its checkboxes and list to preferences from XML and stores
 * changes through SettingsManager, MiuiSettings and PowerUtils. onResume reloads every box from
 * stored state. Turning super-save mode on never checks the box directly. It opens either a
 * confirm dialog, when SOS is enabled with contacts, or a dialog that leads to the system SOS
 * page. Coming back from that page opens the confirm dialog if SOS is now set up. Toggling the
 * mirror starts SubScreenMainActivity on a chosen display and changes the display time setting.
 */
package com.xiaomi.misubscreenui;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.MiuiSettings;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.xiaomi.misubscreenui.light.aod.AodSettingsActivity;
import com.xiaomi.misubscreenui.light.aod.event.SuperSaveModeEvent;
import com.xiaomi.misubscreenui.manager.SettingsManager;
import com.xiaomi.misubscreenui.utils.ActivityCollector;
import com.xiaomi.misubscreenui.utils.PowerUtils;
import com.xiaomi.misubscreenui.utils.SharedPreferenceUtils;
import com.xiaomi.misubscreenui.widget.AodPreferenceScreen;
import com.xiaomi.misubscreenui.widget.SubscreenListPreference;

import miuix.appcompat.app.AlertDialog;
import miuix.preference.PreferenceFragment;

import org.greenrobot.eventbus.EventBus;

/** 副屏设置界面。 */
public class SubscreenSettings extends PreferenceFragment
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    private static final String TAG = "SubscreenSettings";

    /**
     * These keys must match the keys in subscreen_settings.xml. The two notification and gesture
     * keys are also the MiuiSettings names that are read and written.
     */
    private static final String KEY_SUBSCREEN_STYLE = "subscreen_settings_style";
    private static final String KEY_SUBSCREEN_SWITCH = "subscreen_switch";
    private static final String KEY_SUBSCREEN_WAKEUP = "subscreen_wakeup";
    private static final String KEY_SUBSCREEN_OTHER = "subscreen_other";
    private static final String KEY_SUBSCREEN_MODE = "subscreen_mode";
    private static final String SUBSCREEN_SWITCH_SHOW_NOTIFICATION_CONTENT = "subscreen_switch_show_notification_content";
    private static final String SUBSCREEN_GESTURE_WAKEUP_MODE = "subscreen_gesture_wakeup";
    private static final String SUB_SCREEN_MIRROR = "sub_screen_mirror";
    private CheckBoxPreference mSwitchPref;
    private CheckBoxPreference mSuperPowerSaveModePref;
    private CheckBoxPreference mWakupPref;
    private CheckBoxPreference mSwitchShowNotificationContent;
    private CheckBoxPreference mSwitchMirror;
    private AodPreferenceScreen mStylePref;

    private SubscreenListPreference mScreenTimeout;
    private PreferenceCategory mSubscreenOther;
    /**
     * Passed to startActivityForResult by mGotoListener and matched in onActivityResult.
     */
    private static final int REQUESTCODE_SOS = 0x29A;

    private AlertDialog mAlertDialog;
    private AlertDialog mSosAlertDialog;

    private Context mContext;


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.subscreen_settings, rootKey);
        // Every listener and lifecycle method below uses this activity context.
        mContext = getActivity();
        mSwitchPref = findPreference(KEY_SUBSCREEN_SWITCH);
        mSwitchShowNotificationContent = findPreference(SUBSCREEN_SWITCH_SHOW_NOTIFICATION_CONTENT);
        mWakupPref = findPreference(KEY_SUBSCREEN_WAKEUP);
        mSwitchMirror = findPreference(SUB_SCREEN_MIRROR);
        mStylePref = findPreference(KEY_SUBSCREEN_STYLE);
        mSuperPowerSaveModePref = findPreference("subscreen_super_power_save_mode");
        mScreenTimeout = findPreference(KEY_SUBSCREEN_MODE);
        mSubscreenOther = findPreference(KEY_SUBSCREEN_OTHER);
        mScreenTimeout.setEntries(getResources().getTextArray(R.array.subscreen_mode_entries));
        // The same 14 fills both the summary and the confirm dialog message.
        int standbyDays = 14;
        mSuperPowerSaveModePref.setSummary(String.format(getResources().getString(R.string.subscreen_other_wilderness_summary),standbyDays));
        mStylePref.setOnPreferenceClickListener(this);
        mSwitchPref.setOnPreferenceChangeListener(this);
        mSwitchShowNotificationContent.setOnPreferenceChangeListener(this);
        mWakupPref.setOnPreferenceChangeListener(this);
        mSuperPowerSaveModePref.setOnPreferenceChangeListener(this);
        mSwitchMirror.setOnPreferenceChangeListener(this);
        // Both dialogs are built once and can't be cancelled by touch or back, so only their
        // buttons close them. They share mCancelListener.
        mAlertDialog = new AlertDialog.Builder(getContext())
            .setTitle(mContext.getResources().getString(R.string.subscreen_other_dialog_title))
            .setMessage(String.format(mContext.getResources().getString(R.string.subscreen_other_dialog_message),
                    standbyDays))
            .setPositiveButton(mContext.getResources().getString(R.string.subscreen_other_dialog_confirm),
		    mConfirmListener)
            .setNegativeButton(mContext.getResources().getString(R.string.subscreen_other_dialog_cancel),
		    mCancelListener)
            .setCancelable(false)
            .create();

	mSosAlertDialog = new AlertDialog.Builder(mContext)
            .setTitle(mContext.getResources().getString(R.string.subscreen_other_dialog_title))
            .setMessage(mContext.getResources().getString(R.string.subscreen_other_next_dialog_message))
            .setPositiveButton(mContext.getResources().getString(R.string.subscreen_other_dialog_goto),
		    mGotoListener)
            .setNegativeButton(mContext.getResources().getString(R.string.subscreen_other_dialog_cancel),
		    mCancelListener)
            .setCancelable(false)
            .create();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The cast assumes a Boolean value. Only the checkboxes register this listener; the
        // timeout list does not.
        boolean deservedStatus = (boolean) newValue;
        if (preference == mSwitchPref) {
            //更新副屏开关状态
            SettingsManager.getInstance(mContext.getApplicationContext()).setSubScreenSwitchStateByUser(deservedStatus);
            // Turning the switch off also turns gesture wakeup off, both the box and the user's
            // setting, which a start keeps. It clears the super-save box too. Turning it on
            // enables notification content.
            if (!deservedStatus) {
                mWakupPref.setChecked(false);
                SettingsManager.getInstance(mContext.getApplicationContext()).setDoubleClickStateByUser(deservedStatus);
                mSuperPowerSaveModePref.setChecked(false);
            }else{
				mSwitchShowNotificationContent.setChecked(deservedStatus);
				MiuiSettings.System.putBoolean(mContext.getContentResolver(),
					SUBSCREEN_SWITCH_SHOW_NOTIFICATION_CONTENT,deservedStatus);   
            }
        } else if (preference == mSwitchShowNotificationContent) {
            //是否显示通知内容
            MiuiSettings.System.putBoolean(mContext.getContentResolver(),
                    SUBSCREEN_SWITCH_SHOW_NOTIFICATION_CONTENT, deservedStatus);
        } else if (preference == mWakupPref) {
            //双击点亮屏幕功能
            SettingsManager.getInstance(mContext.getApplicationContext()).setDoubleClickStateByUser(deservedStatus);
            // Enabling wakeup also turns the switch on. Disabling it leaves the switch as it is.
            if (deservedStatus) {
                //双击点亮副屏 默认打开副屏
                mSwitchPref.setChecked(deservedStatus);
                SettingsManager.getInstance(mContext.getApplicationContext()).setSubScreenSwitchStateByUser(deservedStatus);
            }
        } else if (preference == mSuperPowerSaveModePref) {
            //超级省电开关
            if (deservedStatus){
            // Both conditions must hold, SOS enabled and a non-empty contact string, or the dialog
            // leading to SOS settings is shown instead.
            if (PowerUtils.isSosEnable(mContext) && !TextUtils.isEmpty(PowerUtils.getSosEmergencyContacts(mContext))) {
                    mAlertDialog.show();
                } else {
		            mSosAlertDialog.show();
                }
            }else {
                // The off path writes the close key and posts an event. SubScreenMainActivity
                // handles that event on the main thread and swaps its fragment.
                PowerUtils.setKeySubscreenSuperPowerSaveMode(mContext,PowerUtils.KEY_SUBSCREEN_SUPER_POWER_SAVE_MODE_CLOSE);
                EventBus.getDefault().post(new SuperSaveModeEvent(false));
            }
            mSuperPowerSaveModePref.setChecked(false);
            // The dialog's confirm checks the box; returning true here would check it at once.
            return false;
        } else if (preference == mSwitchMirror) {
            //镜像开关
            SettingsManager.getInstance(mContext.getApplicationContext()).setSubScreenMirror(deservedStatus);
            // The activity is started first, and the display time setting changes afterwards. When
            // enabling, the collected activities are then removed.
            Intent intent = new Intent(mContext, SubScreenMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityOptions options = ActivityOptions.makeBasic();
            if (deservedStatus){
                // Mirroring on uses display 0. Mirroring off picks its display id by SDK level.
                options.setLaunchDisplayId(0);
                mContext.startActivity(intent,options.toBundle());
	            setMirror(deservedStatus);
                ActivityCollector.getInstance().removeAll();
            }else {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                    options.setLaunchDisplayId(4096);
                } else {
                    options.setLaunchDisplayId(2);
                }
                mContext.startActivity(intent,options.toBundle());
		        setMirror(deservedStatus);
            }
        }
        return true;
    }

    private void startSuperSaveModeProgress(Context context) {
        Intent intent = new Intent(context, SuperPowerProgressActivity.class);
        startActivity(intent);
    }

    /**
     * Confirm starts the progress activity, checks the box, and turns the switch on if it was off.
     */
    DialogInterface.OnClickListener mConfirmListener = (dialog, which) -> {
        startSuperSaveModeProgress(mContext);
        mSuperPowerSaveModePref.setChecked(true);
        if (!mSwitchPref.isChecked()) {
            SettingsManager.getInstance(mContext.getApplicationContext()).setSubScreenSwitchStateByUser(true);
            mSwitchPref.setChecked(true);
        }
    };
    /**
     * Closes the dialog, keeps the mode off, and opens the system SOS settings fragment for a
     * result.
     */
    DialogInterface.OnClickListener mGotoListener = (dialog, which) -> {
        mSosAlertDialog.dismiss();
        mSuperPowerSaveModePref.setChecked(false);
        PowerUtils.setKeySubscreenSuperPowerSaveMode(mContext,PowerUtils.KEY_SUBSCREEN_SUPER_POWER_SAVE_MODE_CLOSE);
        Intent intent = new Intent();
        intent.setAction("android.intent.action.MAIN");
        intent.setClassName("com.android.settings", "com.android.settings.SubSettings");
        intent.putExtra(":settings:show_fragment", "com.android.settings.emergency.ui.SosSettings");
        startActivityForResult(intent, REQUESTCODE_SOS);
    };
    /**
     * Whichever dialog called this is closed, and the mode stays off.
     */
    DialogInterface.OnClickListener mCancelListener = (dialog, which) -> {
        mSuperPowerSaveModePref.setChecked(false);
        PowerUtils.setKeySubscreenSuperPowerSaveMode(mContext,PowerUtils.KEY_SUBSCREEN_SUPER_POWER_SAVE_MODE_CLOSE);
        if (mAlertDialog.isShowing()){
            mAlertDialog.dismiss();
        }
        if (mSosAlertDialog.isShowing()){
            mSosAlertDialog.dismiss();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only SOS returns are handled. If SOS is still not set up, nothing happens and the box
        // stays unchecked.
        if (requestCode == REQUESTCODE_SOS){
            if (PowerUtils.isSosEnable(mContext) && !TextUtils.isEmpty(PowerUtils.getSosEmergencyContacts(mContext))) {
                mAlertDialog.show();
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Any failure to open the style page shows a toast. Returning false leaves the click to
        // default handling.
        if (preference == mStylePref) {
            try {
                Intent intent = new Intent(mContext, AodSettingsActivity.class);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(mContext, getResources().getString(R.string.subscreen_settings_fail), Toast.LENGTH_SHORT)
                        .show();
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        //update副屏开关状态
        mSwitchPref.setChecked(SettingsManager.getInstance(mContext.getApplicationContext()).isSubScreenSwitchOn());
        mSwitchShowNotificationContent.setChecked(MiuiSettings.System.getBoolean(mContext.getContentResolver(),
                SUBSCREEN_SWITCH_SHOW_NOTIFICATION_CONTENT, false));
        mWakupPref.setChecked(MiuiSettings.System.getBoolean(mContext.getContentResolver(),
                SUBSCREEN_GESTURE_WAKEUP_MODE, false));
        mSwitchMirror.setChecked(MiuiSettings.System.getBoolean(mContext.getContentResolver(),
                SUB_SCREEN_MIRROR, false));
        // The "other" group is shown only when the property equals 1 and the process runs as the
        // system user. The default 0 hides it.
        mSubscreenOther.setVisible(
            SystemProperties.getInt("persist.sys.subscreen_function", 0) == 1
                    && android.os.Process.myUserHandle().isSystem());
        mSuperPowerSaveModePref.setChecked(PowerUtils.isSuperSaveModeOn(mContext));
	    // While mirroring, the system display time was set to MAX_VALUE, so the list is refreshed
	    // from the stored value only when mirroring is off.
	    if (!SettingsManager.getInstance(mContext.getApplicationContext()).isSubScreenMirror()){
		    int subscreen_display_time = SharedPreferenceUtils.getIntParams(mContext, "subscreen_display_time", SubscreenListPreference.TIMEOUT_VALUE);
		    mScreenTimeout.setValue(String.valueOf(subscreen_display_time));
        }
        // initData here is paired with cancel in onPause and onDestroy.
        mStylePref.initData();
    }

    @Override
    public void onPause() {
        super.onPause();
        mStylePref.cancel();
    }

    @Override
    public void onDestroy() {
        mStylePref.cancel();
        super.onDestroy();
    }

    private void setMirror(boolean deservedStutas){
        if (deservedStutas){
            // Mirroring keeps the sub-screen on by storing Integer.MAX_VALUE as the display time.
            Settings.System.putInt(mContext.getContentResolver(),
                    "subscreen_display_time",
                    Integer.MAX_VALUE);
        }else{
	    // On disable, the stored value (default TIMEOUT_VALUE) is shown in the list if the list
	    // exists. The system setting is not rewritten here.
	    int subscreen_display_time = SharedPreferenceUtils.getIntParams(mContext, "subscreen_display_time", SubscreenListPreference.TIMEOUT_VALUE);
            if (mScreenTimeout != null) {
                mScreenTimeout.setValue(String.valueOf(subscreen_display_time));
            }
        }
    }
}
