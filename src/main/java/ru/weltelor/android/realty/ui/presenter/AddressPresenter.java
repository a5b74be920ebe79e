/*
 * Presenter for a city and address picker that observes two location sources: the inline
 * repository's city notifier and the city repository's notifier. Instances come from a lazily
 * built static factory that PresenterRegistry.getPresenter can use. On each update, a version-0
 * event has its records converted to City objects and pushed to the attached view. Any other
 * version is forwarded to onItemRemoved, which the view contract treats as a failed-load error
 * code. cancelPending stops in-flight city-list and district lookups, and onResume reports a
 * running lookup as a refresh.
 */
package ru.weltelor.android.realty.ui.presenter;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import ru.weltelor.android.location.library.model.NetworkInfo2;
import ru.weltelor.android.location.library.model.ProviderInfo;
import ru.weltelor.android.location.library.repository.city.CityRepository;
import ru.weltelor.android.location.library.repository.city.CityRepository.CityListEvent;
import ru.weltelor.android.location.library.inline.InlineRepository;
import ru.weltelor.android.location.library.inline.InlineRepository.InlineCityEvent;
import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.app.location.City;
import ru.weltelor.android.realty.helpers.FlurryLogger;
import ru.weltelor.android.utils.library.ObjectUtils;
import ru.weltelor.android.utils.library.storage.VersionedEvent;

public final class AddressPresenter implements Observer, Presenter<AddressPresenter.AddressView> {

	/**
	 * Shared by every caller; it is built on the first getFactory call and never reset by this
	 * class.
	 */
	private static PresenterFactory<AddressPresenter> factory;

	/**
	 * Set from outside. update checks it for null before every view call, so events that arrive
	 * while no view is attached are dropped, not queued.
	 */
	public AddressView view;

	/**
	 * Registers once per instance, so each presenter built by the factory adds one more observer
	 * to both notifiers.
	 */
	private AddressPresenter() {
		App.getLocationLoader().inlineTask.cityNotifier.addObserver(this);
		App.getLocationLoader().cityRepo.notifier.addObserver(this);
	}

	/**
	 * The null check is not synchronized. Each create call on the returned factory builds a new
	 * presenter, and with it a new pair of observer registrations.
	 */
	public static PresenterFactory<AddressPresenter> getFactory() {
		if (factory == null) {
			factory = new PresenterFactory<AddressPresenter>() {
				@NonNull
				@Override
				public AddressPresenter create() {
					return new AddressPresenter();
				}
			};
		}

		return factory;
	}

	/**
	 * Static, so it acts on the shared repositories whatever presenter exists. For each running
	 * task, the service request with the matching tag is cancelled first, then the task itself
	 * with a false flag.
	 */
	public static void cancelPending() {
		CityRepository cityRepo = App.getLocationLoader().cityRepo;
		// Cancels only when ObjectUtils.isRunning reports the city-list task as active, so a call
		// with nothing in flight does nothing.
		if (ObjectUtils.isRunning(cityRepo.cityListTask)) {
			cityRepo.addressService.cancel("Location_Address_CityList");
			cityRepo.cityListTask.cancel(false);
		}
		InlineRepository inlineRepo = App.getLocationLoader().inlineTask;
		if (ObjectUtils.isRunning(inlineRepo.districtTask)) {
			inlineRepo.inlineService.cancel("Location_Inline_Subordinate");
			inlineRepo.districtTask.cancel(false);
		}
	}

	public void onResume() {
		// Tells the view a load is running if either lookup is under way; view must already be
		// attached.
		if (App.getLocationLoader().isCityRunning() || App.getLocationLoader().isInlineDetailsRunning()) {
			view.onRefresh();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		FlurryLogger.logObservableUpdate("CityActivity", observable, (VersionedEvent) data);
		if (data instanceof CityListEvent) {
			CityListEvent event = (CityListEvent) data;
			// Version 0 carries the city list. For example, three NetworkInfo2 records become
			// three City objects in the same order, and that one list goes to both showDistricts
			// and showSubordinates.
			if (event.version == 0) {
				List<NetworkInfo2> locations = event.cities;
				ArrayList<City> cities = new ArrayList<>();
				for (NetworkInfo2 info : locations) {
					cities.add(new City(info));
				}
				if (view != null) {
					view.showDistricts(cities);
					view.showSubordinates(cities);
				}
			} else {
				if (view != null) {
					// A non-zero version is passed unchanged as the error code.
					view.onItemRemoved(event.version);
				}
			}
		} else if (data instanceof InlineCityEvent) {
			handleInlineResult((InlineCityEvent) data);
		}
	}

	/**
	 * Follows the same version rule as the city-list branch, but the records come from
	 * event.city.getObjects as ProviderInfo and go to showCities instead of showDistricts.
	 */
	private void handleInlineResult(InlineCityEvent data) {
		InlineCityEvent event = data;
		if (event.version == 0) {
			List<ProviderInfo> infos = event.city.getObjects();
			ArrayList<City> cities = new ArrayList<>();
			for (ProviderInfo info : infos) {
				cities.add(new City(info));
			}

			if (view != null) {
				view.showCities(cities);
				view.showSubordinates(cities);
			}
		} else {
			if (view != null) {
				view.onItemRemoved(event.version);
			}
		}
	}

	/**
	 * Extending PresenterView lets this presenter also call onRefresh and onItemRemoved on the
	 * view.
	 */
	public interface AddressView extends PresenterView {

		void showDistricts(ArrayList<City> districts);
		void showSubordinates(ArrayList<City> subordinates);

		void showCities(ArrayList<City> cities);
	}
}
