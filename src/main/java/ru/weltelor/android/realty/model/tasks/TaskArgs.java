/*
 * Carries the completion callback that LoadTask takes from its first argument.
 */
package ru.weltelor.android.realty.model.tasks;

public final class TaskArgs
{
	Callback callback = null;

	public TaskArgs(Callback callback)
	{
		this.callback = callback;
	}

	public static interface Callback
	{
		public void onFinished();
	}
}
