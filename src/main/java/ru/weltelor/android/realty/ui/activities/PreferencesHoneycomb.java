/*
 * Header-based settings screen whose headers and allowed fragments both come from the
 * preferences_headers XML. The action bar shows a home button that first pops the fragment back
 * stack and closes the screen only when there is nothing to pop. Flurry sessions and the
 * activity-opened analytics event follow the same start and stop pairing as the legacy screen.
 */
package ru.weltelor.android.realty.ui.activities;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.utils.library.AnalyticsUtils;

/**
 * Описывает экран настроек для Android Honeycomb и выше<br>
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferencesHoneycomb extends CommonPreferences {
	/**
	 * Becomes true after the first logActivityOpened call that reports success; until then every
	 * onStart retries.
	 */
	private boolean analyticsStarted = false;
	private boolean flurryEnabled = false;
	
	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		loadHeadersFromResource(R.xml.preferences_headers, target);
	}
	
	/**
	 * Only fragment names declared in the headers are accepted.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// The headers are re-read on each check, so a fragment is valid only if some header in the
		// XML names it exactly; a null name is rejected.
		List<PreferenceActivity.Header> headers = new ArrayList<PreferenceActivity.Header>();
		loadHeadersFromResource(R.xml.preferences_headers, headers);
		for(PreferenceActivity.Header header : headers) {
			if(fragmentName != null && fragmentName.equals(header.fragment)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// включаем home-кнопку
		super.getDelegate().getSupportActionBar().setHomeButtonEnabled(true);
		
		super.getDelegate().getSupportActionBar().setTitle(R.string.title_prefs);
		
		// включаем action-bar
		super.getDelegate().getSupportActionBar().show();
		
		// Set at the end of onCreate, so onStart and onStop pair their Flurry session calls.
		flurryEnabled = true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc;
		if(item.getItemId() == android.R.id.home) {
			// popBackStackImmediate returns false when no fragment transaction was popped, which
			// is the only case where home finishes the activity.
			if(!getFragmentManager().popBackStackImmediate()) {
				finish();
			}
			rc = true;
		} else {
			rc = super.onOptionsItemSelected(item);
		}
		return rc;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(flurryEnabled){
			FlurryAgent.onStartSession(this);
		}
		
		if(!analyticsStarted) {
			analyticsStarted = AnalyticsUtils.logActivityOpened(this);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(flurryEnabled){
			FlurryAgent.onEndSession(this);
		}
	}
}
