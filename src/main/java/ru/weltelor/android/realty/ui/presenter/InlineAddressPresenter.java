/*
 * Presenter for an address-suggestion screen; it observes only the inline repository's district
 * notifier and registers once per instance in its private constructor. A version-0
 * InlineDistrictEvent has its ExtendedRecord items wrapped, in order, as AddressOption objects and
 * sent to showAddresses. Any other version goes to onItemRemoved as the error code.
 * cancelInlineSuggest stops a running suggest request along with its task, and onResume reports a
 * running suggest as a refresh. Events that arrive while no view is attached are dropped.
 */
package ru.weltelor.android.realty.ui.presenter;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import ru.weltelor.android.location.library.model.ExtendedRecord;
import ru.weltelor.android.location.library.inline.InlineRepository;
import ru.weltelor.android.location.library.inline.InlineRepository.InlineDistrictEvent;
import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.app.location.AddressOption;
import ru.weltelor.android.realty.helpers.FlurryLogger;
import ru.weltelor.android.utils.library.ObjectUtils;
import ru.weltelor.android.utils.library.storage.VersionedEvent;

public final class InlineAddressPresenter implements Observer, Presenter<InlineAddressPresenter.InlineAddressView> {

	private static PresenterFactory<InlineAddressPresenter> factory;

	/**
	 * Null until attached; update checks it before each view call, but onResume does not.
	 */
	public InlineAddressView view;

	private InlineAddressPresenter() {
		App.getLocationLoader().inlineTask.districtNotifier.addObserver(this);
	}

	/**
	 * Lazily built and never reset; each create call adds one more observer to the district
	 * notifier.
	 */
	public static PresenterFactory<InlineAddressPresenter> getFactory() {
		if (factory == null) {
			factory = new PresenterFactory<InlineAddressPresenter>() {
				@NonNull
				@Override
				public InlineAddressPresenter create() {
					return new InlineAddressPresenter();
				}
			};
		}

		return factory;
	}

	/**
	 * Tells the view a load is running when a suggest is still under way; view must be attached
	 * first or this throws.
	 */
	public void onResume() {
		if (App.getLocationLoader().isInlineRunning()) {
			view.onRefresh();
		}
	}

	/**
	 * Static. Only when the city task is running, it first cancels the service request tagged for
	 * inline suggest, then the task with a false flag.
	 */
	public static void cancelInlineSuggest() {
		InlineRepository inlineRepo = App.getLocationLoader().inlineTask;
		if (ObjectUtils.isRunning(inlineRepo.cityTask)) {
			inlineRepo.inlineService.cancel("Location_Inline_Suggest");
			inlineRepo.cityTask.cancel(false);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// data is cast to VersionedEvent for logging, so a non-null payload of another type
		// throws. VersionedEvent payloads that aren't InlineDistrictEvent are only logged.
		FlurryLogger.logObservableUpdate("AddressActivity", observable, (VersionedEvent) data);
		if (data instanceof InlineDistrictEvent) {
			InlineDistrictEvent event = (InlineDistrictEvent) data;
			if (event.version == 0) {
				List<ExtendedRecord> list = event.district.getItems();
				ArrayList<AddressOption> options = new ArrayList<>();
				for (ExtendedRecord record : list) {
					options.add(new AddressOption(record));
				}

				if (view != null) {
					view.showAddresses(options);
				}
			} else {
				if (view != null) {
					view.onItemRemoved(event.version);
				}
			}
		}
	}

	public interface InlineAddressView extends PresenterView {

		void showAddresses(ArrayList<AddressOption> addresses);
	}
}
