// Stand-in for the vendor UI library's miuix.animation.base.AnimConfig: start delay and listeners of a transition.
package miuix.animation.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miuix.animation.listener.TransitionListener;

public class AnimConfig {

    private long mDelay;
    private final List<TransitionListener> mListeners = new ArrayList<>();

    public AnimConfig addListeners(TransitionListener... listeners) {
        mListeners.addAll(Arrays.asList(listeners));
        return this;
    }

    public AnimConfig setDelay(long delay) {
        mDelay = delay;
        return this;
    }

    public long getDelay() {
        return mDelay;
    }

    public List<TransitionListener> getListeners() {
        return mListeners;
    }
}
