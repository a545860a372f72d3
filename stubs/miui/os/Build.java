// Stand-in for the vendor framework's miui.os.Build: Android's Build fields (DEVICE is the same field) plus the build flavour.
package miui.os;

public class Build extends android.os.Build {

    /** This stand-in is the domestic (not international) build. */
    public static final boolean IS_INTERNATIONAL_BUILD = false;
}
