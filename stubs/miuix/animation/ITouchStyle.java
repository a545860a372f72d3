// Stand-in for the vendor UI library's miuix.animation.ITouchStyle: how a view looks while pressed and after release.
package miuix.animation;

import android.view.View;

public interface ITouchStyle {

    enum TouchType { UP, DOWN }

    ITouchStyle setAlpha(float alpha, TouchType... types);

    ITouchStyle setScale(float scale, TouchType... types);

    /** Shows the DOWN look while the view is pressed and the UP look after release. */
    void handleTouchOf(View view);
}
