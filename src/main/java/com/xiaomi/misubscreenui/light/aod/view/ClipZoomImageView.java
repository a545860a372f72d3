package com.xiaomi.misubscreenui.light.aod.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Background view that the user can drag and pinch to choose the crop of a custom image. The
 * crop is what the view shows; createNewPhoto renders it.
 */
public class ClipZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {
    private final ScaleGestureDetector mScaleDetector;
    private final ScaleType mInitScaleType;
    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private boolean mTrans;
    private boolean mChange;
    // the fit scale: the image is never zoomed out below it
    private float mMinScale;
    private float mLastX;
    private float mLastY;
    private int mLastPointerCount;

    public ClipZoomImageView(Context context) {
        this(context, null);
    }

    public ClipZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, this);
        mInitScaleType = getScaleType();
    }

    /**
     * true enables drag and pinch (a still custom image), false for gif and built-in images.
     */
    public void setTrans(boolean trans) {
        mTrans = trans;
    }

    /**
     * Whether the user moved or zoomed the image since the last reset.
     */
    public boolean isChange() {
        return mChange;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTrans || getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        if (getScaleType() != ScaleType.MATRIX) {
            // start from what the fit scale type shows
            mMatrix.set(getImageMatrix());
            mMinScale = getScale();
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(mMatrix);
        }
        mScaleDetector.onTouchEvent(event);

        int count = event.getPointerCount();
        float x = 0;
        float y = 0;
        for (int i = 0; i < count; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= count;
        y /= count;
        if (count != mLastPointerCount) {
            mLastX = x;
            mLastY = y;
            mLastPointerCount = count;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (x != mLastX || y != mLastY) {
                    mMatrix.postTranslate(x - mLastX, y - mLastY);
                    setImageMatrix(mMatrix);
                    mChange = true;
                }
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the centroid jumps when a finger leaves
                mLastPointerCount = 0;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastPointerCount = 0;
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float factor = detector.getScaleFactor();
        float scale = getScale();
        if (scale * factor < mMinScale) {
            factor = mMinScale / scale;
        }
        mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
        setImageMatrix(mMatrix);
        mChange = true;
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    private float getScale() {
        mMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    /**
     * Drops the user's zoom and moves: the next image starts unchanged.
     */
    public void resetToMinStatus() {
        mMatrix.reset();
        mChange = false;
        mLastPointerCount = 0;
    }

    /**
     * Shows the image again with the view's own fit scale type.
     */
    public void resetImageMatrix() {
        setScaleType(mInitScaleType);
        if (mInitScaleType == ScaleType.MATRIX) {
            setImageMatrix(mMatrix);
        }
    }

    /**
     * The visible crop as a bitmap of the view's size.
     */
    public Bitmap createNewPhoto() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
                Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
