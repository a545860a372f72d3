/*
 * Lays text out in vertical columns. Characters stack downward until the next one would pass
 * maxHeight or a newline appears, and then a new column starts. The constructor measures
 * everything once; the getters only read the arrays and totals filled in then. The total width
 * counts every column at the widest glyph plus line spacing, and columns are dropped from the end
 * until it fits maxWidth. getEllipsisCount then works out and caches how many trailing characters
 * are hidden.
 */
package com.xiaomi.misubscreenui.light.aod.view;

import android.graphics.Paint;
import android.text.TextPaint;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.xiaomi.misubscreenui.light.aod.util.Utils;

public class VerticalStaticLayout {
    private CharSequence mText;
    private int mMaxWidth, mMaxHeight;
    private float mSpacingMult, mSpacingAdd;
    /**
     * Holds one entry per column: the index of the column's last character, or of the newline that
     * ended it. The arrays have text length + 1 slots because each character opens at most one
     * column.
     */
    private int[] mLineBreakIndex;
    private int mWidth;
    private int mStart, mEnd;
    private float[] mLineWidths;
    private float[] mLineHeights;
    private float mLineMaxWidth, mLineMaxHeight;
    private int mLineCount;
    private TextPaint mPaint;
    private float mCJKspacingAdd = 0;
    private float mCJKspacingMult = 1;
    private int mShowedLineCount = 0;
    private float mTotalWidth;
    private Paint.FontMetricsInt mFontMetricsInt;
    private int mDescent = 0;
    /**
     * -1 means getEllipsisCount has not yet computed and cached its result.
     */
    private int mEllipseCount = -1;

    private char mEllipsisHint = '\ufe19';

    public VerticalStaticLayout(@NonNull CharSequence text, @NonNull TextPaint paint,
                                @IntRange(from = 0) int maxWidth, @IntRange(from = 0) int maxHeight,
                                float spacingmult, float spacingAdd,
                                float CJKspacingMult, float CJKspacingAdd) {
        mText = text;
        mPaint = paint;
        mMaxHeight = maxHeight;
        mMaxWidth = maxWidth;
        mSpacingMult = spacingmult;
        mSpacingAdd = spacingAdd;
        mCJKspacingAdd = CJKspacingAdd;
        mCJKspacingMult = CJKspacingMult;
        mFontMetricsInt = mPaint.getFontMetricsInt();
        mEllipseCount = -1;
        measureDimentions();
    }

    private void measureDimentions() {
        float lastHeight = 0.0f;
        float lastCharHeight = 0.0f;
        mLineMaxHeight = 0.0f;
        mLineCount = 0;

        mLineWidths = new float[mText.length() + 1];
        mLineBreakIndex = new int[mText.length() + 1];
        mLineHeights = new float[mText.length() + 1];
        int currIdx = 0;
        // 1 until the first character has been placed
        int lastIdx = 1;
        int lastCharSize = 1;

        boolean lastRotate = false;

        mLineMaxWidth = 0.0f;

        for (int i = 0; i < mText.length(); ) {
            int codePoint = Character.codePointAt(mText, i);
            int charSize = Character.charCount(codePoint);

            float charH, charW;
            boolean curRotate = needRotate(codePoint);
            if (curRotate) {
                charH = mFontMetricsInt.descent - mFontMetricsInt.ascent;
                charW = mPaint.measureText(mText, i, i + charSize);
                mDescent = mFontMetricsInt.descent;
            } else {
                if (mText.charAt(i) == '\n') {
                    charH = 0;
                    charW = mPaint.measureText("\u7C73");
                } else {
                    charW = mPaint.measureText(mText, i, i + charSize);
                    charH = mFontMetricsInt.descent - mFontMetricsInt.ascent;
                }
            }

            // The gap comes from the previous character's height: (multiplier - 1) × height +
            // extra. Example: height 40, CJK multiplier 1.0 and extra 4 give 4 between two CJK
            // characters; two rotated characters use 1.2 and get 8 + 4 = 12.
            float charSpaceAdd = 0;
            if (lastIdx == 0) {
                charSpaceAdd += (getCharSpacingMultiplier(curRotate) - 1) * lastCharHeight;
                charSpaceAdd += getCharSpacingExtra(curRotate);
            }

            float addHeight = charH;
            if (lastIdx == 0 && lastRotate == curRotate) addHeight += charSpaceAdd;
            // Example: maxHeight 100, characters 40 tall, no spacing. The first two fill 80 and
            // the third would reach 120, so column 0 closes at 80 with its break at the second
            // character, and column 1 starts at 40. A newline closes the column and opens the next
            // at height 0.
            if (lastHeight + addHeight > mMaxHeight || mText.charAt(i) == '\n') {
                if (mLineMaxHeight < lastHeight) mLineMaxHeight = lastHeight;
                mLineHeights[currIdx] = Math.min(lastHeight, mMaxHeight);
                if (mText.charAt(i) == '\n') {
                    mLineBreakIndex[currIdx] = i;
                } else {
                    mLineBreakIndex[currIdx] = i - lastCharSize;
                }
                mWidth += mLineWidths[currIdx];
                ++currIdx;
                lastHeight = charH;
            } else {
                lastHeight += addHeight;
                if (mLineMaxHeight < lastHeight) mLineMaxHeight = lastHeight;
                lastIdx = 0;
            }
            // A column's width is its widest glyph; a newline counts as the reference glyph's
            // width in the column it opens.
            if (mLineWidths[currIdx] < charW) {
                mLineWidths[currIdx] = charW;
                mLineMaxWidth = Math.max(mLineWidths[currIdx], mLineMaxWidth);
            }
            lastCharHeight = charH;
            lastRotate = curRotate;
            lastCharSize = charSize;
            i += charSize;
            // The final character closes the last column here, since no later character triggers a
            // break.
            if (i >= mText.length()) { // last character
                mWidth += mLineWidths[currIdx];
                mLineHeights[currIdx] = Math.min(lastHeight, mMaxHeight);
            }
        }

        // Empty text leaves mLineCount at 0 and every width at 0.
        if (mText.length() > 0) {
            mLineCount = currIdx + 1;
            mLineBreakIndex[currIdx] = mText.length() - lastCharSize;
        }
        // With several columns, the per-column sum is replaced by the uniform width.
        if (mLineCount > 1) mWidth = (int) getWidth(mLineCount);
        mTotalWidth = mWidth;
        mShowedLineCount = getShowedLineN();
    }

    /**
     * Drops columns from the end until the total fits mMaxWidth, storing each trial width in
     * mTotalWidth. Example: widest glyph 30, spacing multiplier 1, add 10; three columns need 110,
     * so with maxWidth 80 two columns (70) are returned.
     */
    public int getShowedLineN() {
        int showLine = mLineCount;
        while (mTotalWidth > mMaxWidth && showLine > 0) {
            mTotalWidth = getWidth(--showLine);
        }
        return showLine;
    }

    public float getWidth(int lineCount) {
        return getWidth(lineCount, mLineMaxWidth);
    }

    /**
     * n columns need n × lineWidth plus (n - 1) gaps of (spacingMult - 1) × lineWidth +
     * spacingAdd; zero columns need 0.
     */
    private float getWidth(int lineCount, float lineWidth) {
        float width = 0;
        float lineIntervel = (mSpacingMult - 1) * lineWidth + mSpacingAdd;
        if (lineCount >= 1) {
            width = lineWidth;
            for (int i = 1; i < lineCount; ++i) {
                width += lineIntervel + lineWidth;
            }
        }
        return width;
    }

    /**
     * Counts everything except CJK, emoji, control characters and the ellipsis hint as rotated. In
     * measuring, this changes only the spacing multiplier and the recorded descent.
     */
    private boolean needRotate(int codePoint) {
        return !(Utils.isCJKCharacter(codePoint) ||
                Utils.isEmojiCharacter(codePoint) ||
                Utils.isControlCharactor(codePoint) ||
                codePoint == Character.codePointAt("" + mEllipsisHint, 0));
    }

    /**
     * Every column reports the same widest-glyph width, whatever l is.
     */
    public float getLineWidth(int l) {
        return mLineMaxWidth;
    }

    public float getLineMaxWidth() {
        return mLineMaxWidth;
    }

    public float getHeight() {
        return mLineMaxHeight;
    }

    public float getWidth() {
        return mTotalWidth;
    }

    public int getShowedLineCount() {
        return mShowedLineCount;
    }

    public int getLineCount() {
        return mLineCount;
    }

    public float getHeight(int l) {
        return l < mLineHeights.length && l >= 0 ? mLineHeights[l] : 0;
    }

    public int getLineLeft(int l) {
        return 0;
    }

    public int getLineRight(int l) {
        return 0;
    }

    public int getLineBreak(int l) {
        return l < mLineBreakIndex.length && l >= 0 ? mLineBreakIndex[l] : 0;
    }

    public int[] getLineBreaks() {
        return mLineBreakIndex;
    }

    public float getCharSpacingExtra(boolean verticalCharactor) {
        return mCJKspacingAdd;
    }

    public float getCharSpacingMultiplier(boolean verticalCharactor) {
        return verticalCharactor ? mCJKspacingMult + 0.2f : mCJKspacingMult;
    }

    // Returns the number of trailing characters that are cut off and replaced by the
    // ellipsis. Returns 0 when all lines are shown.
    public int getEllipsisCount() {
        if (mEllipseCount != -1)
            return mEllipseCount;
        if (getShowedLineCount() >= getLineCount()) {
            mEllipseCount = 0;
            return mEllipseCount;
        }

        // charHeight reserves room for one upright character with spacing. If the last shown
        // column cannot fit it, characters are taken off that column's end, never past its start,
        // until it fits. Example: 20 characters, one shown column ending at index 4, height 100,
        // maxHeight 100, charHeight 40: removing index 4 leaves 60, 60 + 40 fits, so 20 - 4 = 16.
        Paint.FontMetricsInt fmi = mPaint.getFontMetricsInt();
        int charHeight = (int) ((fmi.descent - fmi.ascent) *
                getCharSpacingMultiplier(false) + getCharSpacingExtra(false));
        int cutIdx = getLineBreak(getShowedLineCount() - 1);
        float prevAccuHeight = getHeight(getShowedLineCount() - 1);
        if (prevAccuHeight + charHeight > mMaxHeight) {
            int minIdx = Math.max(0, getLineBreak(getShowedLineCount() - 2) > 0 ?
                    getLineBreak(getShowedLineCount() - 2) + 1 : 0);
            while (cutIdx > minIdx) {
                cutIdx = reverseSearchCharStartIndex(cutIdx);
                if (cutIdx < 0) {
                    cutIdx = 0;
                    break;
                }
                prevAccuHeight -= getCharWH(mText, cutIdx)[1];
                if (prevAccuHeight + charHeight <= mMaxHeight) break;
                cutIdx--;
            }
        }
        mEllipseCount = Math.max(mText.length() - cutIdx, 0);
        return mEllipseCount;
    }

    /**
     * Moves from a low surrogate back to its high surrogate. Otherwise it walks back over
     * non-newline control characters and returns -1 if only those precede.
     */
    private int reverseSearchCharStartIndex(int currIdx) {
        int tmpIdx = currIdx;
        if (tmpIdx > 0 && Character.isLowSurrogate(mText.charAt(tmpIdx))) {
            --tmpIdx;
        } else {
            while (tmpIdx >= 0 && Utils.isControlCharactorNoLf(mText.charAt(tmpIdx))) {
                --tmpIdx;
            }
        }
        return tmpIdx;
    }

    /**
     * Measures one code point the same way measureDimentions does and returns {width, height}; a
     * newline has height 0.
     */
    public float[] getCharWH(CharSequence text, int index) {
        float charH, charW;
        float[] result = {0, 0};

        int codePoint = Character.codePointAt(text, index);
        int charSize = Character.charCount(codePoint);
        boolean curRotate = needRotate(codePoint);
        if (curRotate) {
            charH = mFontMetricsInt.descent - mFontMetricsInt.ascent;
            charW = mPaint.measureText(text, index, index + charSize);
            mDescent = mFontMetricsInt.descent;
        } else {
            if (text.charAt(index) == '\n') {
                charH = 0;
                charW = mPaint.measureText("\u7C73");
            } else {
                charW = mPaint.measureText(text, index, index + charSize);
                charH = mFontMetricsInt.descent - mFontMetricsInt.ascent;
            }
        }
        result[0] = charW;
        result[1] = charH;
        return result;
    }

    /**
     * Returns the font descent once any rotated character has been measured, and 0 before that.
     */
    public int getDescent() {
        return mDescent;
    }
}
