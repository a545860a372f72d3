/*
 * A LinearLayout that adds a right-arrow icon as a child in its constructor, with Folme touch
 * feedback on the icon. A click listener set on the layout is also set on the arrow, so tapping
 * either one runs the same listener.
 */
package com.xiaomi.misubscreenui.light.aod.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.xiaomi.misubscreenui.R;

import miuix.animation.Folme;
import miuix.animation.IFolme;

public class MessageArrowView extends LinearLayout {

    ImageView imageView;
    public MessageArrowView(Context context) {
        this(context, null);
    }

    public MessageArrowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The arrow is added in the constructor that every other constructor chains to. The super
     * constructor may call setOnClickListener first, for an onClick attribute, before it exists.
     */
    public MessageArrowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addArrowIcon();
    }

    private void addArrowIcon() {
        imageView = new ImageView(getContext());

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // The arrow's left margin comes from a dimension resource; setMarginArrowLeft can override
        // it later.
        lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.miuix_appcompat_message_view_text_margin_right);
        imageView.setBackgroundResource(R.drawable.miuix_appcompat_arrow_right_light);
        addView(imageView, lp);
        IFolme iFolme = Folme.useAt(imageView);
        // Touch handling is bound to the arrow itself, so the press feedback plays when the arrow
        // is touched.
        iFolme.touch().handleTouchOf(imageView);
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        super.setOnClickListener(l);
        if (imageView != null) {
            imageView.setOnClickListener(l);
        }
    }

    /**
     * Changes the margin on the arrow's existing params object. No layout is requested here, so
     * the new value shows on the next layout pass.
     */
    public void setMarginArrowLeft(int left) {
        ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) imageView.getLayoutParams();
        lp.leftMargin = left;
    }
}
