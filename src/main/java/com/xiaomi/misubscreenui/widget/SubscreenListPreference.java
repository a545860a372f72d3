/*
 * Shows a timeout choice list whose current value lives in the system setting
 * subscreen_display_time. The choice appears as a formatted summary in a text widget on the right
 * of the row. Choosing a value parses it, writes it to the system setting and to app shared
 * preferences, then to the preference's own storage, and refreshes the summary. Rendering the
 * summary also snaps a stored value that matches no entry onto the closest entry at or below it
 * and writes that back. The summary refresh on bind is skipped when the settings manager reports
 * mirror mode.
 */
package com.xiaomi.misubscreenui.widget;

import android.content.Context;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.xiaomi.misubscreenui.R;
import com.xiaomi.misubscreenui.manager.SettingsManager;
import com.xiaomi.misubscreenui.utils.LogUtil;
import com.xiaomi.misubscreenui.utils.SharedPreferenceUtils;

/**
 * List preferences for screen timeout.
 * SubscreenListPreference
 */
public class SubscreenListPreference extends ListPreference
        implements Preference.OnPreferenceChangeListener {

    public static final String SUBSCREEN_DISPLAY_TIME = "subscreen_display_time";

    public static final String TAG = "SubscreenListPreference";

    public static final int TIMEOUT_VALUE = 15000;

    private Context mContext;

    private TextView textRight;

    public SubscreenListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SubscreenListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only this constructor stores the context, sets the text widget layout and registers the
     * change listener; the other constructors do none of these.
     */
    public SubscreenListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setWidgetLayoutResource(R.layout.preference_widget_text);
        setOnPreferenceChangeListener(this);
    }

    public SubscreenListPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View view = holder.itemView;
        textRight = view.findViewById(R.id.text_right);
        textRight.setTextSize(12);
        textRight.setPadding(0, 0, 10, 0);

        SettingsManager settingsManager = SettingsManager.getInstance(mContext.getApplicationContext());
        if (!settingsManager.isSubScreenMirror()) {
            // Make timeout preference show current selection.
            updateTimeoutPreferenceSummary();
        }
    }

    @Override
    public void setEntries(CharSequence[] entries) {
        // The array is changed in place and must not be null. Entries 0, 1 and 2 get 10, 15 and 30
        // put into their format, later entries are kept as given, and an empty array passes
        // through unchanged.
        for (int i = 0; i < entries.length; i++) {
            String displayName = String.valueOf(entries[i]);
            switch (i) {
                case 0:
                    entries[i] = String.format(displayName, 10);
                    break;
                case 1:
                    entries[i] = String.format(displayName, 15);
                    break;
                case 2:
                    entries[i] = String.format(displayName, 30);
                    break;
                default:
                    break;
            }
        }
        super.setEntries(entries);
    }

    /**
     * Updates the summary which shows delayed time before turning off screen.
     */
    public void updateTimeoutPreferenceSummary() {
        long currentTimeout = Settings.System.getInt(mContext.getContentResolver(), SUBSCREEN_DISPLAY_TIME,
                TIMEOUT_VALUE);
        String summary = "";
        // A negative stored value leaves the summary empty, as do missing or empty entries.
        if (currentTimeout >= 0) {
            CharSequence[] entries = getEntries();
            if (entries != null && entries.length != 0) {
                summary = mContext.getString(R.string.subscreen_time_summary,
                        getListPreferenceSummary(currentTimeout));
            }
        }
        // The text view exists only after a bind, so an earlier call still matches and may persist
        // the value but shows nothing.
        if (textRight != null) {
            textRight.setText(summary);
        }
    }

    /**
     * Returns the entry matching the requested timeout and persists the matched value if it differs.
     * @param requestedValue value
     * @return entries
     */
    public CharSequence getListPreferenceSummary(long requestedValue) {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();
        int newIndex = 0;
        // Select list position.
        for (int i = 0; i < entryValues.length; i++) {
            long timeout = Long.parseLong(entryValues[i].toString());
            if (requestedValue >= timeout) {
                newIndex = i;
            }
        }
        try {
            // When the match differs from the request, the match is written back to the setting.
            // Only this parse is guarded; a non-numeric value in the loop above throws out of the
            // method.
            if (Integer.parseInt(entryValues[newIndex].toString()) != requestedValue) {
                Settings.System.putInt(mContext.getContentResolver(), SUBSCREEN_DISPLAY_TIME,
                        Integer.parseInt(entryValues[newIndex].toString()));
            }
        } catch (NumberFormatException e) {
            LogUtil.d(SubscreenListPreference.class, "could not persist screen timeout setting" + e);
        }
        return entries[newIndex];
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        try {
            // Parse the string value to handle possible errors.
            setValue((String) newValue);
            updateTimeoutPreferenceSummary();
        } catch (NumberFormatException e) {
            LogUtil.d(SubscreenListPreference.class, "could not persist screen timeout setting" + e);
        }
        // Returns true even when parsing failed, so the change is always reported as accepted.
        return true;
    }

    @Override
    public void setValue(String value) {
        // Parsing comes first, so a non-numeric or null value throws NumberFormatException before
        // anything is written.
        int timeValue = Integer.parseInt(value);
        Settings.System.putInt(mContext.getContentResolver(), SUBSCREEN_DISPLAY_TIME, timeValue);
        SharedPreferenceUtils.setIntParams(mContext, SUBSCREEN_DISPLAY_TIME, timeValue);
        super.setValue(value);
    }
}
