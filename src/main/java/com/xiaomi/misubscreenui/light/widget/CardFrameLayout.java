package com.xiaomi.misubscreenui.light.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.xiaomi.misubscreenui.utils.LogUtil;

public class CardFrameLayout extends FrameLayout {
    private float x1, y1;
    private float translateX, translateY;
    private int pointerId = -1;

    private boolean flingEnabled = false;

    public CardFrameLayout(Context context) {
        this(context, null);
    }

    public CardFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CardFlingListener cardFlingListener;

    public interface CardFlingListener {
        void onCardFling(View view);
    }

    public void reset() {
        LogUtil.d(CardFrameLayout.class, "reset");
        // Nothing is done when the view already sits at the origin.
        if (getX() != 0 || getY() != 0) {
            translateX = 0;
            translateY = 0;
            // setX and setY set an absolute position through translation. The view ends at the
            // parent's origin, which equals its layout position only when it was laid out at 0,0.
            setX(translateX);
            setY(translateY);
            requestLayout();
        }
    }

    public void setOnCardFlingListener(CardFlingListener listener) {
        cardFlingListener = listener;
    }

    public void setFlingEnalbe(boolean flingEnalbe) {
        this.flingEnabled = flingEnalbe;
    }
}
