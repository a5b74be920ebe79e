/*
 * Advert id list seeded with the presenter's advertId as read at construction, keeping a reference
 * to that presenter.
 */
package ru.weltelor.android.realty.ui.presenter;

import java.util.ArrayList;

public final class ProlongIdList extends ArrayList<Long> {

	final DetailsPresenter presenter;

	public ProlongIdList(DetailsPresenter presenter) {
		this.presenter = presenter;
		add(this.presenter.advertId);
	}
}
