/*
 * Coordinates one load through two injected collaborators: TaskHost runs the task and
 * TaskScheduler posts a delayed retry Runnable. startTask posts that Runnable unless the host is
 * offline, then executes with this presenter as the callback. If the Runnable fires before
 * completion, it calls host.onFailure. onFinished removes it and starts the scheduler when the
 * host is available, and otherwise stops the scheduler.
 */
package ru.weltelor.android.realty.ui.presenter;

import ru.weltelor.android.realty.model.tasks.TaskArgs;

public final class MainPresenter implements TaskArgs.Callback {

	public TaskScheduler scheduler;
	public TaskHost host;

	/**
	 * A single instance, so removeCallbacks in stopTask targets the same object that startTask
	 * posted.
	 */
	private Runnable retryRunnable = new RetryRunnable();

	public MainPresenter(TaskScheduler scheduler, TaskHost host) {
		this.scheduler = scheduler;
		this.host = host;
	}

	@Override
	public void onFinished() {
		boolean available = host.isAvailable();
		if (available) {
			stopTask();
			scheduler.start();
		} else {
			scheduler.stop();
		}
	}

	public void startTask() {
		if (!host.isOfflineMode()) {
			scheduler.postDelayed(retryRunnable);
		}

		host.execute(this);
	}

	public void stopTask() {
		scheduler.removeCallbacks(retryRunnable);
	}

	public interface TaskScheduler {

		void start();
		void postDelayed(Runnable runnable);
		void stop();

		void removeCallbacks(Runnable retryRunnable);
	}

	public interface TaskHost {

		void onFailure();
		boolean isAvailable();
		boolean isOfflineMode();

		void execute(TaskArgs.Callback callback);
		void onSuccess();
	}

	private final class RetryRunnable implements Runnable {
		@Override
		public void run() {
			host.onFailure();
		}
	}
}
