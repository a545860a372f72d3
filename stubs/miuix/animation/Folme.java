// Stand-in for the vendor UI library's miuix.animation.Folme: touch feedback and state transitions of a view, run by Android animators.
package miuix.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.property.ViewProperty;

public class Folme {

    private static final long STATE_DURATION = 300;
    private static final long TOUCH_DURATION = 150;
    private static final Map<View, IFolme> sFolmes = new WeakHashMap<>();

    /** The animations of this view; the same object for the same view. */
    public static IFolme useAt(View view) {
        synchronized (sFolmes) {
            IFolme folme = sFolmes.get(view);
            if (folme == null) {
                final TouchStyle touch = new TouchStyle();
                final StateStyle state = new StateStyle(view);
                folme = new IFolme() {
                    @Override
                    public ITouchStyle touch() {
                        return touch;
                    }

                    @Override
                    public IStateStyle state() {
                        return state;
                    }
                };
                sFolmes.put(view, folme);
            }
            return folme;
        }
    }

    private static class TouchStyle implements ITouchStyle {
        // Index 0 is the released (UP) look, 1 the pressed (DOWN) look.
        private final float[] mAlpha = {1f, 1f};
        private final float[] mScale = {1f, 0.9f};

        @Override
        public ITouchStyle setAlpha(float alpha, TouchType... types) {
            set(mAlpha, alpha, types);
            return this;
        }

        @Override
        public ITouchStyle setScale(float scale, TouchType... types) {
            set(mScale, scale, types);
            return this;
        }

        private static void set(float[] looks, float value, TouchType... types) {
            if (types.length == 0) {
                looks[1] = value;
            }
            for (TouchType type : types) {
                looks[type == TouchType.DOWN ? 1 : 0] = value;
            }
        }

        @Override
        public void handleTouchOf(View view) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getActionMasked();
                    // A view that takes no clicks gets no release, so it is not shown pressed.
                    if (action == MotionEvent.ACTION_DOWN && (v.isClickable() || v.isLongClickable())) {
                        show(v, 1);
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        show(v, 0);
                    }
                    return false;
                }
            });
        }

        private void show(View v, int look) {
            v.animate().alpha(mAlpha[look]).scaleX(mScale[look]).scaleY(mScale[look])
                    .setDuration(TOUCH_DURATION).start();
        }
    }

    private static class StateStyle implements IStateStyle {
        private final WeakReference<View> mView;
        private Animator mRunning;

        StateStyle(View view) {
            mView = new WeakReference<>(view);
        }

        @Override
        public IStateStyle setTo(Object... states) {
            View view = mView.get();
            if (view != null) {
                cancelRunning();
                for (Map.Entry<ViewProperty, Double> e : values(states).entrySet()) {
                    e.getKey().getProperty().set(view, e.getValue().floatValue());
                }
            }
            return this;
        }

        @Override
        public IStateStyle to(Object... states) {
            View view = mView.get();
            if (view == null) {
                return this;
            }
            cancelRunning();
            AnimConfig config = null;
            Object tag = null;
            for (Object state : states) {
                if (state instanceof AnimConfig) {
                    config = (AnimConfig) state;
                } else if (state instanceof AnimState && tag == null) {
                    tag = state;
                }
            }
            Map<ViewProperty, Double> values = values(states);
            final Object toTag = tag != null ? tag : values;
            final List<TransitionListener> listeners = config != null
                    ? config.getListeners() : new ArrayList<TransitionListener>();
            List<Animator> animators = new ArrayList<>();
            for (Map.Entry<ViewProperty, Double> e : values.entrySet()) {
                animators.add(ObjectAnimator.ofFloat(view, e.getKey().getProperty(), e.getValue().floatValue()));
            }
            AnimatorSet set = new AnimatorSet();
            set.playTogether(animators);
            set.setDuration(STATE_DURATION);
            set.setStartDelay(config != null ? config.getDelay() : 0);
            set.addListener(new AnimatorListenerAdapter() {
                private boolean mCanceled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    mCanceled = true;
                    for (TransitionListener l : listeners) {
                        l.onCancel(toTag);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mRunning == animation) {
                        mRunning = null;
                    }
                    if (!mCanceled) {
                        for (TransitionListener l : listeners) {
                            l.onComplete(toTag);
                        }
                    }
                }
            });
            mRunning = set;
            set.start();
            return this;
        }

        private void cancelRunning() {
            Animator running = mRunning;
            mRunning = null;
            if (running != null) {
                running.cancel();
            }
        }

        /** The property values named by AnimStates and by ViewProperty-number pairs, in order. */
        private static Map<ViewProperty, Double> values(Object... states) {
            Map<ViewProperty, Double> values = new LinkedHashMap<>();
            for (int i = 0; i < states.length; i++) {
                if (states[i] instanceof AnimState) {
                    values.putAll(((AnimState) states[i]).getValues());
                } else if (states[i] instanceof ViewProperty && i + 1 < states.length
                        && states[i + 1] instanceof Number) {
                    values.put((ViewProperty) states[i], ((Number) states[i + 1]).doubleValue());
                    i++;
                }
            }
            return values;
        }
    }
}
