/*
 * Keeps presenters by string tag, so repeated requests for a tag get back the same instance; the
 * factory builds one only the first time a tag is requested. The map is created lazily, and
 * removePresenter drops a tag so the next request builds a new presenter.
 */
package ru.weltelor.android.realty.ui.presenter;

import android.support.v4.util.SimpleArrayMap;

public final class PresenterRegistry {

	private SimpleArrayMap<String, Presenter> presenters;

	@SuppressWarnings("unchecked")
	public <T extends Presenter> T getPresenter(String tag, PresenterFactory<T> factory) {

		if (this.presenters == null) {
			this.presenters = new SimpleArrayMap<>();
		}

		Presenter presenter = null;
		try {
			presenter = this.presenters.get(tag);
		} catch (ClassCastException e) {

			StringBuilder builder = new StringBuilder("Duplicate Presenter tag identified: ");
			builder.append(tag).append(". This could cause issues with state.");
			presenter = null;
		}

		if (presenter == null) {
			presenter = factory.create();
			this.presenters.put(tag, presenter);
		}

		// Unchecked cast: reusing a tag with another presenter type returns the stored one, and
		// the mismatch surfaces as ClassCastException where the caller assigns it.
		return (T) presenter;
	}

	public void removePresenter(String tag) {
		if (this.presenters != null) {
			this.presenters.remove(tag);
		}
	}
}
