/*
 * Runs MainPresenter's load as its TaskHost. execute starts a fresh LoadTask around the callback
 * and keeps it in one field. onSuccess then requests a stop and also cancels that task, while
 * onFailure only requests a stop. Availability comes from App.isReady, and offline mode means App
 * has no cached config.
 */
package ru.weltelor.android.realty.ui.loader;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.model.tasks.LoadTask;
import ru.weltelor.android.realty.model.tasks.TaskArgs;
import ru.weltelor.android.realty.ui.presenter.MainPresenter;

public final class AppLoader implements MainPresenter.TaskHost {

	private LoadTask task;

	@Override
	public void onSuccess() {
		if (task != null) {
			task.requestStop();
			task.cancel(false);
		}
	}

	@Override
	public void execute(TaskArgs.Callback callback) {
		task = new LoadTask();
		task.execute(new TaskArgs(callback));
	}

	@Override
	public void onFailure() {
		if (task != null) {
			task.requestStop();
		}
	}

	@Override
	public boolean isAvailable() {
		return App.isReady();
	}

	@Override
	public boolean isOfflineMode() {
		return !App.hasCachedConfig();
	}
}
