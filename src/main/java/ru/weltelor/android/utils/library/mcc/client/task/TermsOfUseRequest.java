package ru.weltelor.android.utils.library.mcc.client.task;

import ru.weltelor.android.utils.library.api.response.ResponseCallback;
import ru.weltelor.android.utils.library.mcc.api.info.InfoApi;
import ru.weltelor.android.utils.library.mcc.api.info.response.ResponseTermOfUse;

/**
 * Запрос на получение условий использования
 */
public final class TermsOfUseRequest {
	/** Класс коллбэка, запрашивающего о результатах */
	public interface Callback {
		/**
		 * Коллбэк, сообщающий об успешном выполнении запроса
		 * @param conditions Условия использования
		 */
		void onSuccess(String conditions);

		/**
		 * Коллбэк, сообщающий об ошибке
		 * @param errorCode код ошибки
		 */
		void onError(int errorCode);

	}
	
	/** Коллбэк для обработки ответа с условиями использования */
	ResponseCallback<ResponseTermOfUse> responseCallback;
	/** Объект для вызова методов api, связанных с получением информации */
	InfoApi api;
	/** Код приложения */
	int type;
	/** Слушатель, сообщающий о результатах */
	Callback callback;

	/**
	 * @param api объект для вызова методов api, связанных с получением информации
	 * @param type код приложения
	 * @param responseCallback коллбэк для обработки ответа с условиями использования
	 * @param callback слушатель, сообщающий о результатах
	 */
	public TermsOfUseRequest(InfoApi api, int type,
		ResponseCallback<ResponseTermOfUse> responseCallback, Callback callback) {
		// type is the application code sent to InfoApi.getTermsOfUse.
		this.api = api;
		this.type = type;
		// Runs during the API call, before callback. MccManager uses it to save the text and its
		// fetch time.
		this.responseCallback = responseCallback;
		this.callback = callback;
	}
}
