/*
 * Hosts the sub-screen UI as an activity that shows one of two fragments. onCreate registers the
 * activity in ActivityCollector, passes the display metrics to both light window managers,
 * subscribes to the event bus and picks a fragment from the current super-save mode. Super-save
 * events and every resume go through replaceFragment and write the mode key through PowerUtils.
 * Each resume also sends a lifecycle message to LightMessageManager. Every touch reaches a
 * sleep-screen listener before normal dispatch, and the event-bus and collector registrations made
 * in onCreate are undone in onDestroy.
 */
package com.xiaomi.misubscreenui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.xiaomi.misubscreenui.light.LightMessageManager;
import com.xiaomi.misubscreenui.light.LightPhoneStateWindowManager;
import com.xiaomi.misubscreenui.light.LightWindowManager;
import com.xiaomi.misubscreenui.light.aod.event.SuperSaveModeEvent;
import com.xiaomi.misubscreenui.utils.ActivityCollector;
import com.xiaomi.misubscreenui.utils.LogUtil;
import com.xiaomi.misubscreenui.utils.OnMultiTouchListener;
import com.xiaomi.misubscreenui.utils.PowerUtils;
import com.xiaomi.misubscreenui.utils.SharedPreferenceUtils;
import com.xiaomi.misubscreenui.utils.SleepScreenTouchListener;
import com.xiaomi.misubscreenui.view.BaseFragment;
import com.xiaomi.misubscreenui.view.ISubScreenView;
import com.xiaomi.misubscreenui.view.NewAodFragment;
import com.xiaomi.misubscreenui.view.SPSFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SubScreenMainActivity extends FragmentActivity implements ISubScreenView {

  private static final String TAG = "SubScreenMainActivity";
  /**
   * Index 0 holds NewAodFragment and index 1 holds SPSFragment. switchFragment picks by these
   * indices, so the order of the adds in onCreate matters.
   */
  private List<BaseFragment> fragments = new ArrayList<>();
  private Context mContext;
  private OnMultiTouchListener mSleepScreenTouchListener;
  /**
   * The same reference object is pushed in onCreate and removed in onDestroy, so both calls must
   * use this field.
   */
  private WeakReference<Activity> activityWR = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activityWR = new WeakReference<>(this);
    ActivityCollector.getInstance().pushTask(activityWR);
    mContext = this;
    LogUtil.se(SubScreenMainActivity.class,"onCreate");
    /**基于现有的屏幕信息来做适配布局**/
    DisplayMetrics display = this.getResources().getDisplayMetrics();
    Configuration configuration = this.getResources().getConfiguration();
    LightWindowManager.getInstance(getApplicationContext()).applyDisplayConfig(display,configuration);
    LightPhoneStateWindowManager.getInstance(getApplicationContext()).updateDisplayConfig(display,configuration);

    setContentView(R.layout.activity_subui);
    setShowWhenLocked(true);
    EventBus.getDefault().register(this);
    fragments.add(new NewAodFragment());
    fragments.add(new SPSFragment());
    // The fragment is only chosen here on a fresh start. onResume calls replaceFragment again in
    // either case.
    if (savedInstanceState==null) {
      replaceFragment(PowerUtils.isSuperSaveModeOn(mContext));
    }

    // A double touch only logs, and a triple touch does nothing here.
    mSleepScreenTouchListener = new SleepScreenTouchListener() {
      @Override
      public void onDoubleTouch(View v, MotionEvent event) {
        super.onDoubleTouch(v, event);
        LogUtil.se(SubScreenMainActivity.class,"onDoubleTouch");
      }

      @Override
      public void onThreeTouch(View v, MotionEvent event) {
      }
    };
  }

  /**接收{@link SuperSaveModeEvent}*/
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onSuperSaveModeEvent(SuperSaveModeEvent event){
    // The fragment is swapped before the new mode is saved and its key written, so the screen
    // follows the event at once.
    replaceFragment(event.isOpen());
    PowerUtils.setSuperSaveMode(mContext,event.isOpen(),true);
    PowerUtils.setKeySubscreenSuperPowerSaveMode(mContext,event.isOpen()
        ? PowerUtils.KEY_SUBSCREEN_SUPER_POWER_SAVE_MODE_OPEN
        : PowerUtils.KEY_SUBSCREEN_SUPER_POWER_SAVE_MODE_CLOSE);
    // On close, the keyguard value is copied to secure settings only when the stored value is 2.
    // When nothing is stored, the default 1 means nothing is written.
    if (!event.isOpen()){
      int keyguardStatus = SharedPreferenceUtils.getIntParams(mContext, "miui_keyguard", 1);
      if (keyguardStatus == 2){
        Settings.Secure.putInt(mContext.getContentResolver(),"miui_keyguard",keyguardStatus);
      }
    }
  }

  /**
   * true shows index 1 (SPSFragment) and false shows index 0 (NewAodFragment).
   */
  public void replaceFragment(boolean showSuperSaveModeContent){
    if (showSuperSaveModeContent){
      switchFragment(1);
    }else{
      switchFragment(0);
    }
  }

  /**
   * 切换显示的 Fragment
   */
  public void switchFragment(int position) {
    // Only the fragment whose index equals position goes into the container, tagged with that
    // index as text, e.g. "1". A position outside 0..1 commits an empty transaction.
    // commitAllowingStateLoss lets an event that arrives after state is saved still swap the
    // fragment without throwing.
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    for (int i = 0; i < fragments.size(); i++) {
      Fragment fragment = fragments.get(i);
      if (i == position) {
        fragmentTransaction.replace(R.id.root_container,fragment,""+position);
      }
    }
    fragmentTransaction.commitAllowingStateLoss();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onResume() {
    super.onResume();
    LogUtil.se(SubScreenMainActivity.class,"SubScreenMainActivity onResume");
    /**实例化生命周期消息体**/
    Message lifecycleMsg = Message.obtain();
    lifecycleMsg.what = 3;
    LightMessageManager.getInstance(getApplicationContext()).sendMessage(lifecycleMsg);
    // The mode is read again on each resume, so a change made while paused is shown. Unlike the
    // event handler, this does not call setSuperSaveMode and does not touch the keyguard setting.
    onSuperSaveModeEventResume(new SuperSaveModeEvent(PowerUtils.isSuperSaveModeOn(this)));
  }

  public void onSuperSaveModeEventResume(SuperSaveModeEvent event){
    replaceFragment(event.isOpen());
    PowerUtils.setKeySubscreenSuperPowerSaveMode(mContext,event.isOpen()
        ? PowerUtils.KEY_SUBSCREEN_SUPER_POWER_SAVE_MODE_OPEN
        : PowerUtils.KEY_SUBSCREEN_SUPER_POWER_SAVE_MODE_CLOSE);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with the register call in onCreate, so a destroyed activity gets no more events.
    EventBus.getDefault().unregister(this);
    LogUtil.d(SubScreenMainActivity.class,"onDestroy ");
    ActivityCollector.getInstance().removeTask(activityWR);
  }
  @Override
  public void onPause() {
    super.onPause();
    LogUtil.d(SubScreenMainActivity.class,"onPause ");
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // The listener sees every touch first. Its result is ignored, so views still get the event.
    mSleepScreenTouchListener.onTouch(getWindow().getDecorView(), event);
    return super.dispatchTouchEvent(event);
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
  }
  /**
   * Empty on purpose of flow: back is handled in onKeyDown, which sends the task to the
   * background.
   */
  @Override
  public void onBackPressed() {
  }
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only the first press moves the task back; repeats from a held key are skipped. super still
    // runs for every key.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      moveTaskToBack(true);
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public Resources getResources() {
    // Every call resets the configuration to defaults, so system font scale and similar settings
    // never reach this activity's resources.
    Resources resources = super.getResources();
    Configuration newConfig = new Configuration();//使用默认配置,不跟随系统的字体大小等设置
    newConfig.setToDefaults();
    resources.updateConfiguration(newConfig, resources.getDisplayMetrics());
    return resources;
  }
}
