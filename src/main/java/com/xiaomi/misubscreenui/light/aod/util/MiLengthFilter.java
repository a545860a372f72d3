/*
 * Input filter that caps the weighted length of a text field at mMax: filter measures the existing
 * text with getRealCount, trims the incoming text to the room left using getKeepCharCount, and
 * tells the subclass through onExccedLimit whether anything was rejected.
 */
package com.xiaomi.misubscreenui.light.aod.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 输入字符数量相关类（中文/日文=3, 英文=1, 其他符号=1, 控制字符如\n, 不作为字符）
 */

public abstract class MiLengthFilter implements InputFilter {
    // 英文1中3比例
    private static final int CJK_TIMES_E = 3;
    private final int mMax;

    public MiLengthFilter(int max) {
        mMax = max;
    }

    public int getMax() {
        return mMax;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                               int dend) {
        int sourceCount = getRealCount(source, start, end);

        int destCount = getRealCount(dest, dstart, dend);
        int destAllCount = getRealCount(dest, 0, dest.length());

        // Room left is the maximum minus the weight of the text that survives the edit. E.g. max
        // 10, dest "abc", inserting "你好世" (weight 9): room is 7, so getKeepCharCount keeps "你好"
        // (weight 6) and the third character is dropped.
        int count = mMax - (destAllCount - destCount);
        if (count <= 0) {
            onExccedLimit(true);
            return "";
        }
        if (count >= sourceCount) {
            onExccedLimit(false);
            return null;  // keep original
        }
        onExccedLimit(true);
        int keep = getKeepCharCount(source, start, end, count);

        if (keep <= 0) {
            return "";
        }
        keep += start;
        // The kept text never ends on a lone high surrogate; if dropping it leaves nothing, the
        // whole input is rejected.
        if (Character.isHighSurrogate(source.charAt(keep - 1))) {
            --keep;
            if (keep == start) {
                return "";
            }
        }
        return source.subSequence(start, keep);
    }

    private int getRealCount(CharSequence cs, int start, int end) {
        int count = 0;
        for (int i = start; i < end; ) {
            int cp = Character.codePointAt(cs, i);
            i += Character.charCount(cp);
            if (Utils.isCJKCharacter(cp)) { // 汉字等 3
                count += CJK_TIMES_E;
            } else if (Utils.isControlCharactor(cp)) {
                // 控制字符不计数
            } else { // 算一个字符
                count++;
            }
        }
        return count;
    }

    // 获取limit之内的真正计算过的字数
    private int getKeepCharCount(CharSequence cs, int start, int end, int limit) {
        // Returns a char count, not a weight: the chars of the code points whose running weight
        // stays within limit, excluding the one that overshoots. The final 0 is reached only when
        // the whole range fits, which filter rules out by calling this only when the source is too
        // heavy.
        int count = 0;
        int chars = 0;
        for (int i = start; i < end; ) {
            int cp = Character.codePointAt(cs, i);
            int n = Character.charCount(cp);
            if (Utils.isCJKCharacter(cp)) { // 汉字等 3
                count += CJK_TIMES_E;
            } else if (Utils.isControlCharactor(cp)) {
                // 控制字符不计数
            } else { // 算一个字符
                count++;
            }
            if (count == limit) {
                return chars + n;
            }
            if (count > limit) {
                return chars;
            }
            chars += n;
            i += n;
        }
        return 0;
    }

    /**
     * 当到达某一数量超出界限后，处理
     */
    public abstract void onExccedLimit(boolean exceed);
}
