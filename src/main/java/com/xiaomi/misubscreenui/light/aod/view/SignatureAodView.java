/*
 * Renders a signature text style by configuring a SquareVerticalTextView from the
 * TextStyleCategoryInfo passed to update, or by replacing it with a saved image of that text.
 * update sets visibility, typeface, spacing and padding, then applies either a fixed text size or
 * auto-sizing. In the auto-size case a one-shot layout listener reads back the chosen size, stores
 * it in the info, switches to fixed size and reports it to the ITextSizeListener. The info kept by
 * update is shared with clip, set24GradientColor and onMeasure, so update must run first; clip
 * writes the bitmap path that a later update at the sub-screen size loads.
 */
package com.xiaomi.misubscreenui.light.aod.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.category.CategoryConstants;
import com.xiaomi.misubscreenui.light.aod.category.TextStyleCategoryInfo;
import com.xiaomi.misubscreenui.light.aod.util.FontCache;
import com.xiaomi.misubscreenui.light.aod.util.ShaderUtils;
import com.xiaomi.misubscreenui.light.aod.util.Utils;
import com.xiaomi.misubscreenui.light.aod.widget.StyleInfo;
import com.xiaomi.misubscreenui.utils.BitmapUtils;
import com.xiaomi.misubscreenui.utils.ReflectUtils;

import miuix.os.Build;

public class SignatureAodView extends RelativeLayout implements IPreAodView {
    private SquareVerticalTextView mSignatureContent;
    private View mHorizontalClock;
    private ImageView mSignatureImage;
    /**
     * Set by update and read by the layout listeners, clip and set24GradientColor; stays null
     * until update receives a TextStyleCategoryInfo.
     */
    private TextStyleCategoryInfo mTextStyleCategoryInfo;
    /**
     * Optional; it is notified only from the auto-size path in update, after the first layout.
     */
    private ITextSizeListener mITextSizeListener;

    public SignatureAodView(Context context) {
        this(context, null);
    }

    public SignatureAodView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignatureAodView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        // The child lookups run once after inflation; update and the getters dereference these
        // fields, so the inflated layout must contain these ids.
        super.onFinishInflate();
        mSignatureContent = this.findViewById(R.id.signature_content_tv);
        mHorizontalClock = this.findViewById(R.id.clock_horizontal);
        mSignatureImage = this.findViewById(R.id.signature_image);
    }

    public SquareVerticalTextView getSignatureContent() {
        return mSignatureContent;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void update(StyleInfo info, int size) {
        // Any other StyleInfo is ignored, which leaves the previous info and view state in place.
        if (!(info instanceof TextStyleCategoryInfo)) {
            return;
        }
        mTextStyleCategoryInfo = (TextStyleCategoryInfo) info;

        // At size 6 the image at getSignaturePath is shown. The text goes INVISIBLE rather
        // than GONE, so it keeps its layout space.
        if (size == CategoryConstants.SUB_SCREEN) {
            mSignatureContent.setVisibility(View.INVISIBLE);
            mSignatureImage.setVisibility(View.VISIBLE);
            Glide.with(mSignatureImage)
                    .load(mTextStyleCategoryInfo.getSignaturePath())
                    .into(mSignatureImage);
        } else {
            mSignatureImage.setVisibility(View.GONE);
            mSignatureContent.setVisibility(View.VISIBLE);
        }

        boolean timeOn = info.isDateAndTimeSwitchOn();
        mHorizontalClock.setVisibility(timeOn ? View.VISIBLE : View.INVISIBLE);
        mSignatureContent.setVerticalMode(mTextStyleCategoryInfo.isVertical());
        mSignatureContent.setIsSquare(true);
        mSignatureContent.setGravity(mTextStyleCategoryInfo.getPureGravity());

        // A weight of zero or less selects the plain default typeface; a positive weight picks a
        // font file and, where the font is variable, a 'wght' axis setting such as 'wght'500 for
        // weight 500.
        if (mTextStyleCategoryInfo.getFontWeight() <= 0) {
            mSignatureContent.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        } else {
            if (!Build.IS_INTERNATIONAL_BUILD) {
                // The font path is obtained through ReflectUtils from the system properties class
                // using the shown key; the resulting path and the weight setting together select
                // the cached Typeface.
                String variableFontPath = ReflectUtils.invokeObject(ReflectUtils.getClass("android.os.SystemProperties"),
                        null,
                        "get",
                        String.class,
                        "system/fonts/MiLanProVF.ttf", new Class[]{String.class},
                        "ro.miui.ui.font.mi_font_path");
                Typeface typeface = FontCache.getInstance().getTypeface(
                        variableFontPath,
                        "'wght'" + mTextStyleCategoryInfo.getFontWeight());
                mSignatureContent.setTypeface(typeface);
            } else {
                Typeface typeface;
                // Above API 30 the regular system font is used with a weight axis; at 30 and below
                // a per-weight static font file is chosen instead, with no variation setting.
                if (android.os.Build.VERSION.SDK_INT > 30) {
                    String variableFontPath = "system/fonts/" + "Roboto-Regular.ttf";
                    typeface = FontCache.getInstance().getTypeface(variableFontPath,
                            "'wght'" + mTextStyleCategoryInfo.getFontWeight());
                } else {
                    String variableFontPath = "system/fonts/" + Utils.convertWeight2TypeFace(mTextStyleCategoryInfo.getFontWeight());
                    typeface = FontCache.getInstance().getTypeface(variableFontPath);
                }
                mSignatureContent.setTypeface(typeface);
            }
        }

        // The layout params are cast to margin params, so this view must already be attached with
        // params of that kind; the width and height are written into them further down.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();

        // Float.MAX_VALUE marks an unset line spacing, which is replaced by 0.9 for vertical text
        // and 1.0 for horizontal text; the value is used as the multiplier, with zero extra
        // spacing.
        mSignatureContent.setLineSpacing(
                0, mTextStyleCategoryInfo.getLineSpacing() != Float.MAX_VALUE ? mTextStyleCategoryInfo.getLineSpacing() : getLineSpaceDefaultValue());

        // For horizontal text, a size of -1 with a text format means auto-size, and the line cap
        // comes from the format; otherwise the line cap is computed after layout by
        // addLayoutChangeListener.
        if (!mTextStyleCategoryInfo.isVertical()) {
            mSignatureContent.setPadding(0, 0, 0, 0);
            mSignatureContent.setLetterSpacing(mTextStyleCategoryInfo.getLetterSpacing());
            if (mTextStyleCategoryInfo.getTextSize() == -1 && mTextStyleCategoryInfo.getTextFormat() != null) {
                mSignatureContent.setMaxLines(mTextStyleCategoryInfo.getTextFormat().lineCount);
                mSignatureContent.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                addLayoutChangeListener();
            }
        } else {
            // For vertical text, the character spacing is 0.8 plus the letter spacing, giving 1.0
            // for a spacing of 0.2. Side padding is added only when at least one of time, battery
            // or notification is on.
            mSignatureContent.setCJKVerticalSpace(0, 0.8f + mTextStyleCategoryInfo.getLetterSpacing());
            if (!info.isDateAndTimeSwitchOn() && !info.isBatterySwitchOn() && !info.isNotificationSwitchOn()) {
                mSignatureContent.setPadding(0, 0, 0, 0);
            } else {
                int padding = getContext().getResources().getDimensionPixelSize(R.dimen.signature_padding);
                // Padding goes on the side away from the gravity, or on both sides when centred;
                // any other gravity leaves the previous padding unchanged.
                switch (mTextStyleCategoryInfo.getPureGravity()) {
                    case Gravity.LEFT:
                        mSignatureContent.setPadding(0, 0, padding, 0);
                        break;
                    case Gravity.RIGHT:
                        mSignatureContent.setPadding(padding, 0, 0, 0);
                        break;
                    case Gravity.CENTER_HORIZONTAL:
                        mSignatureContent.setPadding(padding, 0, padding, 0);
                        break;
                    default:
                        break;
                }
            }
        }
        mSignatureContent.setDrawableMask(mTextStyleCategoryInfo.getClockMask(), ShaderUtils.SHADER_MODE);
        lp.width = getContext().getResources().getDimensionPixelOffset(R.dimen.aod_textstyle_width);
        lp.height = getContext().getResources().getDimensionPixelOffset(R.dimen.aod_textstyle_height);
        // Auto-size runs from 10 to 30 dp in steps of 1.
        if (mTextStyleCategoryInfo.getTextSize() == -1 && mTextStyleCategoryInfo.getTextFormat() != null) {
            mSignatureContent.setAutoFormatText(true, mTextStyleCategoryInfo.getTextFormat());
            mSignatureContent.setAutoSizeTextTypeUniformWithConfiguration(10, 30, 1, TypedValue.COMPLEX_UNIT_DIP);
            if (!TextUtils.isEmpty(mTextStyleCategoryInfo.getContent())) {
                mSignatureContent.setText(mTextStyleCategoryInfo.getContent());
            }
            mSignatureContent.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    mSignatureContent.removeOnLayoutChangeListener(this);
                    mTextStyleCategoryInfo.setTextSize(Utils.px2Dp((int) mSignatureContent.getTextSize()));
                    configFixSizeSignatureContent();
                    if (mITextSizeListener != null) {
                        mITextSizeListener.onTextSizeChanged((int) mTextStyleCategoryInfo.getTextSize());
                    }
                }
            });
        } else {
            // A size of -1 without a text format falls back to 15 dp, and that value is written
            // back into the info.
            if (mTextStyleCategoryInfo.getTextSize() == -1) {
                mTextStyleCategoryInfo.setTextSize(15);
            }
            configFixSizeSignatureContent();
            if (!TextUtils.isEmpty(mTextStyleCategoryInfo.getContent())) {
                mSignatureContent.setText(mTextStyleCategoryInfo.getContent());
            }
        }
    }

    public String getShowContent() {
        return mSignatureContent.getShowText();
    }

    private float getLineSpaceDefaultValue() {
        if (mTextStyleCategoryInfo.isVertical()) {
            return 0.9f;
        }
        return 1.0f;
    }

    @SuppressLint("RestrictedApi")
    private void configFixSizeSignatureContent() {
        mSignatureContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextStyleCategoryInfo.getTextSize());
        mSignatureContent.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        mSignatureContent.setAutoFormatText(false, null);
    }

    public VerticalTextView.TextFormat getShowTextFormat() {
        return mSignatureContent.getTextFormat();
    }

    /**
     * Acts only when the style changes colour over time; an unchanged colour returns early to
     * avoid a redundant invalidate.
     */
    public void set24GradientColor(int color) {
        if (mTextStyleCategoryInfo != null && mTextStyleCategoryInfo.isChangeColorAlongTime()) {
            if (color == mSignatureContent.getDrawableMask()) {
                return;
            }
            mSignatureContent.setDrawableMask(color, ShaderUtils.SHADER_MODE);
            mSignatureContent.invalidate();
        }
    }

    public void setTextSizeChangedListener(ITextSizeListener listener) {
        mITextSizeListener = listener;
    }

    public interface ITextSizeListener {
        void onTextSizeChanged(int textSize);
    }

    /**
     * The listener is added to this layout and stays attached until a layout gives a positive line
     * height. It then caps the lines at the text view's height divided by that line height, so 200
     * px over 50 px gives 4 lines, and removes itself.
     */
    public void addLayoutChangeListener() {
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int lineHeight = mSignatureContent.getLineHeight();
                if (lineHeight > 0) {
                    if (Build.IS_INTERNATIONAL_BUILD) {
                        // Scale the line height and round it up to a multiple of 10
                        lineHeight = (int) Math.ceil(Math.ceil(lineHeight * 114 / 101) / 10) * 10;
                    }
                    int maxLines = mSignatureContent.getHeight() / lineHeight;
                    mSignatureContent.setMaxLines(maxLines);
                    mSignatureContent.setEllipsize(TextUtils.TruncateAt.END);
                    removeOnLayoutChangeListener(this);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mTextStyleCategoryInfo != null && !mTextStyleCategoryInfo.isVertical()) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /**
     * The text is rendered to a bitmap and saved, and the path is stored for size 6. This
     * needs update and a laid-out, non-zero-size view.
     */
    public void clip() {
        String path = BitmapUtils.saveBitmapFile(mSignatureContent.createNewPhoto());
        mTextStyleCategoryInfo.setSignaturePath(path);
    }
}
