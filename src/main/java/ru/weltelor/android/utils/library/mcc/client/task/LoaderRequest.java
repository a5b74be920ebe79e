package ru.weltelor.android.utils.library.mcc.client.task;

import ru.weltelor.android.utils.library.mcc.client.ServicesLoader;

/**
 * Запрос на загрузку списка сервисов
 */
public final class LoaderRequest {
	/** Класс коллбэка, запрашивающего о результатах */
	public interface Callback {
		/** Коллбэк, сообщающий об успешном выполнении запроса */
		void onComplete();
	}

	/** Загрузчик списка сервисов */
	ServicesLoader loader;
	/** Слушатель, сообщающий о результатах */
	Callback callback;

	/**
	 * @param loader загрузчик списка сервисов
	 * @param callback слушатель, сообщающий о результатах
	 */
	public LoaderRequest(ServicesLoader loader, Callback callback) {
		// load() runs on a background thread through LoaderTask.
		this.loader = loader;
		this.callback = callback;
	}
}
