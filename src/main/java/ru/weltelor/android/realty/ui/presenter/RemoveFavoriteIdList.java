/*
 * Advert id list seeded with the presenter's advertId at construction; later setAdvert calls do
 * not change it.
 */
package ru.weltelor.android.realty.ui.presenter;

import java.util.ArrayList;

public final class RemoveFavoriteIdList extends ArrayList<Long> {

	final DetailsPresenter presenter;

	public RemoveFavoriteIdList(DetailsPresenter presenter) {
		this.presenter = presenter;
		add(this.presenter.advertId);
	}
}
