package ru.weltelor.android.utils.library.mcc.client.task;

import java.io.File;

import ru.weltelor.android.utils.library.api.request.RequestListener;
import ru.weltelor.android.utils.library.mcc.api.file.FileApi;
import ru.weltelor.android.utils.library.mcc.api.file.FileInfo;
import ru.weltelor.android.utils.library.mcc.client.FileProvider;

/**
 * Запрос на отсылку файла
 */
public final class UploadFileRequest {
	/** Класс коллбэка, запрашивающего о результатах */
	public interface Callback {
		/**
		 * Коллбэк, сообщающий об успешном выполнении запроса
		 * @param key ключ, которым идентифицируется файл в клиентском приложении
		 * @param fileInfo информация о загруженном файле
		 */
		void onSuccess(String key, FileInfo fileInfo);

		/**
		 * Коллбэк, сообщающий об ошибке
		 * @param key ключ, которым идентифицируется файл в клиентском приложении
		 * @param errorCode код ошибки
		 */
		void onError(String key, int errorCode);

	}

	/** Провайдер сохраненного файла */
	FileProvider provider;
	/** Объект для вызова методов api, связанных с файлами */
	FileApi api;
	/** Тип файлы */
	int type;
	/** Ключ, которым идентифицируется файл в клиентском приложении */
	String key;
	/** Путь к файлу */
	File file;
	/** Слушатель загрузки */
	RequestListener listener;
	/** Слушатель, сообщающий о результатах */
	Callback callback;

	/**
	 * @param api объект для вызова методов api, связанных с файлами
	 * @param type тип файла
	 * @param key ключ, которым идентифицируется файл в клиентском приложении
	 * @param file путь к файлу
	 * @param listener слушатель загрузки
	 * @param callback слушатель, сообщающий о результатах
	 */
	public UploadFileRequest(FileApi api, int type, String key, File file, RequestListener listener,
		Callback callback) {
		// The callback runs on the main thread after the upload ends, but not when the task was
		// cancelled.
		this.api = api;
		this.type = type;
		this.key = key;
		this.file = file;
		this.listener = listener;
		// The provider is always null from this constructor, so the upload always sends file as
		// given.
		this.provider = null;
		this.callback = callback;
	}
}
