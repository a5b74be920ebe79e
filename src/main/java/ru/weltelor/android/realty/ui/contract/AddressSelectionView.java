/*
 * Callbacks for when the user picks a city, or an address option along with its click position.
 */
package ru.weltelor.android.realty.ui.contract;

import ru.weltelor.android.realty.app.location.AddressOption;
import ru.weltelor.android.realty.app.location.City;

public interface AddressSelectionView {

	void onCitySelected(City city);
	void onAddressSelected(AddressOption address, int clickPosition);
}
