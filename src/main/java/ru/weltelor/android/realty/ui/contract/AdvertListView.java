/*
 * Contract for an advert list screen. It shows a batch of short adverts, a rubric, or a single
 * advert, either by id at a screen Y or in full form. It also shows or hides a parameter panel
 * built from the rubric, its params, their description and a mode, and switches to empty or paged
 * states.
 */
package ru.weltelor.android.realty.ui.contract;

import java.util.List;

import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.model.objects.AdvFull;
import ru.weltelor.android.realty.model.objects.AdvShort;
import ru.weltelor.android.realty.model.objects.ParamsDesc;

public interface AdvertListView {

	void showAdverts(List<AdvShort> advertList, RubricParams rubricParams);
	void showRubric(RubricParams rubricParams);
	void showAdvertAt(RubricParams currentRubric, long advertId, int screenY);
	void showParams(RubricParams currentRubric, Params params, ParamsDesc paramsDesc, int mode);

	void showAdvert(AdvFull advert, RubricParams rubricParams);

	void hideParams(RubricParams currentRubric, Params params, ParamsDesc paramsDesc, int mode);
	void showEmpty();
	void showPage(int mode);
}
