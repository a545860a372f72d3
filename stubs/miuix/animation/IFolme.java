// Stand-in for the vendor UI library's miuix.animation.IFolme: the animations of one view.
package miuix.animation;

public interface IFolme {

    ITouchStyle touch();

    IStateStyle state();
}
