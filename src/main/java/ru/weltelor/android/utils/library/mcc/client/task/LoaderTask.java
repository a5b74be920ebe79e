package ru.weltelor.android.utils.library.mcc.client.task;

import android.os.AsyncTask;

/**
 * Задача для загрузки информации о сервисах и конфигурации
 */
public final class LoaderTask extends AsyncTask<LoaderRequest, Void, Integer> {
	/**
	 * Kept from the request so onPostExecute can call it on the main thread.
	 */
	private LoaderRequest.Callback callback;

	@Override
	protected Integer doInBackground(LoaderRequest... params) {
		callback = params[0].callback;
		if (!isCancelled()) {
			params[0].loader.update();
		}
		// Always returns 0. Any exception from update() is not caught here.
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (null != callback) {
			// onComplete is called whether or not update() ran, but it is skipped if the task was
			// cancelled.
			callback.onComplete();
		}
	}
}
