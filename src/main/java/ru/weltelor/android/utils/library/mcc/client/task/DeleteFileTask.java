/*
 * Runs one file deletion off the main thread from a DeleteFileRequest and reports the outcome to
 * the request's callback on the main thread. doInBackground records the uuid, the key and a result
 * code, and onPostExecute calls onSuccess for code 0 and onError for any other code.
 */
package ru.weltelor.android.utils.library.mcc.client.task;

import android.os.AsyncTask;

import ru.weltelor.android.utils.library.api.response.ResponseException;
import ru.weltelor.android.utils.library.mcc.client.MccManager;
import ru.weltelor.android.utils.library.mcc.client.StatusException;

/**
 * Задача для удаления файла
 */
public final class DeleteFileTask extends AsyncTask<DeleteFileRequest, Void, Integer> {
	/** Идентификатор устройства */
	private String uuid;
	/** Ключ, которым идентифицируется файл в клиентском приложении */
	private String key;
	/** Код ошибки выполнения */
	private int resultCode = 0;
	/** Слушатель, сообщающий о результатах */
	private DeleteFileRequest.Callback callback = null;

	@Override
	protected Integer doInBackground(DeleteFileRequest... params) {
		callback = params[0].callback;
		try {
			if (!isCancelled()) {
				uuid = params[0].uuid;
				key = params[0].key;
				params[0].api.deleteFile(uuid, key);
			}
		} catch (StatusException e) {
			// Server codes are mapped so that OK gives 0, FILE_NOT_FOUND gives -3 and any other
			// code gives -1.
			resultCode = MccManager.toErrorCode(e.response);
		} catch (ru.weltelor.android.utils.library.api.response.StatusException e) {
			resultCode = -2;
		} catch (ResponseException e) {
			// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so no callback
			// fires for this failure.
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
				callback.onSuccess(uuid, key);
			} else {
				callback.onError(uuid, key, resultCode);
			}
		}
	}
}
