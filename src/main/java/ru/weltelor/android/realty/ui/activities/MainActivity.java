/*
 * Start-up screen that shows a loading fragment, then on retry compares the stored app version
 * with the current one. On first run it records the version. After an upgrade it cleans up old
 * data and shows a changes screen from the saved version; otherwise, or after Next, it moves on to
 * RootActivity. Fragment swaps and the activity switch are deferred while stopped or after state
 * is saved, then replayed on resume or start. Flurry sessions follow onStart and onStop.
 */
package ru.weltelor.android.realty.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.fragments.ChangesFragment;
import ru.weltelor.android.realty.ui.fragments.LoadingFragment;
import ru.weltelor.android.utils.library.AnalyticsUtils;

public class MainActivity extends AppCompatActivity
		implements ChangesFragment.NextListener, LoadingFragment.LoadingCallback {

	private boolean flurryStarted = false;
	/**
	 * Saved version for a changes screen that could not be shown yet; read only while
	 * pendingTransaction is true.
	 */
	private int pendingPage;
	private boolean pendingTransaction = false;
	private boolean finishPending = false;
	private boolean inBackground = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		FragmentManager manager = getSupportFragmentManager();
		if (manager.findFragmentById(R.id.fragment) == null) {
			manager.beginTransaction().replace(R.id.fragment, new LoadingFragment()).commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		inBackground = false;
		if (finishPending) {
			openRootActivity();
		}
		FlurryAgent.setReportLocation(false);
		FlurryAgent.onStartSession(this);
		// Keeps logging the opening on each start until one call reports success.
		if (!flurryStarted) {
			flurryStarted = AnalyticsUtils.logActivityOpened(this);
		}
	}

	@Override
	protected void onStop() {
		inBackground = true;
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		if (pendingTransaction) {
			showFragmentById(pendingPage);
		}
	}

	private void showFragmentById(int showChangesFrom) {
		// The flags are cleared first and restored only if commit throws, so a failed swap is
		// retried once fragments resume in onResumeFragments.
		pendingTransaction = false;
		pendingPage = 0;
		FragmentManager manager = getSupportFragmentManager();
		try {
			manager.beginTransaction()
					.replace(R.id.fragment, ChangesFragment.newInstance(showChangesFrom))
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
					.commit();
		} catch (IllegalStateException ignored) {
			// state already saved, retry when fragments resume
			pendingTransaction = true;
			pendingPage = showChangesFrom;
		}
	}

	private void openRootActivity() {
		// While stopped, the switch is postponed; onStart calls this again when finishPending is
		// set.
		if (!inBackground) {
			Intent intent = new Intent(this, RootActivity.class);
			if (getIntent().getExtras() != null) {
				intent.putExtras(getIntent().getExtras());
			}
			startActivity(intent);
			// Zero animations make the switch to RootActivity happen without a visible transition.
			overridePendingTransition(0, 0);
			finish();
		} else {
			finishPending = true;
		}
	}

	@Override
	public final void onNextClick() {
		// Stores the current version so the next retry sees no upgrade and skips the changes
		// screen.
		App.getCommonPrefs().setAppVersion(App.getInstance().getVersionCode());
		openRootActivity();
	}

	@Override
	public final void onRetry() {
		final int savedVersion = App.getCommonPrefs().getAppVersion();
		new StringBuilder("App.getInstance().getVersion(): ").append(App.getInstance().getVersionCode());
		// A stored 0 means no version was saved yet, so the current one is recorded and the app
		// goes straight on. Example: saved 5 and current 7 shows changes from 5, while saved 7 and
		// current 7 goes to RootActivity.
		if (savedVersion == 0) {
			App.getCommonPrefs().setAppVersion(App.getInstance().getVersionCode());
		} else if (App.getInstance().getVersionCode() > savedVersion) {
			App.cleanupOldData(savedVersion);
			showFragmentById(savedVersion);
			return;
		}
		openRootActivity();
	}

}
