package ru.weltelor.android.utils.library.mcc.client.task;

import ru.weltelor.android.utils.library.mcc.api.file.FileApi;

/**
 * Запрос на удаление файла
 */
public final class DeleteFileRequest {
	/** Класс коллбэка, запрашивающего о результатах */
	public interface Callback {
		/**
		 * Коллбэк, сообщающий об успешном выполнении запроса
		 * @param uuid идентификатор устройства
		 * @param key ключ, которым идентифицируется файл в клиентском приложении
		 */
		void onSuccess(String uuid, String key);

		/**
		 * Коллбэк, сообщающий об ошибке
		 * @param uuid идентификатор устройства
		 * @param key ключ, которым идентифицируется файл в клиентском приложении
		 * @param errorCode код ошибки
		 */
		void onError(String uuid, String key, int errorCode);

	}

	/** Объект для вызова методов api, связанных с файлами */
	FileApi api;
	/** Идентификатор устройства */
	String uuid;
	/** Ключ, которым идентифицируется файл в клиентском приложении */
	String key;
	/** Слушатель, сообщающий о результатах */
	Callback callback;

	/**
	 * @param api объект для вызова методов api, связанных с файлами
	 * @param uuid идентификатор устройства
	 * @param key ключ, которым идентифицируется файл в клиентском приложении
	 * @param callback слушатель, сообщающий о результатах
	 */
	public DeleteFileRequest(FileApi api, String uuid, String key, Callback callback) {
		// The uuid and key are echoed back unchanged in both callbacks.
		this.api = api;
		this.uuid = uuid;
		this.key = key;
		this.callback = callback;
	}
}
