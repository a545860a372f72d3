// Stand-in for the vendor UI library's miuix.os.Build: the build flavour, as in miui.os.Build.
package miuix.os;

public class Build {

    public static final boolean IS_INTERNATIONAL_BUILD = miui.os.Build.IS_INTERNATIONAL_BUILD;
}
