// Stand-in for the vendor UI library's miuix.preference.PreferenceFragment: androidx's PreferenceFragmentCompat.
package miuix.preference;

import androidx.preference.PreferenceFragmentCompat;

public abstract class PreferenceFragment extends PreferenceFragmentCompat {
}
