/*
 * Uploads one file in the background through FileApi, possibly swapping in a file from a
 * FileProvider, and reports to the request's callback on the main thread. The original path is
 * captured before the try so that both callbacks can name the file. Any substituted file is
 * deleted in finally, whether the upload succeeded or failed.
 */
package ru.weltelor.android.utils.library.mcc.client.task;

import android.os.AsyncTask;

import java.io.File;

import ru.weltelor.android.utils.library.api.response.ResponseException;
import ru.weltelor.android.utils.library.mcc.api.file.FileInfo;
import ru.weltelor.android.utils.library.mcc.client.FileProvider;
import ru.weltelor.android.utils.library.mcc.client.MccManager;
import ru.weltelor.android.utils.library.mcc.client.StatusException;

/**
 * Задача для отсылки файла
 */
public final class UploadFileTask extends AsyncTask<UploadFileRequest, Void, Integer> {
	/** Код ошибки выполнения */
	private int resultCode = 0;
	/** Слушатель, сообщающий о результатах */
	private UploadFileRequest.Callback callback;
	/** Информация об отосланном файле */
	private FileInfo fileInfo;
	/** Путь к файлу, который отправляется */
	private String path;

	@Override
	protected Integer doInBackground(UploadFileRequest... params) {
		callback = params[0].callback;
		File file = params[0].file;
		// onSuccess and onError receive this stored path as their key argument, not the request's
		// key.
		path = file.getPath();
		try {
			if (!isCancelled()) {
				FileProvider provider = params[0].provider;
				if (null != provider) {
					file.getPath();
					File provided = provider.getFile();
					if (null != provided) {
						file = provided;
					}
				}
				fileInfo = params[0].api.uploadFile(params[0].type, params[0].key, file,
					params[0].listener);
			}
		} catch (StatusException e) {
			resultCode = MccManager.toErrorCode(e.response);
		} catch (ru.weltelor.android.utils.library.api.response.StatusException e) {
			resultCode = -2;
		} catch (ResponseException e) {
			cancel(false);
		} catch (Exception e) {
			resultCode = -1;
		} finally {
			// удаляем временную копию, подставленную провайдером
			if (!params[0].file.equals(file)) {
				file.delete();
			}
		}

		return resultCode;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (null != callback) {
			if (resultCode == 0) {
				callback.onSuccess(path, fileInfo);
			} else {
				callback.onError(path, resultCode);
			}
		}
	}
}
