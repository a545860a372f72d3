/*
 * Draws a battery glyph scaled to the view's size. update clamps and stores the level and the
 * charging flags, then asks for a redraw. onDraw works out the stroke and cap size from the width
 * and height, outlines the body, fills it in proportion to the level and adds a black bolt while
 * charging.
 */
package com.xiaomi.misubscreenui.light.aod.battery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Battery glyph: an outline with a cap, filled to the level, and a bolt while charging.
 */
public class BatteryMeterIconView extends View {
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLevelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBoltPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final Path mBolt = new Path();
    private int mLevel;
    private boolean mCharging;
    private boolean mQuickCharging;
    private boolean mForThirdPart;

    public BatteryMeterIconView(Context context) {
        this(context, null);
    }

    public BatteryMeterIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.WHITE);
        mLevelPaint.setColor(Color.WHITE);
        mBoltPaint.setColor(Color.BLACK);
    }

    /**
     * Drawn for another app's window (the AOD): the glyph keeps a plain white frame there.
     */
    public void setForThirdPart(boolean forThirdPart) {
        mForThirdPart = forThirdPart;
        invalidate();
    }

    public void update(int level, boolean powerSave, boolean extremePowerSave, boolean quickCharging,
                       boolean charging, boolean wirelessCharging) {
        // The level is clamped so the fill never leaves the body: 130 draws full and -5 draws
        // empty.
        mLevel = Math.max(0, Math.min(100, level));
        mQuickCharging = quickCharging;
        mCharging = charging;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // There is nothing to draw until layout has given the view a size.
        if (w <= 0 || h <= 0) {
            return;
        }
        // The stroke is a tenth of the height but at least 1px, and the cap takes a twelfth of the
        // width; for example, 120x40 gives a stroke of 4 and a cap of 10.
        float stroke = Math.max(1f, h / 10f);
        float cap = w / 12f;
        mFramePaint.setStrokeWidth(stroke);
        mFramePaint.setColor(mForThirdPart ? Color.WHITE : Color.LTGRAY);
        // Body and cap.
        mRect.set(stroke / 2, stroke / 2, w - cap - stroke / 2, h - stroke / 2);
        // The rect is inset by half the stroke so the outline's outer edge lies on the view
        // bounds; the corner radius equals the stroke.
        canvas.drawRoundRect(mRect, stroke, stroke, mFramePaint);
        // The cap reuses mLevelPaint, which is white at this point because every draw sets it back
        // to white after the fill.
        canvas.drawRect(w - cap, h / 3f, w, h * 2f / 3f, mLevelPaint);
        // Level fill; low levels show red.
        float inset = stroke * 1.5f;
        // The fill spans the body inside an inset of 1.5 strokes. With w=120, cap=10 and stroke=4,
        // the inset is 6 and fullWidth is 98, so level 50 fills 49px.
        float fullWidth = w - cap - 2 * inset;
        // While charging, the fill is green for quick charging and white otherwise. When not
        // charging, a level of 20 or below is red.
        mLevelPaint.setColor(mCharging ? (mQuickCharging ? 0xFF33CC66 : Color.WHITE)
                : (mLevel <= 20 ? 0xFFFF4433 : Color.WHITE));
        canvas.drawRect(inset, inset, inset + fullWidth * mLevel / 100f, h - inset, mLevelPaint);
        // Setting the paint back to white keeps the cap, which is drawn with this paint before the
        // fill, white on the next draw.
        mLevelPaint.setColor(Color.WHITE);
        if (mCharging) {
            // The bolt is centred on the body without the cap and spans the inner height, on top
            // of the fill.
            float cx = (w - cap) / 2f;
            mBolt.reset();
            mBolt.moveTo(cx + h * 0.1f, inset);
            mBolt.lineTo(cx - h * 0.25f, h / 2f + h * 0.05f);
            mBolt.lineTo(cx, h / 2f + h * 0.05f);
            mBolt.lineTo(cx - h * 0.1f, h - inset);
            mBolt.lineTo(cx + h * 0.25f, h / 2f - h * 0.05f);
            mBolt.lineTo(cx, h / 2f - h * 0.05f);
            mBolt.close();
            canvas.drawPath(mBolt, mBoltPaint);
        }
    }
}
