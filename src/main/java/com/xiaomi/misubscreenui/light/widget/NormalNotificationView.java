/*
 * Custom-drawn bell badge: a circle, an optional translucent second circle, a bell and a small
 * filled dot, each placed and sized as fractions of the view's width and height. One 2-second
 * value animator inside an AnimatorSet updates public fields (offset, alpha, scale, bell rotation,
 * dot radius) that onDraw reads on each frame, so the bell rises and fades in, swings with
 * shrinking amplitude, and then the dot grows in. Transform and drawable setters mark the cached
 * drawable bounds as stale so onDraw resizes them from the current width.
 */
package com.xiaomi.misubscreenui.light.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.xiaomi.misubscreenui.R;

public class NormalNotificationView extends View {
    public static String TAG = "NormalMessageAnimView";
    private Paint paint;
    private Drawable bellDrawable;
    private Drawable circleDrawable;
    private Drawable circleAlphaDrawable;
    public float bellOffsetY;
    public float alpha;
    public float scale = 1f;
    public float bellRotation;
    private float dotX;
    private float dotY;
    private float bellX;
    private float bellY;
    private float circleX;
    private float circleY;
    public float dotRadius = 0f;
    private float density;
    private AnimatorSet animatorSet;
    public int viewWidth;
    /**
     * False until onDraw has sized the drawables from the current width; the setters clear it to
     * force a resize.
     */
    private boolean sizesValid = false;
    private float bellScale = 1.0f;
    private float circleScale = 1.0f;
    private float dotScale = 1.0f;
    private boolean showAlphaCircle = true;

    public Animator.AnimatorListener animatorListener;
    public NormalNotificationView(Context context) {
        this(context,null);
    }

    public NormalNotificationView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public NormalNotificationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimator();
    }

    private void initAnimator() {
        density = getResources().getDisplayMetrics().density;
        animatorSet = new AnimatorSet();
        paint = new Paint();
        paint.setColor(Color.rgb(0xFF, 0x9B, 0x30));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        bellDrawable = getResources().getDrawable(R.drawable.normal_message_bell);
        circleDrawable = getResources().getDrawable(R.drawable.normal_message_circle);
        circleAlphaDrawable = getResources().getDrawable(R.drawable.normal_message_circle_alpha);

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(animation -> {
            float value = (float) (((Float) animation.getAnimatedValue()).floatValue() * Math.PI);
            float fade = (float) Math.sin(value);
            // The interpolated fraction 0 to 1 becomes an angle 0 to pi, and the entrance uses its
            // first half: at 0 the bell is shifted down 0.34 of the height with zero alpha and
            // scale, as setHidden leaves it, and at pi/2 it is in place, opaque and full size;
            // after that these fields keep their last values.
            if (value <= Math.PI / 2) {
                bellOffsetY = 0.34f * getHeight() * (1f - fade);
                alpha = fade;
                scale = fade;
            }

            // Now 0 to 6 pi, or three full swings: a swing of 18 degrees for the first half-swing,
            // 12 for the second, 8 for the next two and 4 for the last two; at exactly 6 pi no
            // branch matches, so the rotation keeps its last value until the end reset.
            value *= 6f;
            if (value < Math.PI) {
                bellRotation = (float) (-18 * Math.sin(value));
            } else if (value < Math.PI * 2) {
                bellRotation = (float) (-12 * Math.sin(value));
            } else if (value < Math.PI * 4) {
                bellRotation = (float) (-8 * Math.sin(value));
            } else if (value < Math.PI * 6) {
                bellRotation = (float) (-4 * Math.sin(value));
            }

            // From 3 pi to 3.5 pi the sine goes from 0 to -1, so the negated value grows the dot
            // from 0 to 0.04 of viewWidth, for example 8 px in a 200 px wide view, and it then
            // stays at that size.
            if(value > Math.PI * 3 && value < Math.PI * 3.5f){
                dotRadius = -(float) (viewWidth * 0.04f *Math.sin(value));
            }

            invalidate();
        });
        animator.setDuration(2000);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setStartDelay(100);
        animator.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationStart(Animator animation){
                dotRadius = 0;
                if(animatorListener != null){
                    animatorListener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if(animatorListener != null){
                    animatorListener.onAnimationCancel(animation);
                }
                // Both cancel and end return the fields to the rest state, and the outside
                // listener is notified before that.
                resetAnimationState();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(animatorListener != null){
                    animatorListener.onAnimationEnd(animation);
                }
                resetAnimationState();
            }
        });
        animatorSet.play(animator);
    }

    public void resetAnimationState(){
        bellRotation = 0f;
        bellOffsetY = 0f;
        alpha = 1f;
        scale = 1f;
        // At rest the bell is in place and the dot is full size; viewWidth is 0 until the first
        // draw, so a reset before that leaves the dot with no radius.
        dotRadius = viewWidth * 0.04f;
    }

    public void setHidden(){
        bellOffsetY = 0.34f * getHeight();
        alpha = 0f;
        scale = 0f;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Bounds are recomputed only when stale; at width 200 with scale 1 the bell is 110 square,
        // the circle is 120 square and the translucent circle is 110 by 149, that last size
        // ignoring the scale factors.
        if (!sizesValid) {
            viewWidth = getWidth();
            bellDrawable.setBounds(0, 0, (int)(viewWidth * 0.55f * bellScale), (int)(viewWidth * 0.55f * bellScale));
            circleDrawable.setBounds(0, 0, (int)(viewWidth * 0.6f * circleScale), (int)(viewWidth * 0.6f * circleScale));
            circleAlphaDrawable.setBounds(0, 0, (int)(viewWidth * 0.55f), (int)(viewWidth * 0.745f));
            sizesValid = true;
        }
        // Adds a fixed 27 px shift to the entrance offset, then applies scale and alpha about the
        // view's center to everything drawn after.
        canvas.translate(0, bellOffsetY + 27f);
        canvas.scale(scale, scale, getWidth() / 2, getHeight() / 2);
        canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), (int) (alpha * 255));
        //circle
        canvas.save();
        canvas.translate(0.18f * getWidth() + circleX, 0.20f * getHeight() + circleY);
        circleDrawable.draw(canvas);
        canvas.restore();
        //circle alpha
        if(showAlphaCircle){
            canvas.save();
            canvas.translate(0.46f * getWidth(), 0.07f * getHeight());
            circleAlphaDrawable.draw(canvas);
            canvas.restore();
        }
        //bell
        canvas.save();
        canvas.translate(0.225f * getWidth() + bellX, 0.17f * getHeight() + bellY);
        canvas.rotate(bellRotation, viewWidth * 0.11f, 0);
        bellDrawable.draw(canvas);
        canvas.restore();
        //dot
        canvas.save();
        // The dot shares the bell's base offset but not bellX, bellY or the rotation, so it stays
        // still while the bell swings; its radius is also multiplied by bellScale and dotScale.
        canvas.translate(getWidth() * 0.225f, getHeight() * 0.17f);
        canvas.drawCircle(viewWidth * 0.37f + dotX, viewWidth * 0.1f + dotY, dotRadius * bellScale *dotScale,paint);
        canvas.restore();
    }

    public AnimatorSet getAnimator(){
        return animatorSet;
    }

    public void startAnimation(){
        animatorSet.start();
    }

    public void cancelAnimation(){
        animatorSet.cancel();
    }

    public void setBellTransform(float bellScale, float bellX, float bellY) {
        this.bellScale = bellScale;
        this.bellX = bellX;
        this.bellY = bellY;
        sizesValid = false;
        invalidate();
    }

    public void setCircleTransform(float circleScale, float circleX, float circleY) {
        this.circleScale = circleScale;
        this.circleX = circleX;
        this.circleY = circleY;
        sizesValid = false;
        invalidate();
    }

    public void setDotTransform(float dotScale, float dotX, float dotY) {
        this.dotScale = dotScale;
        this.dotX = dotX;
        this.dotY = dotY;
        sizesValid = false;
        invalidate();
    }

    public void setShowAlphaCircle(boolean isShow){
        this.showAlphaCircle = isShow;
        invalidate();
    }

    /**
     * The new drawable is sized on the next draw.
     */
    public void setBellDrawable(Drawable drawable){
        bellDrawable = drawable;
        sizesValid = false;
        invalidate();
    }

    public void setCircleDrawable(Drawable drawable){
        circleDrawable = drawable;
        sizesValid = false;
        invalidate();
    }

    public void setAnimatorListener(Animator.AnimatorListener listener){
        animatorListener = listener;
    }


}
