/*
 * Map contract: it shows either adverts or a filter for a rubric, each with visibility bits and a
 * BoundingBoxE6 area. The filter form also takes hidden params with their description, and
 * setMapMode switches the map mode.
 */
package ru.weltelor.android.realty.ui.contract;

import org.osmdroid.util.BoundingBoxE6;

import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.model.objects.ParamsDesc;

public interface MapView2 {

	void showMapAdverts(int visibilityBits, RubricParams params, long advertId, BoundingBoxE6 coords);
	void showMapFilter(int visibilityBits, RubricParams params, Params hiddenParams, ParamsDesc paramsDesc, BoundingBoxE6 rubricCoords);

	void setMapMode(int mapMode);
}
