/*
 * Clips an AppCompatImageView to a rounded rectangle before its normal drawing. The corner radius
 * comes from a styled attribute in the two- and three-argument constructors. With the one-argument
 * constructor it stays 0, which gives square corners. Width and height are cached on each layout
 * and used to build the clip path in onDraw.
 */
package com.xiaomi.misubscreenui.light.aod.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.xiaomi.misubscreenui.R;

/**
 * 自定义圆角的矩形图片ImageView
 */
public class RoundImageView extends AppCompatImageView {

    private float height;

    private float width;

    private int radius = 0; //圆角大小

    public RoundImageView(@NonNull Context context) {
        super(context);
    }

    public RoundImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
        // round_image_radius is read as the corner radius, which defaults to 40 px.
        radius = typedArray.getDimensionPixelOffset(R.styleable.RoundImageView_round_image_radius,40);
        typedArray.recycle();
    }

    public RoundImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
        radius = typedArray.getDimensionPixelOffset(R.styleable.RoundImageView_round_image_radius,40);
        typedArray.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Cached here because onDraw builds its path from these fields, and layout runs before
        // draw.
        width = getWidth();
        height = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each corner is a quadratic curve that uses the true corner as its control point. For
        // example, with width 200, height 100 and radius 40, the top edge runs from (40,0) to
        // (160,0) and then curves to (200,40).
        Path path = new Path();
        path.moveTo(radius, 0);
        path.lineTo(width - radius, 0);
        path.quadTo(width, 0, width, radius);
        path.lineTo(width, height - radius);
        path.quadTo(width, height, width - radius, height);
        path.lineTo(radius, height);
        path.quadTo(0, height, 0, height - radius);
        path.lineTo(0, radius);
        path.quadTo(0, 0, radius, 0);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
