/*
 * Renders text as vertical columns read right to left when vertical mode is on, and falls back to
 * the ordinary AppCompatTextView layout otherwise. onMeasure builds a VerticalStaticLayout from
 * the measure specs, onLayout then runs auto-size (a binary search over pixel sizes) in vertical
 * mode or auto-format (matching a target TextFormat) in horizontal mode, and onDraw walks the
 * shown text one code point at a time. mVerticalStaticLayout is shared state that measuring, each
 * auto-size probe and reMeasureText all replace, so drawing uses whichever layout was built last.
 * A colour mask is applied in two steps, each in a one-shot pre-draw listener: the constructor's
 * listener computes mContentRect, and the one added by setDrawableMask builds an overlay drawable
 * or paint shader from that rect.
 */
package com.xiaomi.misubscreenui.light.aod.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.xiaomi.misubscreenui.light.aod.resource.AodDrawables;
import com.xiaomi.misubscreenui.light.aod.util.ShaderUtils;
import com.xiaomi.misubscreenui.light.aod.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

public class VerticalTextView extends AppCompatTextView {
    private static final String TAG = VerticalTextView.class.getName();
    private VerticalStaticLayout mVerticalStaticLayout;
    private boolean mIsVerticalMode = true;
    /**
     * Appended when the vertical layout cuts text short, and never rotated by needRotate.
     */
    private char mEllipsisHint = '\ufe19';
    /**
     * The CJK spacing pair is passed into every VerticalStaticLayout this view builds; add 0 and
     * multiplier 1 leave the layout's own spacing unchanged.
     */
    private float mCJKspacingAdd = 0;
    private float mCJKspacingMult = 1;
    /**
     * -1 means no mask, and initMaskDrawable then returns without doing anything.
     */
    @DrawableRes
    private int mDrawableMask = -1;
    private Drawable mMaskDrawable;
    /**
     * Filled by initDimentionsOnMeasure and applied by onMeasure in vertical mode only.
     */
    private float mTMeasuredWidth;
    private float mTMeasuredHeight;
    /**
     * Set by the auto-size configuration and cleared by setTextSize(int, float), so any later
     * explicit size turns auto-size off.
     */
    private boolean mNeedsAutoSizeText = false;

    private boolean mNeedsAutoFormatText = false;
    private TextFormat mTextFormat;
    /**
     * -1 disables the extra scaled layer in onDraw; any other value scales all drawing.
     */
    private float mScale = -1;
    /**
     * Scratch paint for size probes, so that probing never changes the text size of getPaint().
     */
    private TextPaint mTempTextPaint;
    /**
     * Ascending pixel sizes that the binary search and the format search index into.
     */
    private int[] mAutoSizeTextSizesInPx;

    /**
     * Starts inverted (left and top at MAX_VALUE, right and bottom at 0) so that min/max
     * accumulation works; CONTENT_INITIAL_RECT holds the same values so initMaskDrawable can
     * detect a rect that was never filled.
     */
    private Rect mContentRect = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
    private static Rect CONTENT_INITIAL_RECT = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);

    @ShaderUtils.IShaderMode
    private int mShaderMode = ShaderUtils.SHADER_MODE;

    /**
     * Returns the live rect rather than a copy, so callers see later recomputations.
     */
    public Rect getContentRect() {
        return mContentRect;
    }

    public VerticalTextView(Context context) {
        this(context, null);
    }

    public VerticalTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public VerticalTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Computes the content bounds once, just before the first draw, when size and layout are
        // known; returning true lets that draw go ahead.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mContentRect.set(Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
                initDrawMask(mContentRect);
                getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }


    /**
     * Fills contentRect with the bounds of the visible text in view coordinates and returns the
     * same object; the mask bounds and the shader area are taken from it.
     */
    private Rect initDrawMask(@NonNull Rect contentRect) {
        contentRect.set(Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
        if (!mIsVerticalMode) {
            Layout layout = getLayout();
            if (layout == null) {
                // Before a horizontal layout exists, the whole view is used, and a listener
                // recomputes the bounds on every later layout change.
                contentRect.set(0, 0, getWidth(), getHeight());
                addOnLayoutChangeListener(new OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right,
                                               int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        initDrawMask(contentRect);
                    }
                });
                invalidate();
                return contentRect;
            }
            Rect lineRect = new Rect();
            getLineBounds(0, lineRect);
            contentRect.top = lineRect.top;
            // Bottom is the top of the first line plus the bottom of the last line, capped at the
            // measured height.
            contentRect.bottom = Math.min(contentRect.top
                    + layout.getLineBottom(layout.getLineCount() - 1), getMeasuredHeight());
            for (int i = 0; i < layout.getLineCount(); i++) {
                float left = layout.getParagraphLeft(i);
                float right = layout.getParagraphRight(i);
                // Paragraph edges can come back reversed, so they are swapped before the min/max
                // merge.
                if (left > right) {
                    float tmp = left;
                    left = right;
                    right = tmp;
                }
                contentRect.left = Math.min((int) Math.floor(left), contentRect.left);
                contentRect.right = Math.max((int) Math.ceil(right), contentRect.right);
            }

        } else {
            if (mVerticalStaticLayout == null) {
                return contentRect;
            }
            // Width of all shown columns, which serves as the width of the content block.
            float remainder = mVerticalStaticLayout.getWidth(mVerticalStaticLayout.getShowedLineCount());
            contentRect.top = getPaddingTop();
            if ((getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) ==
                    Gravity.RIGHT) {
                contentRect.right = (int) Math.ceil(getWidth() - getPaddingRight());
            } else if ((getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) ==
                    Gravity.LEFT) {
                contentRect.right = (int) Math.ceil((getPaddingLeft() + remainder));
            } else if ((getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) ==
                    Gravity.CENTER_HORIZONTAL) {
                // Centres the block in the padded area; for example, width 200, padding 10 and 10
                // and a remainder of 60 give right = ceil((200 + 10 - 10 + 60) / 2) = 130 and left
                // = 70.
                contentRect.right = (int) Math.ceil(((getWidth() + getPaddingLeft()
                        - getPaddingRight()) + remainder) / 2.0f);
            }
            // Clamped at 0 so a block wider than the view never starts off-screen.
            contentRect.left = (int) Math.max(contentRect.right - remainder, 0);
            // The bottom is the tallest shown column, offset by the top padding in the next step.
            for (int n = 0; n < mVerticalStaticLayout.getShowedLineCount(); n++) {
                contentRect.bottom = Math.max((int) Math.ceil(mVerticalStaticLayout.getHeight(n)),
                        contentRect.bottom);
            }
            contentRect.bottom += contentRect.top;
        }
        return contentRect;
    }

    public boolean isNeedsAutoFormatText() {
        // Auto-format only runs when it is enabled and a target format exists.
        return mNeedsAutoFormatText && mTextFormat != null;
    }

    /**
     * The target format is what onLayout in horizontal mode and autoJustTextFormat try to
     * reproduce.
     */
    public void setAutoFormatText(boolean needsAutoFormatText, TextFormat textFormat) {
        mNeedsAutoFormatText = needsAutoFormatText;
        this.mTextFormat = textFormat;
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void setAutoSizeTextTypeUniformWithConfiguration(int minTextSize,
                                                            int maxTextSize, int stepGranularity, int unit)
            throws IllegalArgumentException {
        // Horizontal mode hands sizing to the platform's uniform auto-size; vertical mode builds
        // its own table of sizes.
        if (!isVerticalMode()) {
            mNeedsAutoSizeText = true;
            super.setAutoSizeTextTypeUniformWithConfiguration(
                    minTextSize, maxTextSize, stepGranularity, unit);
            return;
        }
        final DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();

        float minPx = TypedValue.applyDimension(unit, minTextSize, displayMetrics);
        float maxPx = TypedValue.applyDimension(unit, maxTextSize, displayMetrics);
        float gramularity = TypedValue.applyDimension(unit, stepGranularity, displayMetrics);


        // Sizes run from min in granularity steps up to max; for example, 10 to 20 px in steps of
        // 3 gives floor(10 / 3) + 1 = 4 entries: 10, 13, 16 and 19.
        int numSizes = (int) Math.floor((maxPx - minPx) / gramularity) + 1;
        int[] autoSize = new int[numSizes];
        for (int i = 0; i < numSizes; ++i) {
            autoSize[i] = Math.round(minPx + (i * gramularity));
        }

        mNeedsAutoSizeText = true;
        mAutoSizeTextSizesInPx = autoSize;
        // Returns early while the view is unmeasured, and onLayout repeats the search once sizes
        // are known.
        autoJustTextSize();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Vertical auto-size is redone on every layout pass, because the available space may have
        // changed.
        if (isVerticalMode()) {
            autoJustTextSize();
        }
        if (!isVerticalMode() && isNeedsAutoFormatText()) {
            TextFormat textFormat = getTextFormat();
            // compareTo ranks a format greater when the text takes more room (more lines or
            // earlier breaks), so a result below zero means the text can grow.
            if (textFormat.compareTo(mTextFormat) <= 0) {
                if (textFormat.compareTo(mTextFormat) < 0) {
                    // Grows by one pixel for each layout; setTextSize requests another layout, so
                    // the size climbs until the format matches or exceeds the target.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() + 1);
                }
                return;
            }
            int minPX = 0;
            // Builds the candidates 0 through ceil(current size) px; for example, 14.5 px gives 16
            // sizes, 0 to 15, searched downward from 15.
            int n = (int) Math.ceil(getTextSize()) - minPX + 1;
            int[] sizes = new int[n];
            for (int i = 0; i < n; ++i) {
                sizes[i] = minPX + i;
            }
            mAutoSizeTextSizesInPx = sizes;
            int size = autoJustTextFormat(mAutoSizeTextSizesInPx.length - 1, 0);
            // The index is clamped because autoJustTextFormat can return one past the end or -1.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, mAutoSizeTextSizesInPx[
                    Math.max(Math.min(size, mAutoSizeTextSizesInPx.length - 1), 0)]);
        }
    }

    /**
     * Binary search over mAutoSizeTextSizesInPx, which must be ascending, for the largest size at
     * which every column is shown. If no size fits, r ends at -1 and the index is clamped to 0,
     * the smallest size. Each probe replaces mVerticalStaticLayout, so after the loop it holds the
     * last probed size. It is then rebuilt at the chosen size: by setRawTextSize when that differs
     * from the paint's current size, else here.
     */
    private void autoJustTextSize() {
        // The sizes stay null when auto-size was configured in horizontal mode.
        if (!mNeedsAutoSizeText || mAutoSizeTextSizesInPx == null
                || mAutoSizeTextSizesInPx.length <= 0 || getMeasuredWidth() <= 0
                || getMeasuredHeight() <= 0) {
            return;
        }
        int n = 0;
        int r = mAutoSizeTextSizesInPx.length - 1;
        RectF availableSpace = new RectF(0, 0,
                getMeasuredWidth() - getTotalPaddingLeft() - getTotalPaddingRight(),
                getMeasuredHeight() - getExtendedPaddingBottom() - getExtendedPaddingTop());

        // No room for content after padding, so the current size is kept.
        if (availableSpace.right <= 0 || availableSpace.bottom <= 0) return;

        // Binary search for the largest size that still fits; ends with r at that index
        while (n <= r) {
            // Example with sizes 10, 13, 16 and 19 where only 10 and 13 fit: m=1 fits (n=2), m=2
            // fails (r=1), and the loop ends with r=1, which is 13.
            int m = (n + r) / 2;
            if (suggestedSizeFitsInSpace(mAutoSizeTextSizesInPx[m], availableSpace)) {
                n = m + 1;
            } else {
                r = m - 1;
            }
        }
        // When auto-format is on, the format search starts at the fitting index and its result is
        // capped at r, so it never picks a size larger than the one that fits.
        int size = Math.max(0, Math.min(autoJustTextFormat(r, 0), r));
        if (size >= 0 && size < mAutoSizeTextSizesInPx.length) {
            if (getTextSize() != mAutoSizeTextSizesInPx[size]) {
                // A PX conversion returns the value unchanged, so this passes the table entry
                // straight to the paint.
                setRawTextSize(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_PX, mAutoSizeTextSizesInPx[size],
                        getContext().getResources().getDisplayMetrics()));
            } else {
                reMeasureText(getMeasuredWidth(), getMeasuredHeight());
            }
        }
        // Keeps auto-size active for later onLayout passes.
        mNeedsAutoSizeText = true;
    }

    /**
     * Walks indices from n down to r: it returns the first exact format match, or the index just
     * above the first size that turns out too small, and returns r - 1 if every size is too large.
     */
    private int autoJustTextFormat(int n, int r) {
        if (!isNeedsAutoFormatText() || mTextFormat == null) {
            return n;
        }
        while (n >= r) {
            int size = fitForTextFormat(mAutoSizeTextSizesInPx[n]);
            if (size < 0) {
                --n;
            } else if (size == 0) {
                return n;
            } else {
                return ++n;
            }
        }
        return n;
    }

    private void setRawTextSize(float size) {
        // Sets the paint directly instead of calling setTextSize, so mNeedsAutoSizeText is not
        // cleared.
        if (size != getPaint().getTextSize()) {
            getPaint().setTextSize(size);
            boolean isInLayout = Build.VERSION.SDK_INT >= 18 ? isInLayout() : false;
            // Rebuilds the vertical layout with the real paint, replacing the one left by the last
            // probe.
            reMeasureText(getMeasuredWidth(), getMeasuredHeight());
            // Inside a layout pass, forceLayout only marks the view for the next pass rather than
            // issuing a new request.
            if (!isInLayout) {
                requestLayout();
            } else {
                forceLayout();
            }
            invalidate();
        }
    }


    /**
     * Lays the text out at the given size and reports how its format compares with the target.
     * Vertical mode probes on the scratch paint; horizontal mode changes getPaint() itself, so the
     * caller must set the final size afterwards.
     */
    private int fitForTextFormat(int size) {
        if (isVerticalMode()) {
            if (mTempTextPaint == null) {
                mTempTextPaint = new TextPaint();
            } else {
                mTempTextPaint.reset();
            }
            mTempTextPaint.set(getPaint());
            mTempTextPaint.setTextSize(size);
            mVerticalStaticLayout = new VerticalStaticLayout(getText(),
                    mTempTextPaint,
                    getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                    getMeasuredHeight() - getPaddingTop() - getPaddingBottom(),
                    getLineSpacingMultiplier(),
                    getLineSpacingExtra(),
                    getCJKVerticalSpacingMultiplier(),
                    getCJKVerticalLineSpacingExtra());
        } else {
            getPaint().setTextSize(size);
            // TextView's non-public layout builder is looked up through the name cache so that
            // getLayout() reflects the probed size.
            Method  method = getTextViewMethod("makeNewLayout", new Class[]{Integer.TYPE,
                    Integer.TYPE, BoringLayout.Metrics.class, BoringLayout.Metrics.class,
                    Integer.TYPE, Boolean.TYPE});
            try {
                // Without the hidden method the layout stays at the previous size.
                if (method != null) method.invoke(this, getWidth() - getPaddingLeft() - getPaddingRight(), 0,
                        null, null, getWidth() - getPaddingLeft()
                                - getPaddingRight(), false);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        // Returns 1 when the text is smaller than the target (it could grow), -1 when it is larger
        // and 0 when it matches.
        return getTextFormat().compareTo(mTextFormat) < 0 ? 1 : getTextFormat().compareTo(mTextFormat) > 0 ? - 1 : 0;
    }

    /**
     * A size fits when the layout shows every column; as a side effect, mVerticalStaticLayout is
     * left at this probed size.
     */
    private boolean suggestedSizeFitsInSpace(int suggestedSizeInPx, RectF availableSpace) {
        if (mTempTextPaint == null) {
            mTempTextPaint = new TextPaint();
        } else {
            mTempTextPaint.reset();
        }
        mTempTextPaint.set(getPaint());
        mTempTextPaint.setTextSize(suggestedSizeInPx);
        mVerticalStaticLayout = new VerticalStaticLayout(getText(),
                mTempTextPaint,
                getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                getMeasuredHeight() - getPaddingTop() - getPaddingBottom(),
                getLineSpacingMultiplier(),
                getLineSpacingExtra(),
                getCJKVerticalSpacingMultiplier(),
                getCJKVerticalLineSpacingExtra());
        return mVerticalStaticLayout.getShowedLineCount() >= mVerticalStaticLayout.getLineCount();
    }


    /**
     * With resetAutoSize false, the size changes while auto-size stays enabled.
     */
    public void setTextSize(int unit, float size, boolean resetAutoSize) {
        super.setTextSize(unit, size);
        if (resetAutoSize) {
            mNeedsAutoSizeText = false;
        }
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Any ordinary size change disables vertical auto-size, including the one-pixel growth
        // from auto-format.
        mNeedsAutoSizeText = false;
    }

    @Override
    @SuppressLint("DrawAllocation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // In vertical mode, the platform measurement is replaced with the extent of the vertical
        // layout.
        if (mIsVerticalMode) {
            initDimentionsOnMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension((int) mTMeasuredWidth, (int) mTMeasuredHeight);
        }
    }

    /**
     * Takes the view's outer dimensions; padding is subtracted here before the layout is built.
     */
    public void reMeasureText(int maxWidth, int maxHeight) {
        mVerticalStaticLayout = new VerticalStaticLayout(getText(),
                getPaint(),
                maxWidth - getPaddingLeft() - getPaddingRight(),
                maxHeight - getPaddingTop() - getPaddingBottom(),
                getLineSpacingMultiplier(),
                getLineSpacingExtra(),
                getCJKVerticalSpacingMultiplier(),
                getCJKVerticalLineSpacingExtra());
    }

    /**
     * An UNSPECIFIED dimension is unbounded for the layout and then measured to the text extent.
     * Only horizontal padding is added to the content width; the height is taken from the layout
     * as is.
     */
    private void initDimentionsOnMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specModeH = MeasureSpec.getMode(widthMeasureSpec);
        int specModeV = MeasureSpec.getMode(heightMeasureSpec);

        int specSizeH = MeasureSpec.getSize(widthMeasureSpec);
        int specSizeV = MeasureSpec.getSize(heightMeasureSpec);

        // UNSPECIFIED maps to MAX_VALUE; subtracting padding from that cannot overflow.
        int suggestMaxWidth = specModeH == MeasureSpec.UNSPECIFIED ?
                Integer.MAX_VALUE : specSizeH;
        int suggestMaxHeight = specModeV != MeasureSpec.UNSPECIFIED ?
                specSizeV : Integer.MAX_VALUE;

        mVerticalStaticLayout = new VerticalStaticLayout(getText(),
                getPaint(),
                suggestMaxWidth - getPaddingLeft() - getPaddingRight(),
                suggestMaxHeight - getPaddingTop() - getPaddingBottom(),
                getLineSpacingMultiplier(),
                getLineSpacingExtra(),
                getCJKVerticalSpacingMultiplier(),
                getCJKVerticalLineSpacingExtra());

        float realWidth  = mVerticalStaticLayout.getWidth();
        float realHeight = mVerticalStaticLayout.getHeight();

        int extra = getPaddingLeft() + getPaddingRight();

        realWidth += extra;

        float measuredHeight = realHeight;
        float measuredWidth  = realWidth;

        // Example: a layout 420 px tall under AT_MOST 300 measures 300, under EXACTLY 500 measures
        // 500, and under UNSPECIFIED keeps 420.
        if (specModeV == MeasureSpec.EXACTLY) {
            measuredHeight = specSizeV;
        } else if (specModeV == MeasureSpec.AT_MOST) {
            measuredHeight = Math.min(realHeight, specSizeV);
        }

        if (specModeH == MeasureSpec.EXACTLY) {
            measuredWidth = specSizeH;
        } else if (specModeH == MeasureSpec.AT_MOST) {
            measuredWidth = Math.min(realWidth, specSizeH);
        }
        mTMeasuredHeight = measuredHeight;
        mTMeasuredWidth = measuredWidth;
    }

    public void setCJKVerticalSpace(float add, float mutil) {
        mCJKspacingAdd = add;
        mCJKspacingMult = mutil;
        // A new layout pass is needed because the spacing only takes effect when the next measure
        // rebuilds the layout.
        requestLayout();
    }

    private float getCJKVerticalLineSpacingExtra() {
        return mCJKspacingAdd;
    }

    private float getCJKVerticalSpacingMultiplier() {
        return mCJKspacingMult;
    }

    /**
     * Returns the text as actually displayed. In vertical mode: with no column shown, only the
     * ellipsis hint; with some columns cut off, the shortened text; otherwise the full text. In
     * horizontal mode, with no layout yet, it returns an empty string.
     */
    public String getShowText() {
        if (isVerticalMode()) {
            int showedLineCount = mVerticalStaticLayout.getShowedLineCount();
            int lineCount = mVerticalStaticLayout.getLineCount();

            if (showedLineCount <= 0) {
                return String.valueOf(mEllipsisHint);
            } else if (showedLineCount < lineCount) {
                return getShowText(showedLineCount);
            } else {
                return getText().toString();
            }
        } else {
            if (getLayout() != null) {
                return getShowText(getLayout().getLineCount());
            }
        }
        return "";
    }

    public String getShowText(int showLineCount) {
        if (isVerticalMode()) {
            // The vertical branch takes the cut point from the layout's ellipsis count, not from
            // the argument, and adds the hint only when characters were dropped.
            return getText().subSequence(0, getText().length()
                    - mVerticalStaticLayout.getEllipsisCount()).toString()
                    + (mVerticalStaticLayout.getEllipsisCount() > 0 ? mEllipsisHint : "");
        } else {
            Layout layout = getLayout();
            if (layout != null) {
                int realLineCount = layout.getLineCount();
                if (realLineCount <= 0) {
                    return getText().toString();
                }
                int ellipsisCount = layout.getEllipsisCount(realLineCount - 1);
                if (ellipsisCount > 0) {
                    // Example: when the last line ends at 50 with 5 characters ellipsized, the
                    // first 45 characters are kept and the suffix character is added.
                    int ellipStart = layout.getLineEnd(realLineCount - 1) - ellipsisCount;
                    return (ellipStart > 0 ? getText().subSequence(0, ellipStart) : "") + "\u2026";
                }
            }
            return getText().toString();
        }
    }

    public int getDrawableMask() {
        return mDrawableMask;
    }


    public void setDrawableMask(@DrawableRes int drawableMask) {
        // A single-argument call defaults to the drawable overlay mode.
        setDrawableMask(drawableMask, ShaderUtils.ANIM_MODE);
    }

    /**
     * No-op when neither value changes. Otherwise the mask is rebuilt before the next draw.
     * ANIM_MODE overlays a drawable, and SHADER_MODE sets a text color or a paint shader.
     */
    public void setDrawableMask(@DrawableRes int drawableMask, @ShaderUtils.IShaderMode int shaderMode) {
        if (mDrawableMask == drawableMask && mShaderMode == shaderMode) {
            return;
        }
        mShaderMode = shaderMode;
        mDrawableMask = drawableMask;
        // Cleared so that initMaskDrawable rebuilds the drawable for the new resource.
        mMaskDrawable = null;
        // Deferred until just before drawing, so the view size and content rect are known when the
        // mask is built.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                initMaskDrawable();
                getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    @SuppressLint("ResourceType")
    private void initMaskDrawable() {
        if (getDrawableMask() == -1) {
            return;
        }
        // If the content rect was never computed, the whole view is used.
        if (mContentRect.equals(CONTENT_INITIAL_RECT)) {
            mContentRect.set(0, 0, getWidth(), getHeight());
        }

        if (mShaderMode == ShaderUtils.ANIM_MODE && mMaskDrawable == null) {
            mMaskDrawable = AodDrawables.getDrawableForMask(getContext(), getDrawableMask());
            // SRC_IN keeps the drawable only where text pixels already exist in the layer that
            // onDraw opens, so the drawable colours the glyphs.
            mMaskDrawable.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            mMaskDrawable.setBounds(mContentRect);
        } else if (mShaderMode == ShaderUtils.SHADER_MODE) {
            mMaskDrawable = null;
            // In shader mode a pure colour becomes the text colour; any other resource becomes a
            // shader sized to the current content rect.
            if(AodDrawables.isPureColor(mDrawableMask)) {
                setTextColor(getContext().getColor(mDrawableMask));
            }
            else {
                Shader shader = ShaderUtils.getShader(getContext(), mDrawableMask, getContentRect());
                getPaint().setShader(shader);
            }
        }
    }

    public Drawable getGradientOverlayDrawable() {
        return mMaskDrawable;
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onDraw(Canvas canvas) {
        // All drawing goes into an offscreen layer, so the SRC_IN mask combines only with this
        // view's own text.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        int layer2 = 0;
        if (mScale != -1) {
            layer2 = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            if (Utils.isLayoutRtl()) {
                // In RTL the scale pivots on the right edge so the content stays anchored there;
                // otherwise it pivots on the top-left corner.
                canvas.scale(mScale, mScale, getWidth(), 0);
            } else {
                canvas.scale(mScale, mScale);
            }
        }


        final TextPaint textPaint = getPaint();
        if (mIsVerticalMode) {
            final int showLinesCount = mVerticalStaticLayout.getShowedLineCount();
            final int lineCount = mVerticalStaticLayout.getLineCount();

            if (lineCount == 0) {
                // Restoring to the outer layer also drops the scale layer if one was saved.
                canvas.restoreToCount(layer);
                return;
            }

            textPaint.setColor(getCurrentTextColor());
            textPaint.drawableState = getDrawableState();

            Paint.FontMetricsInt fmi = textPaint.getFontMetricsInt();

            // Only the text that fits is drawn, including the ellipsis hint when text is cut.
            char[] buffer = getShowText().toCharArray();

            int cnt = 0;
            canvas.save();

            float remainder = mVerticalStaticLayout.getWidth(mVerticalStaticLayout.getShowedLineCount());
            float lineWidth = mVerticalStaticLayout.getLineMaxWidth();

            float top = 0;
            float left = 0;
            float right = 0;

            // left is where the first (rightmost) column starts; with any other horizontal gravity
            // it stays 0.
            if ((getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) ==
                    Gravity.RIGHT) {
                right = getWidth() - getPaddingRight();
                left = right - lineWidth;
            } else if ((getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) ==
                    Gravity.LEFT) {
                right = remainder + getPaddingLeft();
                left = right - lineWidth;
            } else if ((getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) ==
                    Gravity.CENTER_HORIZONTAL) {
                left = ((getWidth() + getPaddingLeft()
                        - getPaddingRight()) + remainder) / 2.0f - lineWidth;
            }

            top = getCurLineBeginY(0);

            // Gap between columns; for example, multiplier 1.2, column width 40 and extra 4 give
            // 12, so each new column starts 52 px further left.
            float lineSpace = (getLineSpacingMultiplier() - 1.0f) * lineWidth + getLineSpacingExtra();

            int n = 0;
            while (cnt < buffer.length) {

                // Works in code points so that surrogate pairs such as emoji are drawn as one
                // unit.
                int chr = Character.codePointAt(buffer, cnt);

                int codeunits = Character.charCount(chr);

                boolean rotate = needRotate(chr);

                int saveCount = canvas.save();
                if (rotate) {
                    // Rotated characters turn 90 degrees around the character's own origin, so
                    // Latin text runs down the column.
                    canvas.rotate(90, left, top);
                }
                String shownText = new String(buffer);
                float[] wh = mVerticalStaticLayout.getCharWH(shownText, cnt);

                // Upright glyphs use top minus the (negative) ascent so the glyph's top edge sits
                // at top; upright x is shifted right by half the layout's descent and clamped at
                // 0.
                canvas.drawText(buffer, cnt, codeunits,
                        Math.max(0.0f, rotate ? left :
                                mVerticalStaticLayout.getDescent() / 2 + left),
                        top - (rotate ? fmi.descent : fmi.ascent),
                        textPaint);
                canvas.restoreToCount(saveCount);

                int charStart = cnt;
                cnt += codeunits;

                if (cnt < buffer.length) {
                    // Moves to the next column once the layout's break index for this column is
                    // passed; drawing stops when the next column is not shown.
                    if (charStart + 1 > mVerticalStaticLayout.getLineBreak(n) && n + 1 < lineCount) {
                        if (++n < showLinesCount) {
                            left = left - (lineSpace + lineWidth);
                            top = getCurLineBeginY(n);
                        } else {
                            break;
                        }
                    } else {
                        float charSpaceMul = mVerticalStaticLayout.getCharSpacingMultiplier(rotate);
                        float charSpaceExtra = mVerticalStaticLayout.getCharSpacingExtra(rotate);

                        // Example: a character 30 px tall with multiplier 1 and extra 2 advances
                        // top by 32, or by only 30 when the next character's orientation differs.
                        float charSpace = (charSpaceMul - 1.0f) * wh[1] + charSpaceExtra;
                        float charAdvance = wh[1];
                        // Spacing only applies between characters of the same orientation
                        if (rotate == needRotate(Character.codePointAt(buffer, cnt))) {
                            charAdvance = charSpace + charAdvance;
                        }
                        top += charAdvance;
                    }
                }
            }
            canvas.restore();

            // The mask is drawn after the text, in the same layer, so that SRC_IN applies to it.
            if (null != mMaskDrawable) {
                mMaskDrawable.draw(canvas);
            }
        } else {
            super.onDraw(canvas);
            if (null != mMaskDrawable) {
                mMaskDrawable.draw(canvas);
            }
        }
        if (mScale != -1) {
            canvas.restoreToCount(layer2);
        }
        canvas.restoreToCount(layer);
    }

    /**
     * Returns the top y of a column: padding top for TOP, bottom-aligned for BOTTOM, centred for
     * CENTER_VERTICAL, otherwise 0. For example, height 400, padding 10 and 10 and a column 200
     * tall give (390 + 10 - 200) / 2 = 100.
     */
    private float getCurLineBeginY(int curLineIndex) {
        if ((getGravity() & Gravity.VERTICAL_GRAVITY_MASK) ==
                Gravity.TOP) {
            return getPaddingTop();
        } else if ((getGravity() & Gravity.VERTICAL_GRAVITY_MASK) ==
                Gravity.BOTTOM) {
            return getHeight() - getPaddingBottom() - mVerticalStaticLayout.getHeight(curLineIndex);
        } else if ((getGravity() & Gravity.VERTICAL_GRAVITY_MASK) ==
                Gravity.CENTER_VERTICAL) {
            return ((getHeight() - getPaddingBottom())
                    + getPaddingTop() - mVerticalStaticLayout.getHeight(curLineIndex)) / 2.0f;
        }
        return 0;
    }

    /**
     * CJK, emoji, control characters and the ellipsis hint stay upright; everything else is drawn
     * rotated.
     */
    private boolean needRotate(int chr) {
        return !Utils.isCJKCharacter(chr) && !Utils.isEmojiCharacter(chr) &&
                !Utils.isControlCharactor(chr) &&
                chr != Character.codePointAt(new String(mEllipsisHint + ""), 0);
    }

    public void setVerticalMode(boolean isVerticalMode) {
        mIsVerticalMode = isVerticalMode;
        // Measuring and drawing both branch on this flag, so a new layout pass is requested.
        requestLayout();
    }

    public boolean isVerticalMode() {
        return mIsVerticalMode;
    }

    /**
     * Snapshots line count and line ends for comparison. The horizontal branch expects getLayout()
     * to be non-null, and the vertical branch leaves lineEnds null when no column is shown.
     */
    public TextFormat getTextFormat() {
        TextFormat textFormat = new TextFormat();
        if (!isVerticalMode()) {
            Layout layout = getLayout();
            int realLineCount = layout.getLineCount();
            textFormat.lineEnds = new int[realLineCount];
            int ellipsisCount = layout.getEllipsisCount(realLineCount - 1);
            int ellipsisEnd = layout.getLineEnd(realLineCount - 1);
            for (int i = 0; i < realLineCount; i++) {
                textFormat.lineEnds[i] = layout.getLineEnd(i);
            }
            if (ellipsisCount > 0) {
                // When the last line is ellipsized, its end is recorded one past the ellipsis
                // start, so that cut text compares differently from text that ends naturally.
                textFormat.lineEnds[realLineCount - 1] = layout.getLineStart(realLineCount - 1) + layout.getEllipsisStart(realLineCount - 1) + 1;
            }
            textFormat.lineCount = realLineCount;
        } else {
            textFormat.lineCount = mVerticalStaticLayout.getShowedLineCount();
            if (textFormat.lineCount > 0) {
                textFormat.lineEnds = new int[textFormat.lineCount];
                for (int i = 0; i < textFormat.lineCount; i++) {
                    textFormat.lineEnds[i] = mVerticalStaticLayout.getLineBreak(i);
                }
                // The last shown column ends at the text length, minus the one character the
                // ellipsis hint takes when text is cut.
                textFormat.lineEnds[textFormat.lineCount - 1] = getText().length() - (mVerticalStaticLayout.getEllipsisCount() > 0 ? 1 : 0);
            }
        }
        return textFormat;
    }

    /**
     * Shared across instances and keyed by name alone, so a second lookup under the same name
     * returns the first method found, whatever its parameter types.
     */
    private static ConcurrentHashMap<String, Method> sTextViewMethodByNameCache =
            new ConcurrentHashMap<>();

    /**
     * Return cached TextView method by specified name, or null if not found
     */
    @Nullable
    private Method getTextViewMethod(@NonNull String methodName, Class<?>[] parameterTypes) {
        // Any lookup failure is swallowed and returns null without caching, so a later call tries
        // the lookup again.
        try {
            Method method = sTextViewMethodByNameCache.get(methodName);
            if (null == method) {
                method = TextView.class.getDeclaredMethod(methodName, parameterTypes);
                if (null != method) {
                    method.setAccessible(true);
                    sTextViewMethodByNameCache.put(methodName, method);
                }
            }
            return method;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Line layout used as the auto-format target: lineCount lines whose end offsets are stored in
     * lineEnds.
     */
    public static class TextFormat implements Comparable<TextFormat> {
        public int lineCount;
        public int[] lineEnds;

        @Override
        public int compareTo(TextFormat o) {
            // More lines rank greater. With equal counts, an earlier break ranks greater; for
            // example, ends [10, 20] against [12, 20] return 1.
            if (lineCount < o.lineCount) {
                return -1;
            } else if (lineCount > o.lineCount) {
                return 1;
            } else {
                for (int i = 0; i < lineEnds.length; i++) {
                    if (lineEnds[i] < o.lineEnds[i]) {
                        return 1;
                    } else if (lineEnds[i] > o.lineEnds[i]) {
                        return -1;
                    }
                }
            }
            return 0;
        }
    }
}
