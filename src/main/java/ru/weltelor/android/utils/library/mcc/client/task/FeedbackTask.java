/*
 * Sends one Feedback in the background, filling in a device description when it has none, then
 * reports to the request's callback on the main thread. The result code starts at 0 and is
 * overwritten by whichever catch fires, and onPostExecute turns 0 into onSuccess and anything else
 * into onError.
 */
package ru.weltelor.android.utils.library.mcc.client.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import ru.weltelor.android.utils.library.api.response.ResponseException;
import ru.weltelor.android.utils.library.mcc.DeviceInfo;
import ru.weltelor.android.utils.library.mcc.api.feedback.Feedback;
import ru.weltelor.android.utils.library.mcc.client.MccManager;
import ru.weltelor.android.utils.library.mcc.client.StatusException;

/**
 * Задача для отправки обратной связи
 */
public final class FeedbackTask extends AsyncTask<FeedbackRequest, Void, Integer> {
	/** Код ошибки выполнения */
	private int resultCode = 0;
	/** Слушатель, сообщающий о результатах */
	private FeedbackRequest.Callback callback = null;

	@Override
	protected Integer doInBackground(FeedbackRequest... params) {
		callback = params[0].callback;
		try {
			if (!isCancelled()) {
				Feedback feedback = params[0].feedback;
				// This changes the caller's own Feedback object, so the filled-in deviceInfo stays
				// on it after sending.
				if (TextUtils.isEmpty(feedback.deviceInfo)) {
					feedback.deviceInfo = DeviceInfo.describeDevice();
				}
				params[0].api.sendFeedback(feedback);
			}
		} catch (StatusException e) {
			resultCode = MccManager.toErrorCode(e.response);
		} catch (ru.weltelor.android.utils.library.api.response.StatusException e) {
			// -2 marks a status failure from the shared api layer, kept apart from -1 for any
			// other exception.
			resultCode = -2;
		} catch (ResponseException e) {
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
				callback.onSuccess();
			} else {
				callback.onError(resultCode);
			}
		}
	}
}
