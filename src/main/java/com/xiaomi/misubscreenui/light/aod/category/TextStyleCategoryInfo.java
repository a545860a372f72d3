/*
 * Describes the signature text clock style: the user's text plus layout settings (gravity with
 * orientation flags, font weight, text size, line and letter spacing, text format) that Gson reads
 * and writes by their SerializedName keys. initConfig fills default text when the stored content
 * is empty, and setBg hides the background view, so this style draws no background picture. The
 * orientation bit inside mGravity drives isVertical and getPureGravity.
 */
package com.xiaomi.misubscreenui.light.aod.category;

import static com.xiaomi.misubscreenui.light.aod.category.CategoryConstants.CATEGORY_TEXTSTYLE;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.google.gson.annotations.SerializedName;
import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.resource.ImagePool;
import com.xiaomi.misubscreenui.light.aod.view.VerticalTextView;
import com.xiaomi.misubscreenui.light.aod.widget.IAodClock;
import com.xiaomi.misubscreenui.light.aod.widget.SignatureClock;
import com.xiaomi.misubscreenui.light.aod.widget.StyleInfo;

public class TextStyleCategoryInfo extends StyleInfo {
    public static final int TEXTSTYLE_LEFT
            = Gravity.LEFT | Gravity.CENTER_VERTICAL;

    public static final int TEXTSTYLE_RIGHT
            = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

    public static final int TEXTSTYLE_CENTER
            = Gravity.CENTER;

    /**
     * getPureGravity keeps only these bits of mGravity; the orientation flags 0x200 and 0x400 lie
     * outside it and are cleared.
     */
    public static final int PURE_GRAVITY_MASK = 0b10111;

    public static final int TEXTSTYLE_CENTERVERTICAL_MASK = Gravity.CENTER_VERTICAL;

    /**
     * Orientation flags stored in the same int as the Gravity bits.
     */
    public static final int TEXTSTYLE_VERTICAL = 0x200;

    public static final int TEXTSTYLE_HORIZONTAL = 0X400;


    /**
     * Bounds for font weight and text size; the setters in this class store values unchanged.
     */
    public static final int MAX_FONT_WEIGHT = 700;
    public static final int MIN_FONT_WEIGHT = 150;

    public static final float MAX_TEXTSIZE = 30f;
    public static final float MIN_TEXTSIZE = 10f;

    public @interface IAlignType {
    }

    @SerializedName("content")
    private String mContent;

    @SerializedName("showed_content")
    private String mShowedContent;


    /**
     * Defaults to vertical and centered; because Gson uses the no-arg constructor, this and the
     * other initializers stay when the JSON lacks the key.
     */
    @SerializedName("gravity")
    private int mGravity = TEXTSTYLE_VERTICAL | TEXTSTYLE_CENTER;

    @SerializedName("font_weight")
    private int mFontWeight = 600;

    @SerializedName("text_size")
    private float mTextSize = 15;

    @SerializedName("line_spacing")
    private float mLineSpacing = Float.MAX_VALUE;

    @SerializedName("letter_spacing")
    private float mLetterSpacing = 0f;

    @SerializedName("text_format")
    private VerticalTextView.TextFormat mTextFormat;

    /**
     * Has no SerializedName, so Gson stores it under the field name signaturePath.
     */
    private String signaturePath;

    /**
     * Also serialized under its field name; defaults to true.
     */
    private boolean mTempShowExtra = true;

    public TextStyleCategoryInfo() {
        super(CATEGORY_TEXTSTYLE);
        switchOnNotificationIcon(false);
    }

    public String getSignaturePath() {
        return signaturePath;
    }

    public void setSignaturePath(String signaturePath) {
        this.signaturePath = signaturePath;
    }

    public VerticalTextView.TextFormat getTextFormat() {
        return mTextFormat;
    }

    public void setTextFormat(VerticalTextView.TextFormat textFormat) {
        this.mTextFormat = textFormat;
    }

    public boolean isVertical() {
        // True when the 0x200 flag is set, which the default gravity has.
        return (mGravity & TEXTSTYLE_VERTICAL) != 0;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public String getShowedContent() {
        return mShowedContent;
    }

    public void setShowedContent(String showedContent) {
        mShowedContent = showedContent;
    }

    public void setTextSize(float textSize) {
        mTextSize = textSize;
    }

    public int getFontWeight() {
        return mFontWeight;
    }

    public void setFontWeight(int fontWeight) {
        mFontWeight = fontWeight;
    }

    public int getGravity() {
        return mGravity;
    }


    public int getPureGravity() {
        // & binds before |: the masked gravity is kept, and horizontal styles also get
        // CENTER_VERTICAL. Example: HORIZONTAL|LEFT is 0x400|0x03; masking gives 0x03 and adding
        // 0x10 yields 0x13, while the default VERTICAL|CENTER gives 0x11.
        return mGravity & PURE_GRAVITY_MASK | (isVertical() ? 0 : TEXTSTYLE_CENTERVERTICAL_MASK);
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
    }

    @Override
    public void initConfig(Context context) {
        // Called from CategoryFactory's prefs-based createStyleInfo; null or empty content gets
        // the built-in sentence.
        if (TextUtils.isEmpty(mContent)) {
            mContent = "ALWAYS BELIEVE THAT SOMETHING\nWONDERFUL IS ABOUT TO HAPPEN";
        }
    }

    @Override
    public int getBatteryMask() {
        // The battery mask follows the clock color.
        return getClockColor();
    }

    @Override
    public String getColorName() {
        String color = super.getColorName();
        if (TextUtils.isEmpty(color)) {
            // Fallback used when no color is stored.
            color = "aod_gradient_4";
        }
        return color;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    @Override
    public IAodClock createAodClock(int size) {
        return new SignatureClock(size);
    }

    @Override
    public int getPreviewTopPaddingResId() {
        return R.dimen.aod_preview_middle_top_padding;
    }

    @Override
    public int getTopMargin(Context context) {
        return 0;
    }

    @Override
    protected int getDefaultClockBg() {
        return ImagePool.getImageRes(getDefaultClockBgName());
    }

    @Override
    public void setBg(View view, int size) {
        // Hides aod_bg if the layout has one; the size is not used.
        View bg = view.findViewById(R.id.aod_bg);
        if (bg != null) {
            bg.setVisibility(View.GONE);
        }
    }

    public float getLineSpacing() {
        return mLineSpacing;
    }

    public void setLineSpacing(float lineSpacing) {
        mLineSpacing = lineSpacing;
    }

    public float getLetterSpacing() {
        return mLetterSpacing;
    }

    public void setLetterSpacing(float letterSpacing) {
        mLetterSpacing = letterSpacing;
    }

    @Override
    public boolean supportNotificationIcon() {
        return true;
    }

    @Override
    public boolean supportBatteryIcon() {
        return true;
    }

    public boolean canShowExtraInfo() {
        return mTempShowExtra;
    }

    public void setCanShowExtraInfo(boolean tempShowExtra) {
        mTempShowExtra = tempShowExtra;
    }

    @Override
    public String getClockBgName() {
        // Returns the inherited mClockBg field as stored.
        return mClockBg;
    }

    @Override
    public boolean supportHideClock() {
        return true;
    }

    @Override
    public boolean hasAnimation() {
        return true;
    }

    @Override
    public boolean supportDateAndTime() {
        return true;
    }

    @Override
    public boolean supportChangeColorAlongTime() {
        return true;
    }
}
