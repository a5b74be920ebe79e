package ru.weltelor.android.realty.ui.presenter;

/**
 * Use When Implementing a View for use in a {@link Presenter}
 */
public interface PresenterView {

	/**
	 * Callbacks shared by every presenter view.
	 */
	void onDataChanged();

	void onItemRemoved(long itemId);
	void onRefresh();
}
