/*
 * Builds the signature text editor for the always-on-display preview: text entry, alignment, text
 * size, font weight, and line and letter spacing. Each control writes into the
 * TextStyleCategoryInfo that BaseFragment holds as mStyleInfo, then schedules a preview rebuild or
 * applies spacing straight to the preview's text view. initView must run before initData, because
 * initData writes into the views that initView looks up. Spacing has a current value and a saved
 * value for the other orientation, swapped whenever alignment changes between vertical and
 * horizontal.
 */
package com.xiaomi.misubscreenui.light.aod.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.category.CategoryConstants;
import com.xiaomi.misubscreenui.light.aod.category.TextStyleCategoryInfo;
import com.xiaomi.misubscreenui.light.aod.resource.DrawableGravityData;
import com.xiaomi.misubscreenui.light.aod.resource.ImagePool;
import com.xiaomi.misubscreenui.light.aod.util.MiLengthFilter;
import com.xiaomi.misubscreenui.light.aod.util.Utils;
import com.xiaomi.misubscreenui.light.aod.view.AodContainerView;
import com.xiaomi.misubscreenui.light.aod.view.FontWeightAdjustView;
import com.xiaomi.misubscreenui.light.aod.view.SignatureAodView;
import com.xiaomi.misubscreenui.light.aod.view.TextAlignStyleSelectView;
import com.xiaomi.misubscreenui.light.aod.view.VerticalTextView;
import com.xiaomi.misubscreenui.light.aod.widget.IAodClock;
import com.xiaomi.misubscreenui.light.aod.widget.SignatureClock;

import java.text.NumberFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import miuix.os.Build;

/**
 * The apply button is owned by the caller; this fragment only toggles its enabled state, so that
 * an empty signature cannot be applied while the editor is visible.
 */
public class SignatureFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Weights between these bounds map linearly onto the 0..100 progress of the font thickness
     * seek bar, over a range of 550.
     */
    private static final float FONT_WEIGHT_MIN = 150;
    private static final float FONT_WEIGHT_MAX = 700;
    private static final float FONT_WEIGHT_RANGE = FONT_WEIGHT_MAX - FONT_WEIGHT_MIN;

    private TextAlignStyleSelectView mTextAlignStyleSelectView;
    private VerticalTextView mSignatureTextView;
    private EditText mInputEt;
    private TextView mExceedLengthAlertTv;
    private SeekBar mTextSizeSeekBar;
    private SeekBar mFontThicknessSeekBar;
    private FontWeightAdjustView mFontWeightAdjustView;
    private TextStyleCategoryInfo mTextStyleCategoryInfo;
    private ImageView mLineSpaceAddIv;
    private ImageView mLineSpaceDelIv;
    private ImageView mLetterSpaceAddIv;
    private ImageView mLetterSpaceDelIv;
    private TextView mLineSpaceValueTv;
    private TextView mLetterSpaceValueTv;
    private TextView mApplyButton;

    private SignatureAodView mSignatureAodView;

    private ViewGroup mLetterSpaceContainer;

    /**
     * Formats the spacing labels; initView fixes it to exactly two fraction digits, so 0.9 shows
     * as "0.90", with the locale's decimal separator.
     */
    NumberFormat mNF = NumberFormat.getNumberInstance();

    /**
     * Spacing values currently shown and applied. The letter value includes an extra 0.8 in
     * vertical mode that is removed again before it is stored in the style info.
     */
    private float mLineSpaceValue;
    private float mLetterSpaceValue;

    /**
     * Spacing kept for the orientation not currently selected, restored by the swap in
     * onTextAlignSelect.
     */
    private float mLineSpaceValueTmp;
    private float mLetterSpaceValueTmp;
    /**
     * Non-null only while a spacing button is held; replaced on each press and cleared by
     * stopTouch.
     */
    private ScheduledExecutorService scheduledExecutor;

    /**
     * Preview rebuilds go through the main looper, so requests from seek bars, the preview's text
     * size callback and alignment changes all run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mUpdateTask = this::updateStyleInfoForPreview;

    /**
     * Removing any pending run before posting keeps at most one rebuild queued, so several changes
     * in one main-loop pass lead to a single rebuild.
     */
    private void scheduleUpdateTask() {
        mHandler.removeCallbacks(mUpdateTask);
        mHandler.post(mUpdateTask);
    }

    /**
     * mSize and mCategory are set before generateStyleInfo, and mStyleInfo is read and cast right
     * after it, so the cast assumes the text style category yields a TextStyleCategoryInfo.
     */
    public SignatureFragment(AodContainerView aodContainerView,
            Context baseContext, TextView applyBtn){
        super(aodContainerView);
        mApplyButton = applyBtn;
        this.mSize = CategoryConstants.LARGE;
        this.mCategory = CategoryConstants.CATEGORY_TEXTSTYLE;
        generateStyleInfo(baseContext);
        mTextStyleCategoryInfo = (TextStyleCategoryInfo)mStyleInfo;
    }

    /**
     * A hidden editor always leaves the apply button enabled; a shown one enables it only when the
     * input has text.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(hidden){
            mApplyButton.setEnabled(true);
        } else {
            if(TextUtils.isEmpty(mInputEt.getText())){
                mApplyButton.setEnabled(false);
            }else {
                mApplyButton.setEnabled(true);
            }
        }
    }

    /**
     * Loads the stored style into the controls. Setting the input text fires the text watcher,
     * which calls updateStyleInfoForPreview directly, so the preview view fields are set before
     * the spacing updates at the end use them.
     */
    @Override
    protected void initData(){
        int gravityIndex = ImagePool.getDrawableIndexByGravity(mTextStyleCategoryInfo.getGravity());
        if(gravityIndex < 0){
            gravityIndex = 1; // 找不到对应项时默认选中索引 1
        }
        mTextAlignStyleSelectView.setItemSelected(gravityIndex);
        mTextAlignStyleSelectView.smoothScrollToPosition(gravityIndex);
        mInputEt.setText(mTextStyleCategoryInfo.getContent());
        // 计算SeekBar相应的进度
        int progress = (int)((mTextStyleCategoryInfo.getTextSize() - 10) / 20f * 100);
        mTextSizeSeekBar.setProgress(progress);
        // Only one weight control is visible per build type (see initView), so only that one is
        // positioned.
        if(Build.IS_INTERNATIONAL_BUILD) {
            int level = Utils.convertWeight2Level(mTextStyleCategoryInfo.getFontWeight());
            mFontWeightAdjustView.setCurrentPointIndex(level);
        } else {
            // A weight of 400 gives (400 - 150) * 100 / 550 = 45.45, truncated to progress 45.
            progress = (int) ((mTextStyleCategoryInfo.getFontWeight() - FONT_WEIGHT_MIN) * 100 / FONT_WEIGHT_RANGE);
            mFontThicknessSeekBar.setProgress(progress);
        }

        // Float.MAX_VALUE marks a line spacing that was never set, so the orientation default is
        // used instead.
        mLineSpaceValue = mTextStyleCategoryInfo.getLineSpacing() == Float.MAX_VALUE ?
                getLineSpaceDefaultValue() : mTextStyleCategoryInfo.getLineSpacing();
        // The saved values start at the other orientation's defaults: vertical keeps horizontal's
        // 1.0 line and 0.0 letter spacing, horizontal keeps vertical's 0.9 line and 0.8 letter
        // spacing.
        mLineSpaceValueTmp =  mTextStyleCategoryInfo.isVertical() ? 1.0f : 0.9f;
        mLetterSpaceValue = mTextStyleCategoryInfo.getLetterSpacing() + (mTextStyleCategoryInfo.isVertical() ? 0.8f : 0.0f);
        mLetterSpaceValueTmp = mTextStyleCategoryInfo.isVertical() ? 0.0f : 0.8f;
        scheduleUpdateTask();
        updateLetterSpaceValue();
        updateLineSpaceValue();
    }

    @Override
    protected void initView(View view){
        mTextAlignStyleSelectView = view.findViewById(R.id.text_align_selector);
        mTextAlignStyleSelectView.setDrawableData(ImagePool.sAlignTypeDrawableData);
        mTextAlignStyleSelectView.setOnItemClickListener((position, data) -> onTextAlignSelect(position, data));
        mInputEt = view.findViewById(R.id.input_et);
        mInputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Every edit stores the new content and rebuilds the preview at once, not through the
            // posted task.
            @Override
            public void afterTextChanged(Editable s) {
                if(TextUtils.isEmpty(s.toString())){
                    mApplyButton.setEnabled(false);
                } else {
                    mApplyButton.setEnabled(true);
                }
                ((TextStyleCategoryInfo)mStyleInfo).setContent(s.toString());
                SignatureFragment.this.updateStyleInfoForPreview();
            }
        });

        // While a finger is down or moving on the input, the parent is asked not to take over the
        // gesture, so dragging inside the text is not taken as a scroll of the parent; returning
        // false leaves normal editing handling in place.
        mInputEt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    //  then tell your parent not to do this anymore.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });

        // The callback reads mExceedLengthAlertTv when it runs, so the field being assigned after
        // this call is enough as long as no edit reaches the filter before then.
        mInputEt.setFilters(new InputFilter[]{new MiLengthFilter(60){
            @Override
            public void onExccedLimit(boolean exceed) {
                // Over the limit, focus moves from the input to the alert and the alert, plus 20
                // pixels below it, is scrolled into view immediately.
                if(exceed){
                    mExceedLengthAlertTv.setVisibility(View.VISIBLE);
                    mInputEt.clearFocus();
                    mExceedLengthAlertTv.setFocusableInTouchMode(true);
                    mExceedLengthAlertTv.requestFocus();
                    mExceedLengthAlertTv.requestRectangleOnScreen(
                            new Rect(0, 0, mExceedLengthAlertTv.getWidth(), mExceedLengthAlertTv.getHeight()+20),true);
                } else {
                    mExceedLengthAlertTv.setVisibility(View.INVISIBLE);
                }
            }
        }});
        mExceedLengthAlertTv = view.findViewById(R.id.excceed_length_alert_tv);

        mTextSizeSeekBar = view.findViewById(R.id.textsize_sb);
        mTextSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0..100 maps linearly, e.g. 50 gives 50 / 100 * 20 + 10 = 20.
                SignatureFragment.this.setTextSize((progress / 100f) * 20 + 10); // 字号范围 10~30
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mFontThicknessSeekBar = view.findViewById(R.id.font_thickness_sb);
        mFontThicknessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 45 gives 0.45 * 550 + 150 = 397.5, cast to 397.
                SignatureFragment.this.setFontWeight((int)((progress / 100f) * FONT_WEIGHT_RANGE + FONT_WEIGHT_MIN)); // 字重范围 150~700
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mFontWeightAdjustView = view.findViewById(R.id.font_thickness_sb_international);
        mFontWeightAdjustView.setFontWeightChangeListener(new FontWeightAdjustView.FontWeightChangeListener() {
            @Override
            public void onWeightChange(int level) {
                SignatureFragment.this.setFontWeight(Utils.convertLevel2Weight(level));
            }
        });

        // International builds use the stepped level control; others use the continuous seek bar.
        if(Build.IS_INTERNATIONAL_BUILD) {
            mFontThicknessSeekBar.setVisibility(View.GONE);
            mFontWeightAdjustView.setVisibility(View.VISIBLE);
        } else {
            mFontThicknessSeekBar.setVisibility(View.VISIBLE);
            mFontWeightAdjustView.setVisibility(View.GONE);
        }

        mLineSpaceAddIv = view.findViewById(R.id.linespace_add);
        mLineSpaceDelIv = view.findViewById(R.id.linespace_del);
        mLetterSpaceAddIv = view.findViewById(R.id.letterspace_add);
        mLetterSpaceDelIv = view.findViewById(R.id.letterspace_del);
        mLetterSpaceContainer = view.findViewById(R.id.letter_space_container);
        // Each spacing button steps on click and repeats while held; the step direction and limits
        // are chosen by view id in changeViewStep.
        initChangeSpaceBtn(mLineSpaceAddIv);
        initChangeSpaceBtn(mLineSpaceDelIv);
        initChangeSpaceBtn(mLetterSpaceAddIv);
        initChangeSpaceBtn(mLetterSpaceDelIv);
        mLetterSpaceValueTv = view.findViewById(R.id.letterspace_value);
        mLineSpaceValueTv = view.findViewById(R.id.linespace_value);
        mNF.setMaximumFractionDigits(2);
        mNF.setMinimumFractionDigits(2);
    }

    @Override
    protected int layoutId(){
        return R.layout.fragment_signature;
    }


    /**
     * Used only when the stored line spacing is unset.
     */
    private float getLineSpaceDefaultValue(){
        return mTextStyleCategoryInfo.isVertical() ? 0.9f : 1.0f;
    }

    /**
     * Each rebuild creates a new clock and view, so the cached preview views and the text size
     * listener are refreshed here. The cast assumes this category always yields a SignatureClock.
     */
    @Override
    protected IAodClock updateStyleInfoForPreview() {
        IAodClock aodClock = super.updateStyleInfoForPreview();
        SignatureClock signatureClock = (SignatureClock)aodClock;
        mSignatureAodView = signatureClock.getView();
        mSignatureTextView = mSignatureAodView.getSignatureContent();
        // Size changes reported by the preview feed back through setTextSize, which ignores equal
        // values, so the same size does not trigger another rebuild.
        mSignatureAodView.setTextSizeChangedListener(textSize -> setTextSize(textSize));
        return aodClock;
    }

    /**
     * Rebuilds only on a real change.
     */
    private void setTextSize(float textSize){
        if(textSize != mTextStyleCategoryInfo.getTextSize()) {
            mTextStyleCategoryInfo.setTextSize(textSize);
            scheduleUpdateTask();
        }
    }

    private void setFontWeight(int weight){
        if(weight != mTextStyleCategoryInfo.getFontWeight()) {
            mTextStyleCategoryInfo.setFontWeight(weight);
            scheduleUpdateTask();
        }
    }

    /**
     * Selecting the already active gravity does nothing.
     */
    private void onTextAlignSelect(int position, DrawableGravityData gravityData){
        int gravity = mTextStyleCategoryInfo.getGravity();
        if(gravity != gravityData.gravity) {
            // TEXTSTYLE_VERTICAL flag changed: swap current and saved spacing values
            if((gravity & TextStyleCategoryInfo.TEXTSTYLE_VERTICAL) != (gravityData.gravity & TextStyleCategoryInfo.TEXTSTYLE_VERTICAL)){
                float tmp = mLineSpaceValue;
                mLineSpaceValue = mLineSpaceValueTmp;
                mLineSpaceValueTmp = tmp;
                tmp = mLetterSpaceValue;
                mLetterSpaceValue = mLetterSpaceValueTmp;
                mLetterSpaceValueTmp = tmp;
            }
            ((TextStyleCategoryInfo) mStyleInfo).setGravity(gravityData.gravity);
            scheduleUpdateTask();
            updateLineSpaceValue();
            updateLetterSpaceValue();
        }
    }


    /**
     * The click listener gives single 0.01 steps; the touch listener dims the button and drives
     * repeated steps. Returning false lets the click still be delivered.
     */
    private void initChangeSpaceBtn(View button){
        button.setOnClickListener(this);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
                    button.setAlpha(0.4f);
                    scheduleTouch(button);
                } else if(event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL){
                    button.setAlpha(1f);
                    stopTouch();
                }
                return false;
            }
        });
    }

    /**
     * Holding a button steps by 0.1 every 100 ms after a 500 ms delay. The executor thread only
     * posts to the button, so the values and views change on the main thread. A new executor is
     * created on each press, after the one of an earlier press is shut down, and shut down by
     * stopTouch.
     */
    private void scheduleTouch(View button){
        // Stopping first guarantees that only one repeating task exists even if a second button is
        // pressed before the first is released.
        stopTouch();
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                button.post(new Runnable() {
                    @Override
                    public void run() {
                        changeViewStep(button, 0.1f);
                    }
                });
            }
        }, 500, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdownNow stops future repeats, but a step already posted to the button may still run once
     * afterwards.
     */
    private void stopTouch(){
        if(scheduledExecutor != null){
            scheduledExecutor.shutdownNow();
            scheduledExecutor = null;
        }
    }

    /**
     * Stores the value and applies it to the preview as a line height multiplier with no extra
     * added spacing; the preview must already be built.
     */
    private void updateLineSpaceValue(){
        mTextStyleCategoryInfo.setLineSpacing(mLineSpaceValue);
        mLineSpaceValueTv.setText(mNF.format(mLineSpaceValue));
        mSignatureAodView.addLayoutChangeListener();
        mSignatureTextView.setLineSpacing(0, mLineSpaceValue);
    }

    /**
     * Vertical text gets the value as CJK vertical spacing, horizontal text as letter spacing; the
     * stored value drops the 0.8 vertical offset, so a vertical 0.8 is saved as 0.0.
     */
    private void updateLetterSpaceValue(){
        mLetterSpaceValueTv.setText(mNF.format(mLetterSpaceValue));
        mSignatureAodView.addLayoutChangeListener();
        if(mTextStyleCategoryInfo.isVertical()) {
            mSignatureTextView.setCJKVerticalSpace(0, mLetterSpaceValue);
        } else {
            mSignatureTextView.setLetterSpacing(mLetterSpaceValue);
        }
        ((TextStyleCategoryInfo) mStyleInfo).setLetterSpacing(mLetterSpaceValue - (mTextStyleCategoryInfo.isVertical() ? 0.8f : 0.0f));
    }

    @Override
    public void onClick(View v) {
        changeViewStep(v, 0.01f);
    }

    /**
     * A step is skipped, not clamped, when it would leave the range. Line spacing stays within
     * 0.6..3; letter spacing has an upper limit of 3 and a lower limit of 0.6 vertical or 0.0
     * horizontal. Holding line add from 2.95 with step 0.1 stops at 2.95, since 3.05 exceeds 3.
     */
    private void changeViewStep(View v, float dis){
        if(v.getId() == R.id.linespace_add){
            if(mLineSpaceValue + dis <= 3) {
                mLineSpaceValue += dis;
                updateLineSpaceValue();
            }
        } else if(v.getId() == R.id.linespace_del){
            if(mLineSpaceValue - dis >= 0.6f){
                mLineSpaceValue -= dis;
                updateLineSpaceValue();
            }
        } else if(v.getId() == R.id.letterspace_add){
            if(mLetterSpaceValue + dis <= 3) {
                mLetterSpaceValue += dis;
                updateLetterSpaceValue();
            }
        } else if(v.getId() == R.id.letterspace_del){
            if(mTextStyleCategoryInfo.isVertical()){
                if(mLetterSpaceValue - dis >= 0.6f) {
                    mLetterSpaceValue -= dis;
                    updateLetterSpaceValue();
                }
            } else {
                if(mLetterSpaceValue - dis >= 0.0f) {
                    mLetterSpaceValue -= dis;
                    updateLetterSpaceValue();
                }
            }
        }
    }

    /**
     * Delegates to the current preview view, so a preview must have been built first.
     */
    public void clip(){
        mSignatureAodView.clip();
    }
}
