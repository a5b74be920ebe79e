/*
 * Runs App's data loading on an AsyncTask worker thread, then calls the caller's callback on
 * completion. It passes itself to App.initData as the startup options. Cancellation answers
 * isAlreadyLoaded, and the flag set by requestStop answers isOffline.
 */
package ru.weltelor.android.realty.model.tasks;

import android.os.AsyncTask;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.weltelor.android.realty.App;

public final class LoadTask extends AsyncTask implements App.StartupOptions
{
	private TaskArgs.Callback callback = null;
	/**
	 * Atomic because requestStop sets it on the caller's thread while the loading thread may read
	 * it.
	 */
	private final AtomicBoolean stopRequested = new AtomicBoolean();

	@Override
	public boolean isAlreadyLoaded()
	{
		return isCancelled();
	}

	@Override
	public boolean isOffline()
	{
		return stopRequested.get();
	}

	public final void requestStop()
	{
		stopRequested.set(true);
		// The flag is set first, so isOffline already reports true during the reload.
		App.reloadConfig();
	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		// params[0] must be a TaskArgs; loading is skipped when App is already ready.
		this.callback = ((TaskArgs) params[0]).callback;
		if (!App.isReady())
			App.initData(this);

		return null;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		// doInBackground always returns null, so this cast passes.
		super.onPostExecute((Integer) result);
		// A cancelled task never fires the callback.
		if (!isCancelled())
		{
			if (this.callback != null)
				this.callback.onFinished();
		}
	}
}
