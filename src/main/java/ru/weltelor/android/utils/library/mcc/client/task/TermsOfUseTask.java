/*
 * Fetches the terms-of-use text in the background through InfoApi, passing the request's
 * responseCallback on to the api call. It then delivers either the text or an error code to the
 * request's callback on the main thread.
 */
package ru.weltelor.android.utils.library.mcc.client.task;

import android.os.AsyncTask;

import ru.weltelor.android.utils.library.api.response.ResponseException;
import ru.weltelor.android.utils.library.mcc.client.MccManager;
import ru.weltelor.android.utils.library.mcc.client.StatusException;

/**
 * Задача для получения соглашения
 */
public final class TermsOfUseTask extends AsyncTask<TermsOfUseRequest, Void, Integer> {
	/** Код ошибки выполнения */
	private int resultCode = 0;
	/** Слушатель, сообщающий о результатах */
	private TermsOfUseRequest.Callback callback;
	/** Полученные условия использования */
	private String result;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(TermsOfUseRequest... params) {
		callback = params[0].callback;
		try {
			if (!isCancelled()) {
				result = params[0].api.getTermsOfUse(params[0].type, params[0].responseCallback);
			}
		} catch (StatusException e) {
			resultCode = MccManager.toErrorCode(e.response);
		} catch (ru.weltelor.android.utils.library.api.response.StatusException e) {
			resultCode = -2;
		} catch (ResponseException e) {
			// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so neither
			// callback method runs.
			cancel(false);
		} catch (Exception e) {
			resultCode = -1;
		}
		return resultCode;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (null != callback) {
			if (resultCode == 0) {
				// this.result is the fetched text, because the plain name here refers to the
				// Integer code parameter.
				callback.onSuccess(this.result);
			} else {
				callback.onError(resultCode);
			}
		}
	}
}
