/*
 * Shows an advert card in short or full form, each time with the current rubric; the short form
 * can also be placed at a screen Y coordinate.
 */
package ru.weltelor.android.realty.ui.contract;

import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.model.objects.AdvFull;
import ru.weltelor.android.realty.model.objects.AdvShort;

public interface AdvertCardView {

	void showShortAdvert(AdvShort advert, RubricParams currentRubric);
	void showShortAdvertAt(AdvShort advert, RubricParams currentRubric, int screenY);
	void showFullAdvert(AdvFull advert, RubricParams currentRubric);
}
