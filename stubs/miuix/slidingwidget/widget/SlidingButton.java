// Stand-in for the vendor UI library's miuix.slidingwidget.widget.SlidingButton: a Switch with a listener for user toggles.
package miuix.slidingwidget.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Switch;

public class SlidingButton extends Switch {

    private OnCheckedChangeListener mOnPerformCheckedChangeListener;
    // True while a tap or drag of the user is handled, so only its state changes reach the listener.
    private boolean mByUser;

    public SlidingButton(Context context) {
        super(context);
    }

    public SlidingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Told of changes made by the user only, not of setChecked from code. */
    public void setOnPerformCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnPerformCheckedChangeListener = listener;
    }

    @Override
    public boolean performClick() {
        boolean byUser = mByUser;
        mByUser = true;
        try {
            return super.performClick();
        } finally {
            mByUser = byUser;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean byUser = mByUser;
        mByUser = true;
        try {
            return super.onTouchEvent(event);
        } finally {
            mByUser = byUser;
        }
    }

    @Override
    public void setChecked(boolean checked) {
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        if (changed && mByUser && mOnPerformCheckedChangeListener != null) {
            mOnPerformCheckedChangeListener.onCheckedChanged(this, checked);
        }
    }
}
