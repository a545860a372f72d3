/*
 * Shows the SOS emergency contacts, read from a secure setting, as vertical ViewPager2 pages with
 * a circle indicator. Tapping a contact places a call through TelecomManager, choosing a SIM
 * account when at least two exist. A CancelLayout touch-state callback locks paging and hides the
 * indicator outside the first state, and its finish posts SuperSaveModeEvent(false). While
 * resumed, a minute-aligned exact alarm refreshes page 0 and re-arms itself; mScheduled keeps at
 * most one alarm set by this class and cancel clears it.
 */
package com.xiaomi.misubscreenui.view;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.LightPhoneStateListener;
import com.xiaomi.misubscreenui.light.aod.event.SuperSaveModeEvent;
import com.xiaomi.misubscreenui.light.aod.view.CircleIndicator;
import com.xiaomi.misubscreenui.light.aod.view.ViewpagerAdapter;
import com.xiaomi.misubscreenui.light.aod.widget.CancelLayout;
import com.xiaomi.misubscreenui.model.PhoneBean;
import com.xiaomi.misubscreenui.utils.ContactPersonUtil;
import com.xiaomi.misubscreenui.utils.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import miui.telephony.TelephonyManager;

import org.greenrobot.eventbus.EventBus;

public class SPSFragment extends BaseFragment implements AlarmManager.OnAlarmListener {

    private ViewPager2 mViewPager;
    private CircleIndicator mIndicator;
    private List<PhoneAccountHandle> mPhoneAccountHandles;
    private TelecomManager tm;
    /**
     * Handed to the adapter at construction; initData clears and refills it, then notifies the
     * adapter.
     */
    private List<PhoneBean> mPhoneList = new ArrayList<>();
    private ViewpagerAdapter viewpagerAdapter;

    private AlarmManager mAlarmManager;
    /**
     * True while a minute alarm is pending; stops scheduleTimeTick from setting a second one.
     */
    private boolean mScheduled;

    @Override
    public View createView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragement_sps, container, false);
            // mContext is set by onAttach, which runs before createView; the call handler uses tm
            // later.
            tm = (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
            mViewPager = mRootView.findViewById(R.id.view_pager);
            mIndicator = mRootView.findViewById(R.id.circle_indicator);
            // initView must come first because initData ends with
            // viewpagerAdapter.notifyDataSetChanged().
            initView();
            initData();
        }
        return mRootView;
    }

    private void initView() {
        viewpagerAdapter = new ViewpagerAdapter(getContext(), mPhoneList);
        mViewPager.setAdapter(viewpagerAdapter);
        mViewPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        mIndicator.setViewPager(mViewPager);
        // Lets the indicator hear adapter data changes, such as the notifyDataSetChanged at the
        // end of initData.
        viewpagerAdapter.registerAdapterDataObserver(mIndicator.getAdapterDataObserver());
        mAlarmManager = getActivity().getSystemService(AlarmManager.class);
        viewpagerAdapter.setOnTouchState(new CancelLayout.OnTouchState() {
            @Override
            public void onChangeState(boolean isFirst) {
                // With isFirst false, swiping is disabled and the indicator is gone; true restores
                // both.
                mViewPager.setUserInputEnabled(isFirst);
                mIndicator.setVisibility(isFirst ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFinsh() {
                EventBus.getDefault().post(new SuperSaveModeEvent(false));
            }
        });
        viewpagerAdapter.setOnItemCall(new ViewpagerAdapter.OnItemCall() {
            @SuppressLint("MissingPermission")
            @Override
            public void OnItemCall(PhoneBean bean) {
                LightPhoneStateListener.isCall = false;
                // The Intent is only used to build the extras bundle; placeCall receives the tel:
                // URI and callIntent.getExtras(), not the Intent itself.
                Intent callIntent = new Intent("android.intent.action.CALL");
                Uri data = Uri.parse("tel:" + bean.getPhoneNum());
                callIntent.setData(data);
                // Fetched on each tap, so the account list reflects the time of the call rather
                // than view creation.
                mPhoneAccountHandles = tm.getCallCapablePhoneAccounts();
                // With two SIM accounts, place the call through the first slot whose SIM is ready (state 5)
                if (mPhoneAccountHandles.size() >= 2) {
                    if (TelephonyManager.getDefault().getSimStateForSlot(0) == 5) {
                        callIntent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, mPhoneAccountHandles.get(0));
                    } else if (TelephonyManager.getDefault().getSimStateForSlot(1) == 5) {
                        callIntent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, mPhoneAccountHandles.get(1));
                    }
                }
                // With fewer than two accounts, or neither slot in state 5, no account extra is
                // added and the call goes out with whatever extras the Intent holds.
                tm.placeCall(data, callIntent.getExtras());
            }
        });
    }

    /**
     * Loads the SOS emergency contacts into the phone list.
     */
    private void initData() {
        mPhoneList.clear();
        String contactNumbers = Settings.Secure.getString(getContext().getContentResolver(), "key_miui_sos_emergency_contacts");
        if (!TextUtils.isEmpty(contactNumbers)) {
            // Example: "123 456;789" loses its spaces to become "123456;789" and splits into
            // "123456" and "789", each becoming one page.
            String[] numbers = contactNumbers.replaceAll(" ", "").split(";");
            LogUtil.i(SPSFragment.class, numbers.toString());
            String callName;
            Bitmap pic = null;
            for (String number : numbers) {
                callName = ContactPersonUtil.getContactNameByNumber(mContext, number);
                pic = ContactPersonUtil.getContactAvatar(mContext, number, callName);
                // A number with no contact name is shown as the number itself.
                if (TextUtils.isEmpty(callName))
                    callName = number;
                mPhoneList.add(new PhoneBean(number, callName, pic));
            }
        }
        // Runs even when the setting is empty or null, leaving the adapter with an empty list.
        viewpagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        scheduleTimeTick();
    }

    @Override
    public void onPause() {
        super.onPause();
        cancel();
    }

    @Override
    public void onAlarm() {
        // Cleared first so the guard in scheduleTimeTick lets the next alarm be set.
        mScheduled = false;
        if (viewpagerAdapter != null) {
            viewpagerAdapter.notifyItemChanged(0);
        }
        scheduleTimeTick();
    }

    private void scheduleTimeTick() {
        if (mScheduled) {
            return;
        }

        // Example: at 08:59:10.000 the next minute is 09:00:00.000, so delta is 50,000 ms; the
        // result is always above zero and at most one minute.
        long delta = roundToNextMinute(System.currentTimeMillis()) - System.currentTimeMillis();
        // Wall-clock delta added to elapsed realtime wakes the device after that duration; the
        // Handler made here delivers onAlarm on this thread's looper.
        mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delta,
                "SPSFragment", this, new Handler());
        mScheduled = true;
    }

    private void cancel() {
        if (mScheduled) {
            mAlarmManager.cancel(this);
            mScheduled = false;
        }
    }

    /**
     * Zeroes seconds and milliseconds and adds one minute, with Calendar carrying into the next
     * hour or day.
     */
    private long roundToNextMinute(long timePoint) {
        Calendar c = GregorianCalendar.getInstance();
        c.setTimeInMillis(timePoint);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.add(Calendar.MINUTE, 1);
        return c.getTimeInMillis();
    }
}
