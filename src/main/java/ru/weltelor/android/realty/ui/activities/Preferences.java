/*
 * Legacy settings screen built from the preferences XML. A listener on the fast-exit checkbox
 * copies each new value into the app's common preferences and logs a "Preference changed"
 * analytics event. Flurry sessions are opened in onStart and closed in onStop, and the
 * activity-opened event is logged until a call reports success.
 */
package ru.weltelor.android.realty.ui.activities;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.utils.library.AnalyticsUtils;

/**
 * Экран настроек приложения
 */
@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity {
	
	private String fastExitKey;

	private CheckBoxPreference fastExitPreference;
	private boolean analyticsStarted = false;
	private boolean flurryEnabled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		fastExitKey = getString(R.string.pref_key_fast_exit);

		addPreferencesFromResource(R.xml.preferences);
		FastExitChangeListener listener = new FastExitChangeListener();
		
		fastExitPreference = (CheckBoxPreference)findPreference(fastExitKey);
		fastExitPreference.setOnPreferenceChangeListener(listener);
		
		// Set once creation succeeds, so every onStart Flurry session is matched by an
		// onEndSession in onStop.
		flurryEnabled = true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(flurryEnabled){
			FlurryAgent.onStartSession(this);
		}
		
		if(!analyticsStarted) {
			// Keeps retrying on each start until logActivityOpened returns true, then logs no more
			// for this instance.
			analyticsStarted = AnalyticsUtils.logActivityOpened(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(flurryEnabled){
			FlurryAgent.onEndSession(this);
		}
	}

	private final class FastExitChangeListener implements Preference.OnPreferenceChangeListener {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Map<String, String> parameters = new HashMap<>();
			
			// Other keys still log the event, but with an empty parameter map.
			if(preference.getKey().equals(fastExitKey)) {
				App.getCommonPrefs().setFastExit((Boolean) newValue);
				parameters.put("parameter", fastExitKey);
			}
			
			AnalyticsUtils.logEvent("Preference changed", parameters);
			// Returning true lets the checkbox store the new value as well.
			return true;
		}
	}
}
