/*
 * Draws a stroked oval along the bottom of the view and a pop-out icon above it, and erases part
 * of the icon through a mask bitmap. playPopAnimation builds an AnimatorSet once and replays it on
 * later calls. The set's update listeners write the shared public fields (iconRect, maskRect,
 * ovalRect, iconScale, iconRotation, iconAlpha, ovalScale) and call invalidate, and onDraw reads
 * those fields. updateBounds runs from onSizeChanged and the icon setters and lays out
 * contentRect, maskRect and iconRect from the measured size, and the oval animator reads
 * contentRect, so the view needs a size before playing. Settings that shape the set (showOval,
 * rotations, listener) only count if made before the first playPopAnimation.
 */
package com.xiaomi.misubscreenui.light.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.PathInterpolator;

import com.xiaomi.misubscreenui.R;

public class PopOutAnimView extends View {

    private final int ovalSize;
    private final int bottomMargin;
    private ValueAnimator revolveAnimator;
    private AnimatorSet animatorSet;
    private Bitmap popIcon;
    private final boolean enabled;
    private int lightColor;
    private int[] lightColors;
    private Paint paint;
    /**
     * Stroke width the oval narrows to when revolveProgress reaches 1; updateBounds also insets
     * contentRect by half of it.
     */
    private int strokeWidth = 2;
    /**
     * Stroke width at revolveProgress 0, read from the styled attributes.
     */
    private int maxStrokeWidth;
    private Path ovalPath = new Path();
    public RectF ovalRect = new RectF();
    public float revolveProgress;
    private int revolveDuration = 500;
    /**
     * DST_OUT removes destination pixels wherever the mask is opaque, so drawing the mask erases
     * the icon beneath it.
     */
    private PorterDuffXfermode clearXfermode =
            new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    public Rect iconRect;
    public Rect maskRect;
    private Rect iconDstRect = new Rect();
    private Bitmap maskBitmap;
    /**
     * Distance the icon slides down in moveIconAnimator, in pixels.
     */
    public float slideOffset = 30;
    /**
     * Distance the mask slides down below its bottom-aligned place.
     */
    public float maskOffset = 35;
    /**
     * Icon top at the start of the rise; updateBounds places iconRect here and the scale-appear
     * animator brings it up to 0.
     */
    public int iconStartTop = 180;
    public float iconAlpha = 1;
    private boolean showOval = true;
    /**
     * Starts at 0.5 to match the first value of iconAppearAnimator.
     */
    public float iconScale = 0.5f;
    public float iconRotation;
    /**
     * Angle the icon swings to after starting at iconRotationInit, before settling back at 0; if
     * both are 0, no rotation animators are built.
     */
    private float iconRotationTo = -15f;
    private float iconRotationInit = 30;
    /**
     * 0 means "use the bitmap's own size", see getIconWidth and getIconHeight.
     */
    private int iconWidth = 0;
    private Animator.AnimatorListener animatorListener;
    private LinearGradient gradientShader;
    private int iconHeight = 0;
    public RectF contentRect;
    /**
     * Oval grow progress from 0 to 1; onDraw bumps it to 1.1 once it reaches 1.
     */
    public float ovalScale;
    private int marginTop = 0;
    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    public PopOutAnimView(Context context) {
        this(context, null);
    }

    public PopOutAnimView(Context context, AttributeSet attrs) {
        this(context, attrs, 0/*defStyle*/);
    }

    public PopOutAnimView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The attributes are read by position within R.styleable.PopOutAnimView, so these indices
        // must match the order of that styleable.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PopOutAnimView, 0, 0);
        maxStrokeWidth = a.getDimensionPixelSize(6, 18);
        enabled = a.getBoolean(0, true);
        ovalSize = a.getDimensionPixelSize(5, 192);
        bottomMargin = a.getDimensionPixelSize(4, 60);
        lightColor = a.getColor(2, getResources()
                .getColor(R.color.light_revolve_light_color_default));
        int lightColorsResId = a.getResourceId(3, R.array.revolve_default_light_colors);
        a.recycle();

        // Only loads the color array here; the gradient shader itself is built later in
        // updateBounds once the width is known.
        setLightColorsRes(lightColorsResId);

        paint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        iconRect = new Rect();
        maskRect = new Rect();

        // Default mask, replaceable through setMaskBitmap.
        maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pop_out_icon_fade);
    }



    @Override
    public void onDraw(Canvas canvas) {
        if (showOval){
            canvas.save();
            paint.setColor(lightColor);
            paint.setShader(gradientShader);
            // Alpha is set after setColor because setColor also overwrites alpha; this makes the
            // oval fade with iconAlphaAnimator, the only place iconAlpha is drawn.
            paint.setAlpha((int)(iconAlpha * 255));
            // Stroke narrows linearly with revolveProgress, e.g. max 18, min 2, progress 0.5 gives
            // 18 - 16 * 0.5 = 10.
            float currentStrokeWidth = maxStrokeWidth - (maxStrokeWidth - strokeWidth) * revolveProgress;
            // While the oval is less than two stroke widths tall it is drawn filled rather than
            // stroked.
            if (ovalRect.bottom - ovalRect.top < currentStrokeWidth * 2) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawOval(ovalRect, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(currentStrokeWidth);
                // Insets ovalRect by half the stroke so the stroke stays inside its bounds; the
                // rect is rebuilt by the oval animator each frame, and once ovalScale reaches 1 it
                // is raised to 1.1 so later redraws stop insetting the final rect.
                if (ovalScale <= 1){
                    ovalRect.left += currentStrokeWidth/2;
                    ovalRect.right -= currentStrokeWidth/2;
                    ovalRect.top += currentStrokeWidth/2;
                    ovalRect.bottom -= currentStrokeWidth/2;
                    if (ovalScale == 1){
                        ovalScale += 0.1f;
                    }
                }
                ovalPath.addOval(ovalRect, Path.Direction.CCW);
                canvas.drawPath(ovalPath, paint);
            }
            // Cleared so the next frame's addOval does not add onto this one.
            ovalPath.reset();
            canvas.restore();
        }

        drawPopIcon(canvas);
    }

    private void drawPopIcon(Canvas canvas) {
        if (popIcon != null) {
            // Offscreen layer so the DST_OUT mask only erases the icon drawn into it, not whatever
            // lies behind the view.
            int saved = canvas.saveLayer(0, 0, getMeasuredWidth(),
                    getMeasuredHeight(), null);
            // The oval pass may have left a lower alpha on the shared paint.
            paint.setAlpha(255);
            // Scales around iconRect's centre, e.g. a 60x60 iconRect at scale 0.5 gives half sizes
            // of 15 and a 30x30 destination.
            int halfW = (int)(iconRect.width() * iconScale / 2);
            int halfH = (int)(iconRect.height() * iconScale / 2);
            int centerX = (iconRect.right + iconRect.left)/2;
            int centerY = (iconRect.bottom + iconRect.top)/2;
            iconDstRect.left = centerX - halfW;
            iconDstRect.right = centerX + halfW;
            iconDstRect.top = centerY - halfH;
            iconDstRect.bottom = centerY + halfH;
            canvas.save();
            // Rotation pivots on the bottom centre of the scaled icon.
            canvas.rotate(iconRotation,centerX,iconDstRect.bottom);
            canvas.drawBitmap(popIcon, null, iconDstRect, paint);
            canvas.restore();

            if (maskBitmap != null) {
                paint.setXfermode(clearXfermode);
                canvas.drawBitmap(maskBitmap, null, maskRect, paint);
                paint.setXfermode(null);
            }
            canvas.restoreToCount(saved);
        }
    }

    public void startRevolve() {
        if (showOval){
            // Built once; revolveDuration is read only here, so setRevolveDuration after the first
            // start has no effect.
            if (revolveAnimator == null) {
                revolveAnimator = ValueAnimator.ofFloat(0f, 1f);
                revolveAnimator.setDuration(revolveDuration);
                revolveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        revolveProgress = (float) animation.getAnimatedValue();
                        invalidate();
                    }
                });
                // A null interpolator makes the progress linear.
                revolveAnimator.setInterpolator(null);
            }
            // A paused animator still reports started, so it resumes where pause left it instead
            // of restarting from 0.
            if (revolveAnimator.isStarted()){
                revolveAnimator.resume();
            } else {
                revolveAnimator.start();
            }
        }
    }


    public void playPopAnimation(){
        // Without an icon nothing is animated, not even the oval.
        if (popIcon == null){
            return;
        }
        // The set and all its animators are built once and reused, capturing showOval, rotation
        // angles and the listener as they stood at that moment.
        if (animatorSet == null){
            animatorSet = new AnimatorSet();

            ValueAnimator iconScaleAppearAnimator = ValueAnimator.ofFloat(0f,1f);
            iconScaleAppearAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Top rises from iconStartTop to 0 while keeping the icon height, e.g. 180 at
                    // value 0.5 gives top 90.
                    int top = (int)((1-(float)animation.getAnimatedValue()) * iconStartTop);
                    iconRect.set(iconRect.left, top, iconRect.right, top + getIconHeight());
                    invalidate();
                }
            });
            iconScaleAppearAnimator.setInterpolator(new PathInterpolator(0.2f,0.2f,0.7f,1.0f));
            iconScaleAppearAnimator.setDuration(300);
            // With the oval shown the icon starts 60 ms after it.
            if (showOval){
                iconScaleAppearAnimator.setStartDelay(60);
            }

            ValueAnimator moveIconAnimator = ValueAnimator.ofFloat(0f,1f);
            moveIconAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Slides the top from 0 down to slideOffset, but when marginTop is 0 the icon
                    // stays pinned at top 0.
                    int top = (int)((float)animation.getAnimatedValue() * slideOffset);
                    if(marginTop == 0){
                        iconRect.set(iconRect.left, marginTop, iconRect.right, getIconHeight());
                    }else{
                        iconRect.set(iconRect.left, top, iconRect.right, top + getIconHeight());
                    }
                    invalidate();
                }

            });
            moveIconAnimator.setInterpolator(new PathInterpolator(0.3f,0.0f,0.7f,1.0f));
            moveIconAnimator.setDuration(500);

            // Grows the icon from half to full size, matching iconScale's initial 0.5.
            ValueAnimator iconAppearAnimator = ValueAnimator.ofFloat(0.5f,1f);
            iconAppearAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    iconScale = (float)animation.getAnimatedValue();
                    invalidate();
                }

            });
            iconAppearAnimator.setDuration(300);
            iconAppearAnimator.setInterpolator(new PathInterpolator(0.2f,0.2f,0.7f,1.0f));

            if (showOval){
                ValueAnimator ovalAnimator = ValueAnimator.ofFloat(0f,1f);
                ovalAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        ovalScale = (float)animation.getAnimatedValue();
                        // Grows the oval from the centre of contentRect, e.g. contentRect height
                        // 60, bottom 300, scale 0.5 gives height 30 and top 300 - 30 - 15 = 255,
                        // bottom 285.
                        float width = contentRect.width() * ovalScale;
                        float height = contentRect.height() * ovalScale;
                        ovalRect.left = contentRect.width()/2 - width/2;
                        ovalRect.right = contentRect.width()/2 + width/2;
                        ovalRect.top = contentRect.bottom - contentRect.height()/2 - height/2;
                        ovalRect.bottom = contentRect.bottom - contentRect.height()/2 + height/2;
                        invalidate();
                    }

                });
                ovalAnimator.setDuration(500);
                ovalAnimator.setInterpolator(new PathInterpolator(0.4f,0.4f,0.2f,1.0f));

                // Fades the oval out from 250 ms to 500 ms while it grows.
                ValueAnimator iconAlphaAnimator = ValueAnimator.ofFloat(1f,0f);
                iconAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        iconAlpha = (float) animation.getAnimatedValue();
                        invalidate();
                    }
                });
                iconAlphaAnimator.setInterpolator(new PathInterpolator(0.3f,0.0f,0.7f,1.0f));
                iconAlphaAnimator.setDuration(250);
                iconAlphaAnimator.setStartDelay(250);
                animatorSet.play(ovalAnimator).with(iconAlphaAnimator);
            }

            ValueAnimator maskAppearAnimator = ValueAnimator.ofFloat(0f,1f);
            maskAppearAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Mask slides from 0 to maskOffset pixels below the view's bottom edge,
                    // keeping its height.
                    int bottom = (int)((float)animation.getAnimatedValue() * maskOffset);
                    // Offset from the bottom-aligned place updateBounds gives the mask.
                    int top = getMeasuredHeight() - maskRect.height();
                    maskRect.set(maskRect.left, top + bottom, maskRect.right, getMeasuredHeight() + bottom);
                    invalidate();
                }

            });
            maskAppearAnimator.setInterpolator(new PathInterpolator(0.3f,0.0f,0.5f,1.0f));
            maskAppearAnimator.setDuration(300);
            maskAppearAnimator.setStartDelay(350);

            // Skipped when both angles are 0, which is how callers turn rotation off.
            if (!(iconRotationTo == 0 && iconRotationInit == 0)){
                ValueAnimator rotationAppearAnimator = ValueAnimator.ofFloat(iconRotationInit,iconRotationTo);
                rotationAppearAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        iconRotation = (float) animation.getAnimatedValue();
                        invalidate();
                    }
                });
                rotationAppearAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        // Resets the angle when a replay starts, so the icon does not jump from
                        // the previous run's final 0.
                        iconRotation = iconRotationInit;
                    }
                });
                rotationAppearAnimator.setDuration(300);
                rotationAppearAnimator.setInterpolator(new PathInterpolator(0.2f,0.2f,0.7f,1.0f));

                ValueAnimator rotationAnimator = ValueAnimator.ofFloat(iconRotationTo,0f);
                rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        iconRotation = (float) animation.getAnimatedValue();
                        invalidate();
                    }
                });
                rotationAnimator.setDuration(500);
                rotationAnimator.setInterpolator(new PathInterpolator(0.3f,0.0f,0.7f,1.0f));
                // Rotates 300 ms from init to target, then 500 ms back to 0, e.g. 30, -15, 0.
                animatorSet.play(rotationAnimator).after(rotationAppearAnimator);
            }


            // Sliding waits for the rise to finish; all other groups start together when the set
            // starts.
            animatorSet.play(moveIconAnimator).after(iconScaleAppearAnimator);
            animatorSet.play(maskAppearAnimator).with(iconAppearAnimator);
            // Only a listener set before the first play is attached.
            if (animatorListener != null){
                animatorSet.addListener(animatorListener);
            }
        }
        animatorSet.start();
    }

    private void pauseRevolve() {
        if (revolveAnimator != null) {
            // Only a running animator is paused; a finished one is left alone.
            if (revolveAnimator.isRunning()){
                revolveAnimator.pause();
            }
        }
    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBounds();
    }

    private void updateBounds() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // With the default strokeWidth of 2 this is 1, e.g. a 400x300 view with bottomMargin 60
        // gives contentRect (1, 239, 399, 299).
        int halfStroke = strokeWidth / 2;
        contentRect = new RectF(halfStroke, height - bottomMargin - halfStroke, width - halfStroke, height - halfStroke);

        // The mask is centred and bottom-aligned, and the icon centred horizontally at
        // iconStartTop, where the rise animation begins.
        if (popIcon != null){
            int maskWidth = maskBitmap.getWidth();
            int iconWidth = getIconWidth();
            int maskHeight = maskBitmap.getHeight();
            int iconHeight = getIconHeight();
            maskRect.set((width-maskWidth)/2, height-maskHeight, (width+maskWidth)/2, height);
            iconRect.set((width-iconWidth)/2, iconStartTop, (width+iconWidth)/2, iconStartTop + iconHeight);
        }

        // LinearGradient needs at least two colors; with fewer, the previous shader, if any, stays
        // in use.
        if (lightColors != null && lightColors.length >= 2) {
            gradientShader = new LinearGradient(0, 0, getWidth(), 0, lightColors, null,
                    Shader.TileMode.REPEAT);
        }
    }

    public void setAnimatorListener(Animator.AnimatorListener animatorListener) {
        this.animatorListener = animatorListener;
    }

    public void setLightColorsRes(int lightColorsResId) {
        // A negative id drops the gradient so the oval uses the plain lightColor.
        if (lightColorsResId < 0) {
            lightColors = null;
            gradientShader = null;
        } else {
            TypedArray array = getResources().obtainTypedArray(lightColorsResId);
            // An empty array keeps the previous colors; new colors only reach the shader on the
            // next updateBounds.
            if (array.length() > 0) {
                lightColors = new int[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    lightColors[i] = array.getColor(i, 0);
                }
            }
            array.recycle();
        }
    }

    public void setLightColorRes(int lightColorRes) {
        // Used when no gradient shader is set; a shader overrides it.
        lightColor = getResources().getColor(lightColorRes);
    }

    public void setRevolveDuration(int revolveDuration) {
        this.revolveDuration = revolveDuration;
    }



    public void start() {
        // The previous run leaves iconAlpha at 0, which would hide the oval.
        resetAlpha();
        startRevolve();
        playPopAnimation();
    }

    private void resetAlpha(){
        iconAlpha = 1;
    }

    public void pause() {
        pauseRevolve();
    }

    public void setPopIconRes(int popIconRes) {
        // The previous icon is recycled, so a bitmap handed in earlier must not be used again.
        if (popIcon != null){
            popIcon.recycle();
            popIcon = null;
        }
        popIcon = BitmapFactory.decodeResource(getResources(), popIconRes);
        // Re-lays out iconRect and maskRect for the new icon size.
        updateBounds();
    }

    public void setPopIcon(Bitmap icon) {
        if (popIcon != null){
            popIcon.recycle();
            popIcon = null;
        }
        popIcon = icon;
        updateBounds();
    }

    public void setMaskBitmap(int maskBitmapRes) {
        if (maskBitmap != null){
            maskBitmap.recycle();
            maskBitmap = null;
        }
        // updateBounds is not called, so maskRect keeps the old mask's size until the next size
        // change or icon change.
        maskBitmap = BitmapFactory.decodeResource(getResources(), maskBitmapRes);
    }

    public void setIconRotationTo(float iconRotationTo) {
        this.iconRotationTo = iconRotationTo;
    }

    public void setIconRotationInit(float iconRotationInit) {
        this.iconRotationInit = iconRotationInit;
    }

    public void setShowOval(boolean showOval) {
        // Affects drawing immediately, but the animation set keeps the setting it was built with.
        if (this.showOval != showOval) {
            this.showOval = showOval;
            invalidate();
        }
    }

    public void setIconHeight(int iconHeight) {
        // 0 falls back to the bitmap height; read by updateBounds and the animators, so set it
        // before the icon.
        this.iconHeight = iconHeight;
    }

    public void setIconWidth(int iconWidth) {
        this.iconWidth = iconWidth;
    }

    /**
     * 计算显示拉取图标的宽度
     */
    public int getIconWidth(){
        // A fixed width set through setIconWidth wins over the bitmap's width.
        if (iconWidth == 0 && popIcon != null){
            return popIcon.getWidth();
        }
        return iconWidth;
    }

    /**
     * 计算显示拉取图标的高度
     */
    public int getIconHeight(){
        // Same fallback as getIconWidth, for height.
        if(iconHeight == 0 && popIcon != null){
            return popIcon.getHeight();
        }
        return iconHeight;
    }

}
