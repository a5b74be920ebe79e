/*
 * Shows the main preferences from XML and watches only the fast-exit checkbox. When a change
 * arrives, the new value is stored in the common preferences and an analytics event is logged. The
 * changed key is recorded only for fast exit, so other keys are logged with empty parameters.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import java.util.HashMap;
import java.util.Map;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.utils.library.AnalyticsUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainPreferencesFragment extends PreferenceSummaryFragment {
    private String fastExitKey;

    /**
     * newValue must be a Boolean for the fast-exit key. fastExitKey must already be set in
     * onCreate for this comparison to match.
     */
    @Override
    protected final void onPreferenceValueChanged(Preference preference, Object newValue) {
        Map<String, String> params = new HashMap<String, String>();
        if (preference.getKey().equals(fastExitKey)) {
            final Boolean checked = (Boolean) newValue;
            App.getCommonPrefs().setFastExit(checked.booleanValue());
            params.put("parameter", fastExitKey);
        }
        AnalyticsUtils.logEvent("Preference changed", params);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key is resolved before lookup because findPreference and the change handler both
        // depend on it.
        fastExitKey = getString(R.string.pref_key_fast_exit);
        addPreferencesFromResource(R.xml.preferences);
        CheckBoxPreference cb = (CheckBoxPreference) findPreference(fastExitKey);
        cb.setOnPreferenceChangeListener(this);
    }
}
