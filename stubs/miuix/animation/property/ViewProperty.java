// Stand-in for the vendor UI library's miuix.animation.property.ViewProperty: a view property that can be animated.
package miuix.animation.property;

import android.util.Property;
import android.view.View;

public class ViewProperty {

    public static final ViewProperty TRANSLATION_X = new ViewProperty(View.TRANSLATION_X);

    private final Property<View, Float> mProperty;

    private ViewProperty(Property<View, Float> property) {
        mProperty = property;
    }

    /** The Android property of the view this stands for. */
    public Property<View, Float> getProperty() {
        return mProperty;
    }
}
