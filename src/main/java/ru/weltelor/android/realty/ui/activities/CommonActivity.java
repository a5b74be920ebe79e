/*
 * Shared base of the app's activities. onCreate checks whether the app data is loaded; if not, it
 * shows an EmptyView spinner while an AppLoader runs, then hands over to the subclass through
 * onAppReady. The loader reports back through TaskArgs.Callback.onFinished. A result that arrives
 * while the screen is paused waits in readyPending until onPostResume. Subclasses check isAppReady
 * before touching their content and keep lifecycle flags in one shared int through setState,
 * hasState and clearState. showErrorIn turns server error codes into messages.
 */
package ru.weltelor.android.realty.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.model.tasks.TaskArgs;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.contract.PanelView;
import ru.weltelor.android.realty.ui.loader.AppLoader;
import ru.weltelor.android.utils.library.view.EmptyView;

/**
 * Base of the app's screens. A screen may be started before the app has loaded its data (after
 * the process was restored): then the base shows loading, runs the app load and calls
 * {@link #onAppReady()} once the data is there. Holds the state bits of the subclasses.
 */
public abstract class CommonActivity extends AppCompatActivity implements TaskArgs.Callback {

	/**
	 * Large screens: secondary screens open as dialogs.
	 */
	protected boolean dialogMode;

	/**
	 * Bit set owned by the subclasses, each giving the bits its own meaning (CityActivity uses 1
	 * and 2, RootActivity 1 and 4).
	 */
	private int state;
	/**
	 * True from onCreate when the data is already there, or from deliverReady; it is never set
	 * back to false.
	 */
	private boolean appReady;
	/**
	 * Tracked here so that onFinished knows whether onAppReady may run at once.
	 */
	private boolean resumed;
	/**
	 * The load finished while the screen was not resumed; onAppReady runs in onPostResume.
	 */
	private boolean readyPending;
	/**
	 * Non-null only while a load runs. It is nulled on success and in onDestroy, so any later
	 * result is dropped.
	 */
	private AppLoader loader;
	private EmptyView loadingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the subclasses' onCreate runs, so CommonDialogActivity can size its window
		// from it.
		dialogMode = getResources().getBoolean(R.bool.large_screen);
		appReady = App.isReady();
		if (appReady) {
			initActionBar();
		} else {
			// The loading view is the whole content until the subclass calls setContentView in
			// onAppReady.
			loadingView = new EmptyView(this);
			setContentView(loadingView);
			startLoading();
		}
	}

	/**
	 * True once the app data is loaded and the subclass has been allowed to build its content.
	 */
	protected boolean isAppReady() {
		return appReady;
	}

	protected final void setState(int bits) {
		// ORs the bits in: with state 1, setState(4) gives 5. hasState(5) is then true and
		// hasState(3) false, because every asked bit must be set.
		state |= bits;
	}

	protected final boolean hasState(int bits) {
		return (state & bits) == bits;
	}

	protected final void clearState(int bits) {
		// Clears only the given bits: 5 with clearState(4) gives 1.
		state &= ~bits;
	}

	/**
	 * Called once the app data has been loaded after the screen was created without it.
	 * Subclasses build their content here and call super first.
	 */
	protected void onAppReady() {
		initActionBar();
		// Rebuilds the options menu, which subclasses do not build while the data is missing.
		supportInvalidateOptionsMenu();
	}

	protected abstract void setupActionBar();

	/**
	 * A root screen handles Up itself; other screens close on Up.
	 */
	protected boolean isRootScreen() {
		return false;
	}

	private void initActionBar() {
		// With no action bar (for example a NoActionBar theme before setSupportActionBar),
		// setupActionBar is skipped.
		if (getSupportActionBar() != null) {
			setupActionBar();
		}
	}

	private void startLoading() {
		loadingView.showLoading("");
		// Each call makes a new loader, so the retry button starts a fresh load.
		loader = new AppLoader();
		loader.execute(this);
	}

	/**
	 * The app load has finished, successfully or not.
	 */
	@Override
	public void onFinished() {
		// After onDestroy, or once a success was handled, loader is null and the call is ignored.
		if (isFinishing() || loader == null) {
			return;
		}
		if (loader.isAvailable()) {
			// loader.onSuccess runs before the subclass's onAppReady.
			loader.onSuccess();
			loader = null;
			if (resumed) {
				deliverReady();
			} else {
				// While paused, onAppReady waits for onPostResume, after the fragments have
				// resumed.
				readyPending = true;
			}
		} else {
			// On failure the loader stays set, and the loading view offers a retry that starts a
			// new load.
			loadingView.showEmptyWithAction(getString(R.string.error_load_application),
					getString(R.string.error_button), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startLoading();
						}
					});
		}
	}

	private void deliverReady() {
		readyPending = false;
		// appReady is set before onAppReady, so the subclass's isAppReady checks already pass
		// inside it.
		appReady = true;
		loadingView = null;
		onAppReady();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (readyPending) {
			deliverReady();
		}
	}

	@Override
	protected void onPause() {
		// Cleared before super, so a load that finishes during the pause is deferred.
		resumed = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A load still running is left to finish for the app; only its result is dropped here.
		loader = null;
		super.onDestroy();
	}

	/**
	 * The ErrorView calls of the screens that show server errors, which are PanelViews (their
	 * hide() opens authorization).
	 */
	public void showError(long code, String message) {
		showErrorIn(code, null, message);
	}

	public void showErrorIn(long code, EmptyView emptyView, String message) {
		// Known server codes replace the incoming message with a localized one; any other code keeps
		// the caller's message.
		if (code == -2) {
			message = getString(R.string.error_service_unavailable);
		} else if (code == 2) {
			message = getString(R.string.error_unauthorized);
			// With an empty view the user gets a button to open authorization; without one only the
			// toast is shown.
			if (emptyView != null) {
				emptyView.showEmptyWithAction(message, getString(R.string.not_logged_button), new View.OnClickListener() {
					@Override public void onClick(View v) {
						((PanelView) CommonActivity.this).hide();
					}
				});
			}
			// Code 2 also drops the stored session, so every later request is treated as logged out.
			App.getAuthManager().storage.clearAuth();
		} else if (code == 29) {
			message = getString(R.string.error_photos_limit);
		} else if (code == 28) {
			message = getString(R.string.error_query_save_failed);
		} else if (code == 21) {
			message = getString(R.string.error_adv_load_failed);
		} else if (code == 23) {
			message = getString(R.string.error_access_denied);
		} else if (code == 26) {
			message = getString(R.string.error_user_banned);
		} else if (code == 1000) {
			message = getString(R.string.error_max_storage_size_reached);
		} else if (code == 3 || code == 20) {
			message = getString(R.string.error_rubric_not_found);
		}
		// Example: code 29 with no empty view shows R.string.error_photos_limit as a long toast.
		// An unlisted code such as 5 shows the caller's message unchanged.
		if (emptyView == null) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} else {
			// The message becomes the empty view's text; for code 2 this comes after the button
			// was set.
			emptyView.setMessageText(message);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Screens whose isRootScreen returns true get Up passed on through super.
		if (item.getItemId() == android.R.id.home && !isRootScreen()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
