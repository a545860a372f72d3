/*
 * A VerticalTextView that holds a square flag set by callers and can capture itself as a bitmap.
 */
package com.xiaomi.misubscreenui.light.aod.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class SquareVerticalTextView extends VerticalTextView {
    private boolean mIsSquare = false;
    private boolean mShouldReMeasureText = false;

    public SquareVerticalTextView(Context context) {
        super(context);
    }

    public SquareVerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareVerticalTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIsSquare(boolean isSquare) {
        mIsSquare = isSquare;
    }

    public Bitmap createNewPhoto() {
        // Draws the whole view into a new ARGB_8888 bitmap at its current size;
        // Bitmap.createBitmap throws when the width or height is zero, so the view must be laid
        // out first.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(),
                getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(canvas);
        return bitmap;
    }
}
