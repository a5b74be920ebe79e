/*
 * Fetches full location details for each given address option on an AsyncTask worker thread. For
 * each one it builds a new option that keeps the source house number and a display name. The list
 * or an error code then goes to the listener from onPostExecute on the UI thread. listener,
 * addresses and errorCode are fields so that both phases share them.
 */
package ru.weltelor.android.realty.app.location.address;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.weltelor.android.location.library.api.address.AddressApi;
import ru.weltelor.android.location.library.model.LocationRecord;
import ru.weltelor.android.realty.app.location.AddressOption;
import ru.weltelor.android.utils.library.api.response.StatusException;

public final class AddressLoadTask extends AsyncTask<AddressLoadParams, Void, Integer> {

  // 0 - без ошибок, 1 - прочая ошибка, 2 - ошибка статуса ответа
  private int errorCode = 0;
  private AddressLoadParams.ResultListener listener;
  private List<AddressOption> addresses;

  @Override
  protected final Integer doInBackground(final AddressLoadParams... arg) {
    // Only the first params object is read; further arguments are ignored.
    final AddressLoadParams params = arg[0];
    listener = params.listener;
    addresses = new ArrayList<>();

    try {
      final AddressApi service = params.service;

      for (final AddressOption location : params.options) {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the listener hears
        // nothing.
        if (isCancelled()) {
          break;
        }

        final LocationRecord record = service.fetchAddressDetails(location.id);
        final AddressOption option = new AddressOption(record);
        option.house = location.house;
        // Normal "Lenina st" with house "5" gives "Lenina st, д. 5"; an empty or null house leaves
        // just the normal text.
        option.name = !TextUtils.isEmpty(option.house) ? String.format("%s, д. %s", option.normal, option.house) : option.normal;
        addresses.add(option);
      }
    } catch (StatusException e) {
      errorCode = 2;
    } catch (Exception e) {
      errorCode = 1;
    }

    // The count only reaches onPostExecute's parameter; the result is chosen by errorCode.
    return addresses.size();
  }

  @Override
  protected final void onPostExecute(final Integer result) {
    super.onPostExecute(result);

    if (listener != null) {
      if (errorCode == 0) {

        listener.onSuccess(addresses);

      } else {

        listener.onError(errorCode);

      }
    }
  }

}
