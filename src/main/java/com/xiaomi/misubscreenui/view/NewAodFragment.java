/*
 * Shows always-on-display pages in a vertical ViewPager2 backed by AodViewpagerAdapter, which owns
 * the minute tick. createView inflates once, registers for EventBus events, restyles the window
 * and builds the pager. It then posts a delayed message whose handler initialises MusicController
 * with the hosting activity. onResume refreshes page 0 and starts the adapter's tick, onPause
 * returns to page 0 and cancels it, and onDestroy also unbinds music, drops the pending message
 * and unregisters. Notification and style events refresh page 0.
 */
package com.xiaomi.misubscreenui.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.SubScreenMainActivity;
import com.xiaomi.misubscreenui.SubScreenUiApplication;
import com.xiaomi.misubscreenui.light.aod.AODSettings;
import com.xiaomi.misubscreenui.light.aod.event.ApplyStyleEvent;
import com.xiaomi.misubscreenui.light.aod.event.NotificationEvent;
import com.xiaomi.misubscreenui.light.aod.view.AodViewpagerAdapter;
import com.xiaomi.misubscreenui.light.widget.music.MusicController;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewAodFragment extends BaseFragment {

    private ViewPager2 mViewPager;
    private AodViewpagerAdapter viewpagerAdapter;

    /**
     * Kept so onDestroy can remove the set-up message if it is still queued.
     */
    private MyHandler myHandler;

    @Override
    public View createView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null) {
            // This registration pairs with the unregister in onDestroy, which clears mRootView.
            EventBus.getDefault().register(this);
            mRootView = inflater.inflate(R.layout.fragement_sps, container, false);
            mViewPager = mRootView.findViewById(R.id.view_pager);
            initWindowStyle();
            initView();
        }
        return mRootView;
    }

    private void initView() {
        viewpagerAdapter = new AodViewpagerAdapter(getContext());
        mViewPager.setAdapter(viewpagerAdapter);
        mViewPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        // Initialise the music controller shortly after the view is set up
        myHandler = new MyHandler(getActivity());
        // handleMessage ignores the message contents, so any message runs the set-up 500 ms after
        // the view is built.
        myHandler.sendMessageDelayed(new Message(), 500);
    }


    @Override
    public void onResume() {
        super.onResume();
        // viewpagerAdapter exists by now because the fragment lifecycle runs createView before
        // onResume.
        viewpagerAdapter.notifyItemChanged(0);
        viewpagerAdapter.scheduleTimeTick();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resets to the first page while paused, so the pager reopens there.
        if (mViewPager.getCurrentItem() != 0) {
            mViewPager.setCurrentItem(0);
        }
        viewpagerAdapter.cancel();
    }

    @Override
    public void onDestroy() {
        viewpagerAdapter.cancel();
        MusicController.getInstance().unBind();
        // Removing every queued message keeps a still-pending MusicController init from running
        // after the unBind just above.
        myHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationEvent(NotificationEvent event) {
        viewpagerAdapter.setShowMsg(event.mIsShowNotification);
        viewpagerAdapter.notifyItemChanged(0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onApplyStyleEvent(ApplyStyleEvent event) {
        // Refreshes and shows the toast only when the applied style's name equals the stored clock
        // style's name; an event for any other style changes nothing.
        if (event.mStyleInfo.getName().equals(AODSettings.getClockStyleInfo(mContext).getName())) {
            viewpagerAdapter.notifyItemChanged(0);
            Toast.makeText(mContext.getApplicationContext(), SubScreenUiApplication.sInstance.getResources().getString(R.string.apply_succeed), Toast.LENGTH_SHORT).show();
        }

    }

    private void initWindowStyle() {
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        WindowManager.LayoutParams params = window.getAttributes();
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(params);
        window.setStatusBarColor(0x00000000);
        window.setNavigationBarColor(0xff000000);
    }

    /**
     * Static, holding only a weak reference to the activity, so a queued message does not keep the
     * activity reachable.
     */
    private static class MyHandler extends Handler {
        WeakReference<Activity> reference;

        public MyHandler(Activity activity) {
            reference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (reference != null) {

                SubScreenMainActivity activity = (SubScreenMainActivity) reference.get();
                MusicController.getInstance().init(activity);
            }
        }
    }
}
