// Stand-in for the vendor UI library's miuix.animation.IStateStyle: moves a view's properties to a state.
package miuix.animation;

public interface IStateStyle {

    /** Sets at once: pairs of ViewProperty and number, or AnimStates. */
    IStateStyle setTo(Object... states);

    /** Animates to: pairs of ViewProperty and number, or AnimStates, with an optional AnimConfig. */
    IStateStyle to(Object... states);
}
