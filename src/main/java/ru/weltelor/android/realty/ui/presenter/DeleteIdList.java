/*
 * Advert id list seeded with the presenter's advertId as read at construction; later setAdvert
 * calls leave it unchanged.
 */
package ru.weltelor.android.realty.ui.presenter;

import java.util.ArrayList;

public final class DeleteIdList extends ArrayList<Long> {

	final DetailsPresenter presenter;

	public DeleteIdList(DetailsPresenter presenter) {
		this.presenter = presenter;
		add(this.presenter.advertId);
	}
}
