package ru.weltelor.android.utils.library.mcc.client.task;

import ru.weltelor.android.utils.library.mcc.api.feedback.Feedback;
import ru.weltelor.android.utils.library.mcc.api.feedback.FeedbackApi;

/**
 * Запрос на отправку обратной связи
 */
public final class FeedbackRequest {
	/** Класс коллбэка, запрашивающего о результатах */
	public interface Callback {
		/** Коллбэк, сообщающий об успешном выполнении запроса */
		void onSuccess();

		/**
		 * Коллбэк, сообщающий об ошибке
		 * @param errorCode код ошибки
		 */
		void onError(int errorCode);

	}

	/** Объект для вызова методов api, связанных с фидбэком */
	FeedbackApi api;
	/** Обратная связь */
	Feedback feedback;
	/** Слушатель, сообщающий о результатах */
	Callback callback;

	/**
	 * @param api объект для вызова методов api, связанных с фидбэком
	 * @param feedback обратная связь
	 * @param callback слушатель, сообщающий о результатах
	 */
	public FeedbackRequest(FeedbackApi api, Feedback feedback, Callback callback) {
		// The callback runs on the main thread through FeedbackTask.onPostExecute.
		this.api = api;
		this.feedback = feedback;
		this.callback = callback;
	}
}
