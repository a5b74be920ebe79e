package ru.weltelor.android.realty.ui.presenter;

import android.support.annotation.NonNull;

/**
 * Factory for use when creating a {@link Presenter}
 *
 * @see PresenterRegistry
 */
public interface PresenterFactory<T extends Presenter> {

	/**
	 * Must not return null; the result is stored and returned as is.
	 */
	@NonNull
	T create();
}
