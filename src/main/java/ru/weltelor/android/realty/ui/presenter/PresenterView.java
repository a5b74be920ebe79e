package ru.weltelor.android.realty.ui.presenter;

/**
 * Use When Implementing a View for use in a {@link Presenter}
 */
public interface PresenterView {

	/**
	 * Callbacks shared by every presenter view: no network.
	 */
	void onDataChanged();

	/**
	 * The load failed with the given error code.
	 */
	void onItemRemoved(long itemId);
	/**
	 * A load is running.
	 */
	void onRefresh();
}
