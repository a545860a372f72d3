/*
 * Hosts one always-on-display clock style. update(StyleInfo, size) clears cached widget references
 * and inflates the clock layout chosen by StyleInfo into the clock content container. It then
 * applies battery, notification and date visibility, the mask and background, and layout params,
 * and returns the clock after calling onInflateComplete. StyleInfo decides the layout resource,
 * layout params, background and mask. The size picks a reduced path for SMALL and THUMBNAIL.
 * mStyleInfo and mSize are kept for the public show* methods, so update must run before them. Time
 * ticks reach the current clock through handleUpdateTime, and dispatchDraw can stroke a rounded
 * edge over the children.
 */
package com.xiaomi.misubscreenui.light.aod.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.light.aod.category.CategoryConstants;
import com.xiaomi.misubscreenui.light.aod.category.OnelineCategoryInfo;
import com.xiaomi.misubscreenui.light.aod.category.TextStyleCategoryInfo;
import com.xiaomi.misubscreenui.light.aod.util.Utils;
import com.xiaomi.misubscreenui.light.aod.widget.IAodClock;
import com.xiaomi.misubscreenui.light.aod.widget.ITimeUpdate;
import com.xiaomi.misubscreenui.light.aod.widget.StyleInfo;

import java.util.TimeZone;

public class AodContainerView extends FrameLayout implements ITimeUpdate {

    /**
     * Outer content container, found once in onFinishInflate; its params are rewritten on every
     * update.
     */
    private ViewGroup mAodContent;
    /**
     * Parent of the inflated clock layout; its children are removed and replaced on each update.
     */
    private ViewGroup mClockContent;

    private LayoutInflater mLayoutInflater;
    public StyleInfo mStyleInfo;
    /**
     * Replaced on every inflateView; null until the first update, so handleUpdateTime does nothing
     * before that.
     */
    IAodClock mAodClock = null;
    public int mSize;

    /**
     * Cached widget lookups; clearWidget nulls them at each update and they are found again
     * lazily.
     */
    private View mBatteryWidget;
    private View mNotificationWidget;
    private Paint mPaint;
    private RectF mRectF = new RectF();
    /**
     * Corner radius for the edge stroke, loaded in inflateView, so it is 0 until the first update.
     */
    private float mRadius;
    private boolean mNeedDrawEdge;

    public AodContainerView(Context context) {
        super(context);
    }


    public AodContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Keeps the system force-dark pass from recoloring the clock colors set by the style.
            setForceDarkAllowed(false);
        }
        // 在这里实例化 LayoutInflater
        mLayoutInflater = LayoutInflater.from(getContext());
        // 获取容器视图
        mAodContent = findViewById(R.id.aod_content_container);
        mClockContent = findViewById(R.id.content);
    }

    /**
     * inflateView must run first: it assigns mAodClock, which setBg and setupBatteryViews use.
     * mStyleInfo is stored before the show* calls because they read it.
     */
    public IAodClock update(StyleInfo info, int size) {
        // clear cache
        clearWidget();

        mSize = size;
        mStyleInfo = info;
        //inflate view 根据不同size与texclockres 的类型 inflate不同的view
        IAodClock aodClock = inflateView(info);
        //deal container layoutParams
        info.dealAodContainerLayoutParam(getLayoutParams(), size);
        // SMALL and THUMBNAIL hide battery and notification icons and make the date INVISIBLE;
        // other sizes follow the style's switches.
        if(mSize == CategoryConstants.SMALL || mSize == CategoryConstants.THUMBNAIL){
            showBatteryIcon(false);
            showNotificationIcon(false);
            hideViewById(mClockContent, R.id.date);
        }else{
            setupBatteryViews(info);
            setupNotificationIcons(info);
        }
        // Only text and one-line styles react to this; other styles keep their date and time
        // visibility.
        showDateAndTime(info.isDateAndTimeSwitchOn());
        // set color mask
        setBg(info);
        // Runs after info.setBg and sets this view's background to the preference shape drawable.
        setBackground(getResources().getDrawable(R.drawable.shape_preference_aod));
        // deal aod content layoutParams
        updateAodContentLayoutParams(info);
        // deal clock content layoutParams
        updateClockContentLayoutParams(info);
        aodClock.onInflateComplete();

        return aodClock;
    }
    private IAodClock inflateView(StyleInfo info) {
        // Clearing first keeps exactly one clock layout in the container; the params are adjusted
        // before inflation so the new children measure against them.
        mClockContent.removeAllViews();
        info.dealContentLayoutParams(mClockContent.getLayoutParams(), mSize);
        mAodClock = info.createAodClock(mSize);
        mRadius = getContext().getResources().getDimension(R.dimen.widget_aod_radius);

        mAodClock.setTimeZone(TimeZone.getDefault());
        // Passing true attaches the inflated layout to mClockContent, which bindView then
        // searches.
        mLayoutInflater.inflate(mAodClock.getLayoutResource(info), mClockContent, true);
        mAodClock.bindView(mClockContent);
        // update runs after bindView, so the clock's views exist when the style is applied.
        mAodClock.update(info, mSize);
        return mAodClock;
    }


    /**
     * INVISIBLE keeps the view's space so the layout does not shift; a missing parent or child is
     * ignored.
     */
    private void hideViewById(View parentView, int id) {
        if (parentView == null) {
            return;
        }
        View viewById = parentView.findViewById(id);
        if (viewById == null)
            return;

        viewById.setVisibility(View.INVISIBLE);
    }

    private void updateAodContentLayoutParams(StyleInfo info) {
        if (mAodContent != null) {
            // The cast requires mAodContent to sit directly in a FrameLayout.
            final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mAodContent.getLayoutParams();
            layoutParams.gravity = Gravity.TOP;
            info.dealAodContentContainerLayoutParams(layoutParams, mSize);
            mAodContent.setLayoutParams(layoutParams);
        }
    }

    private void updateClockContentLayoutParams(StyleInfo info) {
        if (mClockContent != null) {
            final ViewGroup.LayoutParams layoutParams = mClockContent.getLayoutParams();
            // SMALL keeps the gravity from its layout; any other size is centered before the style
            // adjusts the params. The else branch's cast requires the params to be LinearLayout
            // params.
            if (mSize != CategoryConstants.SMALL) {
                if (layoutParams instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER;
                } else {
                    ((LinearLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER;
                }
            }
            info.dealClockContentContainerLayoutParams(layoutParams, mSize);
            mClockContent.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void handleUpdateTime(boolean is24HourFormat) {
        if (mAodClock != null) {
            mAodClock.updateTime(is24HourFormat);
        }
    }

    private void setBg(StyleInfo info) {
        // The clock mask is applied before the style sets this container's background.
        mAodClock.setClockMask(info.getClockColor(), info.getClockMask());
        info.setBg(this, mSize);
    }


    /**
     * With the switch on and inflation needed, the battery view is looked up and shown. Otherwise
     * an existing battery_container is shown if the switch is on and made INVISIBLE if it is off.
     * The clock is told in both cases.
     */
    private void setupBatteryViews(StyleInfo info) {
        boolean batterySwitchOn = info.isBatterySwitchOn();

        boolean needInflateBattery = info.needInflateBattery(getContext());

        if (batterySwitchOn && needInflateBattery) {
            // 添加电池
            inflateBattery(info);
            showBatteryIcon(true);
        } else {
            mBatteryWidget = findViewById(R.id.battery_container);
            if (mBatteryWidget != null) {
                mBatteryWidget.setVisibility(batterySwitchOn ? VISIBLE : INVISIBLE);
            }
        }

        if (mAodClock != null) {
            mAodClock.onInflateBatteryComplete();
        }
    }

    /**
     * 控制电池显示或隐藏
     */
    public void showBatteryIcon(boolean visible) {
        //没有添加就添加
        if (visible && mStyleInfo.needInflateBattery(getContext())) {
            // inflate battery
            inflateBattery(mStyleInfo);
        }
        // Re-looked-up here because clearWidget may have nulled the cache; reading mStyleInfo
        // above requires that update already ran.
        if (mBatteryWidget == null) {
            mBatteryWidget = findViewById(R.id.battery_container);
        }
        if (mBatteryWidget != null) {
            mBatteryWidget.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

    private void inflateBattery(StyleInfo info) {
        if (mBatteryWidget == null) {
            // Only caches the battery_container view when nothing is cached yet.
            mBatteryWidget = findViewById(R.id.battery_container);
        }
    }

    /**
     * 控制通知图标显示或隐藏
     */
    public void showNotificationIcon(boolean visible) {
        // Asking for visible with nothing cached runs the full setup first. The icons show only
        // when both visible and the style's notification switch are true; for example, visible
        // true with the switch off gives INVISIBLE.
        if (visible && mNotificationWidget == null) {
            setupNotificationIcons(mStyleInfo);
        }
        if (mNotificationWidget == null) {
            mNotificationWidget = findViewById(R.id.icons_container);
        }
        if (mStyleInfo.isNotificationSwitchOn()) {
            mNotificationWidget.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        } else {
            mNotificationWidget.setVisibility(View.INVISIBLE);
        }

    }

    private void inflateNotificationIconsIfNeeded() {
        // The search is limited to the clock layout, unlike the other lookups, which search this
        // whole container.
        mNotificationWidget = mClockContent.findViewById(R.id.icons_container);
    }

    private void setupNotificationIcons(StyleInfo info) {
        if (info.isNotificationSwitchOn()) {
            // 通知小图标处理
            inflateNotificationIconsIfNeeded();
            if (mNotificationWidget == null) {
                return;
            }
            mNotificationWidget.setVisibility(View.VISIBLE);
            if (mNotificationWidget.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mNotificationWidget.getLayoutParams();
                // Keeps a non-zero top margin from the layout and uses the style's margin only
                // when it is 0. For example, 0 becomes info.getTopMargin while 12 stays 12.
                // Horizontal margins are zeroed so the centered icons stay centered.
                params.topMargin =
                        params.topMargin == 0 ? info.getTopMargin(getContext()) : params.topMargin;
                params.gravity = Gravity.CENTER;
                params.leftMargin = 0;
                params.rightMargin = 0;
                mNotificationWidget.setLayoutParams(params);
            }
            // The first icon slot is always made visible when the switch is on.
            ImageView first = mNotificationWidget.findViewById(R.id.first);

            first.setVisibility(View.VISIBLE);
        } else {
            // With the switch off, the icons are hidden, looking the container up if it is not
            // cached.
            if (mNotificationWidget != null) {
                mNotificationWidget.setVisibility(View.INVISIBLE);
            } else {
                mNotificationWidget = findViewById(R.id.icons_container);
                if (mNotificationWidget != null) {
                    mNotificationWidget.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private void setNotificationIconDrawable(ImageView view, Drawable drawable) {
        if (view == null) {
            return;
        }
        // A null drawable hides the slot as INVISIBLE, keeping its space.
        if (drawable != null) {
            view.setVisibility(VISIBLE);
            view.setImageDrawable(drawable);
        } else {
            view.setVisibility(INVISIBLE);
        }
    }

    /**
     * 显示日期与时间数字
     */
    public void showDateAndTime(boolean show) {
        if (mStyleInfo instanceof TextStyleCategoryInfo || mStyleInfo instanceof OnelineCategoryInfo) {
            View viewById = findViewById(R.id.clock_horizontal);
            viewById.setVisibility(show ? VISIBLE : INVISIBLE);
            if (findViewById(R.id.date) != null) {
                findViewById(R.id.date).setVisibility(show ? VISIBLE : INVISIBLE);
            }
            // Re-runs the clock's style update so it applies the changed visibility.
            if(mAodClock!=null&&mStyleInfo!=null) {
                mAodClock.update(mStyleInfo,mSize);
            }
        }
    }


    // 清理掉原有的widgets引用, 用于之后重新设置.
    private void clearWidget() {
        mBatteryWidget = null;
        mNotificationWidget = null;
    }

    public void setNeedDrawEdge(boolean needDrawEdge) {
        mNeedDrawEdge = needDrawEdge;
        // Redraws so dispatchDraw applies the new flag.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing after the children puts the edge on top of them.
        super.dispatchDraw(canvas);
        if (mNeedDrawEdge) {
            // The paint is created on first use and reused for every later frame.
            if (mPaint == null) {
                mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                mPaint.setColor(Color.parseColor("#262626"));
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(Utils.dp2Px(2));
            }
            float strokeWidth = mPaint.getStrokeWidth();
            Rect bounds = canvas.getClipBounds();
            // Insets by half the stroke so the whole stroke lies inside the clip. For example,
            // with a 6 px stroke, clip bounds 0..300 become 3..297.
            mRectF.set(bounds.left + (strokeWidth / 2), bounds.top + (strokeWidth / 2),
                    bounds.right - (strokeWidth / 2), bounds.bottom - (strokeWidth / 2));
            canvas.drawRoundRect(mRectF, mRadius, mRadius, mPaint);
        }
    }

}
