/*
 * Shows each preference's new value as its summary, then passes the change on. Lists show the
 * label of the chosen entry, booleans leave the summary alone, and any other value is shown as its
 * text.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

/**
 * Base of the settings pages (API 11+). A changed value is shown as the preference summary
 * (checkboxes keep theirs) and then handed to the subclass; the change is always accepted.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class PreferenceSummaryFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    protected abstract void onPreferenceValueChanged(Preference preference, Object newValue);

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference instanceof ListPreference) {
            final ListPreference list = (ListPreference) preference;
            // The value is matched as text against the entry values. A value not among them gives
            // -1 and clears the summary.
            final int index = list.findIndexOfValue(String.valueOf(newValue));
            preference.setSummary(index >= 0 ? list.getEntries()[index] : null);
        } else if (!(newValue instanceof Boolean)) {
            preference.setSummary(String.valueOf(newValue));
        }
        // Runs after the summary is set and before the preference stores the value.
        onPreferenceValueChanged(preference, newValue);
        return true;
    }
}
