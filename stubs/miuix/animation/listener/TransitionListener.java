// Stand-in for the vendor UI library's miuix.animation.listener.TransitionListener: told when a transition ends or is cut short.
package miuix.animation.listener;

public class TransitionListener {

    /** The transition to the state toTag reached its end. */
    public void onComplete(Object toTag) {
    }

    /** The transition to the state toTag was replaced or stopped before its end. */
    public void onCancel(Object toTag) {
    }
}
