/*
 * Bundles the input for one AddressLoadTask: the API that fetches location details, the listener
 * for the outcome, and the options whose ids are looked up.
 */
package ru.weltelor.android.realty.app.location.address;

import java.util.List;

import ru.weltelor.android.location.library.api.address.AddressApi;
import ru.weltelor.android.realty.app.location.AddressOption;

public final class AddressLoadParams {

  /**
   * AddressLoadTask calls this on the UI thread, passing error code 1 or 2 to onError or the built
   * list to onSuccess.
   */
  public interface ResultListener {

    void onError( final int errorCode );

    void onSuccess( final List<AddressOption> result );

  }

  AddressApi service;
  ResultListener listener;
  List<AddressOption> options;

  public AddressLoadParams( final AddressApi service, final ResultListener listener,
      final List<AddressOption> options ) {
    this.service = service;
    this.listener = listener;
    this.options = options;
  }

}
