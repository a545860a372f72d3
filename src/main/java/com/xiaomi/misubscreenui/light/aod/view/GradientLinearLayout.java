/*
 * Draws its children into an offscreen layer. If an overlay drawable is set, it then paints that
 * drawable over them with SRC_IN, so the overlay shows only where children drew and takes their
 * alpha. The overlay is stretched to the view's bounds on every draw. The setter does not
 * invalidate, so a new drawable appears from the next draw.
 */
package com.xiaomi.misubscreenui.light.aod.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class GradientLinearLayout extends LinearLayout {

    private Drawable mGradientOverlayDrawable;

    public GradientLinearLayout(Context context) {
        super(context);
    }

    public GradientLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GradientLinearLayout(Context context, @Nullable AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GradientLinearLayout(Context context, @Nullable AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The layer isolates the children's pixels, so SRC_IN keys only on them and not on
        // whatever lies beneath this view.
        int sc = canvas.saveLayer(0.0F, 0.0F, getWidth(), getHeight(),
                null);
        super.dispatchDraw(canvas);
        if (mGradientOverlayDrawable != null) {
            mGradientOverlayDrawable.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            mGradientOverlayDrawable.setBounds(0, 0, getWidth(), getHeight());
            mGradientOverlayDrawable.draw(canvas);
        }
        // Restoring composites the layer, with the overlay already applied, back onto the parent
        // canvas.
        canvas.restoreToCount(sc);
    }

    public void setGradientOverlayDrawable(Drawable drawable) {
        mGradientOverlayDrawable = drawable;
    }

    public Drawable getGradientOverlayDrawable() {
        return mGradientOverlayDrawable;
    }
}
