// Stand-in for the vendor framework's android.provider.MiuiSettings: booleans stored in Settings.System as int 1/0.
package android.provider;

import android.content.ContentResolver;

public final class MiuiSettings {

    public static final class System {

        public static boolean putBoolean(ContentResolver resolver, String name, boolean value) {
            return Settings.System.putInt(resolver, name, value ? 1 : 0);
        }

        public static boolean getBoolean(ContentResolver resolver, String name, boolean def) {
            return Settings.System.getInt(resolver, name, def ? 1 : 0) == 1;
        }

        public static boolean putBooleanForUser(ContentResolver resolver, String name, boolean value, int userId) {
            return Settings.System.putIntForUser(resolver, name, value ? 1 : 0, userId);
        }
    }
}
