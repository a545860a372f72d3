/*
 * Lets the user pick and apply an always-on-display style through three tabbed fragments (clock,
 * signature, image) that render previews into one shared AodContainerView. initView must run
 * before the fragments are built, because they receive mClockContainer and mApplyButton. initInfo
 * then reopens the tab stored in the last applied StyleInfo. Tab clicks set mCurrentPosition,
 * which indexes fragments, swaps the visible fragment and refreshes the preview. Applying takes
 * the current fragment's StyleInfo, clips the signature or image first, then posts an ApplyTask
 * that stores the category and its JSON and broadcasts an ApplyStyleEvent.
 */
package com.xiaomi.misubscreenui.light.aod;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.category.OnelineCategoryInfo;
import com.xiaomi.misubscreenui.light.aod.event.ApplyStyleEvent;
import com.xiaomi.misubscreenui.light.aod.fragment.BaseFragment;
import com.xiaomi.misubscreenui.light.aod.fragment.ClockFragment;
import com.xiaomi.misubscreenui.light.aod.fragment.ImageFragment;
import com.xiaomi.misubscreenui.light.aod.fragment.SignatureFragment;
import com.xiaomi.misubscreenui.light.aod.util.CategoryPrefs;
import com.xiaomi.misubscreenui.light.aod.view.AodContainerView;
import com.xiaomi.misubscreenui.light.aod.view.ClipZoomImageView;
import com.xiaomi.misubscreenui.light.aod.view.FilterSortView;
import com.xiaomi.misubscreenui.light.aod.widget.StyleInfo;
import com.xiaomi.misubscreenui.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import miuix.animation.Folme;
import miuix.animation.ITouchStyle;

import org.greenrobot.eventbus.EventBus;

public class AodSettingsActivity extends FragmentActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();


    private AodContainerView mClockContainer;
    private TextView mApplyButton;
    private FilterSortView mFilterSortView;
    private ClipZoomImageView clipZoomImageView;
    private View imageDash;
    private FilterSortView.TabView tabClock;
    private FilterSortView.TabView tabSignature;
    private FilterSortView.TabView tabImage ;
    /**
     * The fragment currently shown. onFragmentSwitch sets it and applyStyle reads it, so it stays
     * null until initInfo has run.
     */
    private BaseFragment fragment;

    /**
     * Index order is 0 clock, 1 signature, 2 image, matching the ids in onClick, the switch in
     * initInfo and the imageDash check in onFragmentSwitch.
     */
    private List<BaseFragment> fragments = new ArrayList<>();
    /**
     * Selected tab index; it stays at the clock tab when no stored StyleInfo is found.
     */
    private int mCurrentPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //如果多窗口则提示，并直接finish的
        inMultiWindowMode();
        // The theme is applied before setContentView so the inflated layout picks it up.
        setDayNightThemeIfNeed(this);
        setContentView(R.layout.activity_aod_settings);

        // Must precede the fragment constructors below, which take mClockContainer and
        // mApplyButton and would otherwise get null.
        initView();
        initWindowStyle();
        fragments.add(new ClockFragment(mClockContainer,this));
        fragments.add(new SignatureFragment(mClockContainer,this,mApplyButton));
        fragments.add(new ImageFragment(mClockContainer,this));
        // Runs after the list is filled because onFragmentSwitch indexes fragments.
        initInfo();
    }

    /**
     * In multi-window mode, shows a toast with a string looked up by name in the
     * com.android.systemui package, then finishes. If that package cannot be found, the stack
     * trace is printed and no toast appears, but finish still runs. onCreate carries on after this
     * returns.
     */
    private void inMultiWindowMode() {
        if (isInMultiWindowMode()) {
            try {
                Context systemPlugCtx = createPackageContext("com.android.systemui",
                        CONTEXT_INCLUDE_CODE | CONTEXT_IGNORE_SECURITY);
                int resId = systemPlugCtx.getResources().getIdentifier("dock_non_resizeble_failed_to_dock_text",
                        "string", systemPlugCtx.getPackageName());
                Toast.makeText(this,
                        systemPlugCtx.getResources().getString(resId), Toast.LENGTH_SHORT).show();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            finish();
        }
    }

    /**
     * getIdentifier returns 0 when the miui Theme.DayNight style is absent, and
     * setDayNightThemeIfNeed then leaves the theme unchanged.
     */
    private static int getDayNightThemeRes(Context context) {
        return context.getResources().getIdentifier("Theme.DayNight"
                , "style"
                , "miui");
    }

    public static void setDayNightThemeIfNeed(Activity act) {
        final int daynightThemeRes = getDayNightThemeRes(act);
        if (daynightThemeRes > 0) {
            act.setTheme(daynightThemeRes);
        }
    }

    /**
     * Lays content behind the status bar and into short-edge display cutouts, with a transparent
     * status bar and a black navigation bar. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set, and
     * the translucent flags cleared, for the two bar colors to take effect.
     */
    private void initWindowStyle(){
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        View decorView = window.getDecorView();
        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(option);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        getWindow().setAttributes(layoutParams);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.BLACK);
    }

    private void initView() {
        LinearLayout bottomSheet = findViewById(R.id.li_behavior);
        // The bottom sheet opens fully expanded.
        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);

        mFilterSortView = findViewById(R.id.filter_sort_view);
        mClockContainer = findViewById(R.id.clock_container);

        mApplyButton = findViewById(R.id.style_select_apply_btn);
        clipZoomImageView = findViewById(R.id.aod_bg);
        imageDash = findViewById(R.id.image_dash);
        tabClock = findViewById(R.id.tab_clock);
        tabSignature = findViewById(R.id.tab_signature);
        tabImage = findViewById(R.id.tab_image);


        tabClock.setOnClickListener(this);
        tabSignature.setOnClickListener(this);
        tabImage.setOnClickListener(this);

        mApplyButton.setVisibility(View.VISIBLE);
        // On press the button drops to half alpha and keeps its scale at 1.
        Folme.useAt(mApplyButton).touch().setAlpha(0.5f, ITouchStyle.TouchType.DOWN).setScale(1, ITouchStyle.TouchType.DOWN).handleTouchOf(mApplyButton);
        mApplyButton.setOnClickListener(v -> applyStyle());


        // 设置返回键
        ImageView appBarBack = findViewById(R.id.aod_back);
        appBarBack.setOnClickListener(v -> AodSettingsActivity.this.finish());

        // Uses the miui framework's up-button text as the back icon's accessibility description
        // only when that string exists.
        int upDescriptionId = getResources().getIdentifier("actionbar_button_up_description", "string", "miui");
        if (upDescriptionId > 0) {
            appBarBack.setContentDescription(getString(upDescriptionId));
        }
    }

    /**
     * A null StyleInfo keeps position 0. The fragment is switched before the matching tab is
     * highlighted. For example, a stored value of 2 shows ImageFragment and highlights tabImage.
     */
    private void initInfo() {

        StyleInfo curSelected = AODSettings.getClockStyleInfo(this);
        if (curSelected != null) {
            mCurrentPosition = curSelected.getmAodCurrentFragment();
        }

        onFragmentSwitch(mCurrentPosition);

        switch (mCurrentPosition) {
            case 0 :
                mFilterSortView.setFilteredTab(tabClock);
                break;
            case 1:
                mFilterSortView.setFilteredTab(tabSignature);
                break;
            case 2 :
                mFilterSortView.setFilteredTab(tabImage);
                break;
            default:
                break;
        }

    }

    public void resetClipZoomImageParas(){
        // Returns the crop view to its minimum zoom and resets its image matrix.
        clipZoomImageView.resetToMinStatus();
        clipZoomImageView.resetImageMatrix();
    }

    /**
     * 应用当前选中的样式
     */
    public void applyStyle() {
        StyleInfo styleInfo = fragment.getStyleInfo();
        // The tab index is stamped into the StyleInfo so that initInfo reopens this tab next time.
        styleInfo.setmAodCurrentFragment(mCurrentPosition);

        //先裁剪图片
        if (!(fragment instanceof ImageFragment) || !(clipZoomImageView.getVisibility() == View.VISIBLE) || !(styleInfo instanceof OnelineCategoryInfo)){
            if(fragment instanceof SignatureFragment){
                ((SignatureFragment)fragment).clip();
            }
        } else {
            ImageFragment imageFragment = (ImageFragment) fragment;
            // The image is re-clipped only when clipZoomImageView reports a change.
            if (clipZoomImageView.isChange()){
                imageFragment.clip(clipZoomImageView);
            }
        }

        // Serializing and saving run on the background handler, off the UI thread. The task holds
        // the activity as its Context until it runs.
        BackgroundThread.getHandler().post(new ApplyTask(this,fragment.getmCategory(), styleInfo));
    }

    @Override
    public void onClick(View v) {
        // Maps tab ids to indices. An unknown id leaves mCurrentPosition as it was but still
        // re-runs the switch, which refreshes the preview.
        switch (v.getId()) {
            case R.id.tab_clock :
                mCurrentPosition = 0;
                break;
            case R.id.tab_signature :
                mCurrentPosition = 1;
                break;
            case R.id.tab_image :
                mCurrentPosition = 2;
                break;
            default:
                break;
        }

        onFragmentSwitch(mCurrentPosition);
    }

    private void onFragmentSwitch(int position) {
        // The imageDash overlay is visible only for the image tab.
        if (position == 2) {
            imageDash.setVisibility(View.VISIBLE);
        } else {
            imageDash.setVisibility(View.GONE);
        }

        switchFragment(position);
        // Assigned right after switchFragment. Because commit only schedules the transaction, the
        // preview update below does not wait for it.
        fragment = fragments.get(position);
        mClockContainer.update(fragment.getStyleInfo(),fragment.getmSize());
        // The preview follows the system 12/24-hour setting each time the tab changes.
        mClockContainer.handleUpdateTime(DateFormat.is24HourFormat(AodSettingsActivity.this));
    }


    /**
     * Builds one transaction that shows the fragment at position, or adds it the first time with
     * the position string as its tag. Every other fragment already added is hidden. Fragments
     * never selected are left out of the manager.
     */
    public void switchFragment(int position) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        for (int i = 0; i < fragments.size(); i ++) {
            Fragment fragment = fragments.get(i);
            if (i == position) {
                if (fragment.isAdded()) {
                    transaction.show(fragment);
                } else {
                    transaction.add(R.id.fragment, fragment, "" + position);
                }
            } else {
                if (fragment.isAdded())
                    transaction.hide(fragment);
            }
        }

        transaction.commit();
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch-down outside the focused EditText hides the keyboard.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 获得当前得到焦点的View
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        // The event always goes on to super, so hiding the keyboard never consumes the touch.
        return super.dispatchTouchEvent(ev);
    }
    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘
     *
     * @param v     焦点
     * @param event 按下的位置的event
     * @return 是否隐藏
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        // Only a focused EditText counts; null or any other focused view returns false.
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            // 获得输入框所在位置
            v.getLocationInWindow(l);
            // The field's bounds in window coordinates are compared with the event's
            // window-relative x and y, with exclusive edges. For example, a field with left 100
            // and width 200 treats x 150 as inside, and x 300 (on the right edge) as outside, so
            // the keyboard hides.
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    /**
     * 获取输入法管理器，隐藏键盘
     *
     * @param token 界面Token
     */
    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // Each call overwrites the resources' configuration with defaults, so values such as font
        // scale return to their defaults for this activity. This happens again on every
        // getResources call.
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    /**
     * 应用指定的Category Style
     */
    private static class ApplyTask implements Runnable {
        /**
         * The StyleInfo to save, the category name used as both the current-category value and the
         * storage key, and the activity used as Context.
         */
        private StyleInfo mParam;
        private String mCate;
        private Context mContext;

        ApplyTask(Context context, String category, StyleInfo styleInfo) {
            this.mContext = context;
            this.mParam = styleInfo;
            this.mCate = category;
        }

        @Override
        public void run() {
            String style = new Gson().toJson(mParam);
            LogUtil.se(ApplyTask.class, "applyStyle Category " + mCate + " Param " + style);

            CategoryPrefs.putString(mContext, AODSettings.AOD_CATEGORY_NAME, mCate);
            CategoryPrefs.putString(mContext, mCate, style);

            // The event is posted on the default EventBus only after both putString calls return,
            // and it carries the same StyleInfo object that was serialized.
            EventBus.getDefault().post(new ApplyStyleEvent(mParam));
        }
    }
}
