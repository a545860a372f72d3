/*
 * Slides floating pages sideways with Folme by animating TRANSLATION_X in steps of the view's own
 * width. When a page opens, the new page enters from the right and the old page slides out to the
 * left under a dim foreground. When a page closes, the old page returns from the left and the new
 * page leaves to the right. Each animation uses a caller's AnimConfig if one is given, or
 * otherwise a default built by getAnimConfig. Of the defaults, only the open-enter one has no 100
 * ms delay, and only the open-exit one clears the dim when it ends.
 */
package miuix.appcompat.app.floatingactivity;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import miuix.animation.Folme;
import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.property.ViewProperty;
import miuix.appcompat.R;

public class FloatingSwitcherAnimHelper {

    /**
     * completeTask runs on both completion and cancel, so cleanup such as clearing the dim still
     * happens when an animation is interrupted. A null completeTask leaves a listener that does
     * nothing extra.
     */
    public static AnimConfig getAnimConfig(final boolean withDelay, final Runnable completeTask) {
        AnimConfig animConfig = new AnimConfig();
        animConfig.addListeners(new TransitionListener() {
            @Override
            public void onComplete(Object tag) {
                super.onComplete(tag);
                if (completeTask != null) {
                    completeTask.run();
                }
            }

            @Override
            public void onCancel(Object toTag) {
                super.onCancel(toTag);
                if (completeTask != null) {
                    completeTask.run();
                }
            }
        });
        if (withDelay) {
            animConfig.setDelay(100);
        }
        return animConfig;
    }

    private static void executeSlideIn(final View view, AnimConfig animConfig) {
        AnimState showState = new AnimState().add(ViewProperty.TRANSLATION_X, 0.0);
        // The view is first snapped to its full width, off to the right, so the slide always
        // starts off-screen whatever its current translation is. Both ends are read from
        // getWidth() at call time.
        Folme.useAt(view).state().setTo(ViewProperty.TRANSLATION_X, view.getWidth())
                .to(showState, animConfig == null ? getAnimConfig(false, null) : animConfig);
    }

    /**
     * 打开时，新页面展开的入场动画
     *
     * @param view view
     */
    public static void executeOpenEnterAnimation(final View view) {
        executeOpenEnterAnimation(view, null);
    }

    /**
     * 打开时，新页面展开的入场动画
     */
    public static void executeOpenEnterAnimation(final View view, final AnimConfig animConfig) {
        // A detached view is handled through post, so executeSlideIn, and its getWidth() read,
        // runs later from the view's message queue rather than now.
        if (view.isAttachedToWindow()) {
            executeSlideIn(view, animConfig);
        } else {
            view.post(new Runnable() {
                @Override
                public void run() {
                    executeSlideIn(view, animConfig);
                }
            });
        }
    }

    /**
     * 打开时，原页面收起的动画,向左侧滑出
     *
     * @param view view
     */
    public static void executeOpenExitAnimation(final View view) {
        executeOpenExitAnimation(view, null);
    }

    /**
     * 打开时，原页面收起的动画,向左侧滑出
     */
    public static void executeOpenExitAnimation(final View view, AnimConfig animConfig) {

        // The cast requires a ViewGroup. A caller-supplied animConfig replaces the default
        // listener, so the dim added here is then never cleared by this method.
        addDim((ViewGroup) view);

        // There is no setTo here, so the view moves from wherever it currently is to -width, for
        // example from 0 to -1080 for a 1080 px wide page.
        AnimState showState = new AnimState().add(ViewProperty.TRANSLATION_X, -view.getWidth());
        Folme.useAt(view).state().to(showState,
                animConfig == null ? getAnimConfig(true, new Runnable() {
                    @Override
                    public void run() {
                        clearDim((ViewGroup) view);
                    }
                }) : animConfig);
    }

    public static void addDim(ViewGroup actionBarContainer) {
        // View.setForeground needs API 23 (M), so on older versions both addDim and clearDim do
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            actionBarContainer.setForeground(actionBarContainer.getResources().getDrawable(R.drawable.miuix_appcompat_floating_dim));
        }
    }

    public static void clearDim(ViewGroup actionBarContainer) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            actionBarContainer.setForeground(null);
        }
    }

    /**
     * 关闭时，原页面划回的入场动画，从左侧滑入
     *
     * @param view view
     */
    public static void executeCloseEnterAnimation(final View view) {
        executeCloseEnterAnimation(view, null);
    }

    /**
     * 关闭时，原页面划回的入场动画，从左侧滑入
     */
    public static void executeCloseEnterAnimation(final View view, AnimConfig animConfig) {
        // The view starts at -width, off to the left, and ends at 0, using the delayed default
        // config when none is given.
        final int from = -view.getWidth();
        int to = 0;
        AnimState showState = new AnimState().add(ViewProperty.TRANSLATION_X, to);
        Folme.useAt(view).state().setTo(ViewProperty
                .TRANSLATION_X, from).to(showState, animConfig == null ? getAnimConfig(true, null) : animConfig);
    }

    /**
     * 关闭时，新页面划出的动画,向右侧滑出
     *
     * @param view view
     */
    public static void executeCloseExitAnimation(final View view) {
        executeCloseExitAnimation(view, null);
    }

    /**
     * 关闭时，新页面划出的动画,向右侧滑出
     */
    public static void executeCloseExitAnimation(final View view, AnimConfig animConfig) {

        int from = 0;
        // The view moves from 0 to +width, leaving fully to the right. For example, a 720 px page
        // ends at translationX 720.
        int to = view.getWidth();
        AnimState showState = new AnimState().add(ViewProperty.TRANSLATION_X, to);
        Folme.useAt(view).state().setTo(ViewProperty
                .TRANSLATION_X, from).to(showState, animConfig == null ? getAnimConfig(true, null) : animConfig);
    }

}
