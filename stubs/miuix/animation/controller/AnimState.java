// Stand-in for the vendor UI library's miuix.animation.controller.AnimState: target values of view properties.
package miuix.animation.controller;

import java.util.LinkedHashMap;
import java.util.Map;

import miuix.animation.property.ViewProperty;

public class AnimState {

    private final Map<ViewProperty, Double> mValues = new LinkedHashMap<>();

    public AnimState add(ViewProperty property, double value) {
        mValues.put(property, value);
        return this;
    }

    /** The target value of each property, in the order added. */
    public Map<ViewProperty, Double> getValues() {
        return mValues;
    }
}
