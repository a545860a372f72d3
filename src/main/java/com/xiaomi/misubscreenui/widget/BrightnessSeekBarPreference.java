/*
 * Lets the user drag a seek bar to change display brightness, mapping the bar's gamma-spaced
 * progress to a linear brightness between 0.1 and 1.0. Construction reads the current brightness
 * through reflected DisplayManager methods and turns it into a starting progress, and binding
 * wires the bar with that progress. Each progress change is applied as temporary brightness, and
 * releasing the bar commits it. seekBarProgress is shared between the listener and binding, so a
 * newly bound bar shows the last position.
 */
package com.xiaomi.misubscreenui.widget;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SeekBarPreference;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.display.BrightnessUtils;
import com.xiaomi.misubscreenui.utils.MathUtils;
import com.xiaomi.misubscreenui.utils.ReflectUtils;

/**
 * Custom preferences for displaying brightness adjustment.
 * BrightnessSeekBarPreference
 */
public class BrightnessSeekBarPreference extends SeekBarPreference implements SeekBar.OnSeekBarChangeListener {

    private Context mContext;

    private DisplayManager mDisplayManager;

    private float mMinimumBrightness;

    private float mMaximumBrightness;

    private SeekBar mSeekBar;

    private int seekBarProgress;

    private int mDisplayId;

    public BrightnessSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setMax(BrightnessUtils.GAMMA_SPACE_MAX);
        setLayoutResource(R.layout.preference_brightness_seekbar);
        mContext = context;
        initValue();
    }

    private void initValue() {
        mMinimumBrightness = 0.1f;
        mMaximumBrightness = 1.0f;
        mDisplayManager = (DisplayManager) mContext.getApplicationContext().getSystemService(Context.DISPLAY_SERVICE);
        // The display id passed to every reflected call depends only on the platform level: 4096
        // up to and including R, 2 after it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            mDisplayId = 4096;
        } else {
            mDisplayId = 2;
        }
        // The start position is read at construction; the bar's changes keep it current.
        seekBarProgress = BrightnessUtils.convertLinearToGammaFloat(
            getBrightness(mDisplayManager, mDisplayId), mMinimumBrightness, mMaximumBrightness);
    }

    public BrightnessSeekBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrightnessSeekBarPreference(Context context) {
        this(context, null);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        View view = holder.itemView;
        // The bar is wired on each bind to a new holder. A rebind of the same bar keeps it and its
        // progress.
        if (mSeekBar != view.findViewById(R.id.seekbar)) {
            TextView title = view.findViewById(R.id.title);
            mSeekBar = view.findViewById(R.id.seekbar);
            mSeekBar.setMax(BrightnessUtils.GAMMA_SPACE_MAX);
            mSeekBar.setOnSeekBarChangeListener(this);
            // The listener is set first, so if this progress differs from the bar's current one,
            // onProgressChanged fires and applies it as temporary brightness.
            mSeekBar.setProgress(seekBarProgress);
            title.setText(mContext.getString(R.string.subscreen_brightness));
            mSeekBar.setContentDescription(title.getText());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        setBrightness(seekBar.getProgress(), true);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so any change, including the one made during binding, updates the
        // stored position and the display.
        seekBarProgress = progress;
        setBrightness(progress, false);
    }

    /**
     * commit is true only when called from onStopTrackingTouch; dragging passes false.
     */
    private void setBrightness(int progress, boolean commit) {
        float brightness =
            BrightnessUtils.convertGammaToLinearFloat(progress, mMinimumBrightness, mMaximumBrightness);
        // Caps the result at mMaximumBrightness; no lower bound is applied here.
        brightness = MathUtils.min(brightness, mMaximumBrightness);
        if (commit) {
            // On release, a value equal to what the display already reports goes only through the
            // temporary path; a different value is written with setBrightness.
            if (brightness == getBrightness(mDisplayManager, mDisplayId)) {
                setTemporaryBrightness(mDisplayManager, mDisplayId, brightness);
            } else {
                setBrightness(mDisplayManager, mDisplayId, brightness);
            }
        } else {
            setTemporaryBrightness(mDisplayManager, mDisplayId, brightness);
        }
    }

    private void setTemporaryBrightness(DisplayManager displayManager,
                                               int displayId, float brightness) {
        // These three helpers call DisplayManager methods by name through ReflectUtils, passing
        // the display id, and the brightness where one is set, with the int and float parameter
        // types the lookup needs.
        ReflectUtils.invokeObject(DisplayManager.class,
                displayManager, "setTemporaryBrightness", void.class,
                new Class<?>[]{int.class, float.class}, displayId, brightness);
    }

    private void setBrightness(DisplayManager displayManager,
                                      int displayId, float brightness) {
        ReflectUtils.invokeObject(DisplayManager.class,
                displayManager, "setBrightness", void.class,
                new Class<?>[]{int.class, float.class}, displayId, brightness);
    }

    private float getBrightness(DisplayManager displayManager, int displayId) {
        return ReflectUtils.invokeObject(DisplayManager.class,
                displayManager, "getBrightness", float.class, 0.0f,
                new Class<?>[]{int.class}, displayId).floatValue();
    }
}
