package ru.weltelor.android.utils.library.mcc.client;

import java.io.File;
import java.util.Observable;

import ru.weltelor.android.utils.library.Clock;
import ru.weltelor.android.utils.library.ObjectUtils;
import ru.weltelor.android.utils.library.api.ApiClient;
import ru.weltelor.android.utils.library.api.response.BaseResponse;
import ru.weltelor.android.utils.library.api.response.ResponseCallback;
import ru.weltelor.android.utils.library.api.request.RequestListener;
import ru.weltelor.android.utils.library.mcc.api.ErrorCode;
import ru.weltelor.android.utils.library.mcc.api.feedback.Feedback;
import ru.weltelor.android.utils.library.mcc.api.feedback.FeedbackApi;
import ru.weltelor.android.utils.library.mcc.api.file.FileApi;
import ru.weltelor.android.utils.library.mcc.api.file.FileInfo;
import ru.weltelor.android.utils.library.mcc.api.info.InfoApi;
import ru.weltelor.android.utils.library.mcc.api.info.response.ResponseTermOfUse;
import ru.weltelor.android.utils.library.mcc.client.task.DeleteFileRequest;
import ru.weltelor.android.utils.library.mcc.client.task.DeleteFileTask;
import ru.weltelor.android.utils.library.mcc.client.task.FeedbackRequest;
import ru.weltelor.android.utils.library.mcc.client.task.FeedbackTask;
import ru.weltelor.android.utils.library.mcc.client.task.TermsOfUseRequest;
import ru.weltelor.android.utils.library.mcc.client.task.TermsOfUseTask;
import ru.weltelor.android.utils.library.mcc.client.task.UploadFileRequest;
import ru.weltelor.android.utils.library.mcc.client.task.UploadFileTask;

/**
 * Класс для запросов в api mobile call center
 */
public final class MccManager {
	/**
	 * May be null; TermsOfUseListener then skips saving the terms and the refresh time.
	 */
	protected MccSettings settings;

	/**
	 * All three API objects below share this client, so a cancel by tag on one of them goes
	 * through this client.
	 */
	protected ApiClient apiClient;
	protected FileApi fileApi;
	protected FeedbackApi feedbackApi;
	protected InfoApi infoApi;
	/**
	 * Each operation has an observable, a listener and a task. The task field is non-null only
	 * while a request is in flight, and the listener sets it back to null when it reports.
	 */
	protected FeedbackObservable feedbackObservable;
	protected FeedbackListener feedbackListener;
	protected FeedbackTask feedbackTask;

	protected UploadObservable uploadObservable;
	protected UploadListener uploadListener;
	protected UploadFileTask uploadTask;

	protected FileObservable fileObservable;
	protected FileListener fileListener;
	/**
	 * Holds the task started by deleteFile, which sends a delete request.
	 */
	protected DeleteFileTask deleteFileTask;

	protected InfoObservable infoObservable;
	protected InfoListener infoListener;
	protected TermsOfUseTask termsTask;

	/**
	 * Результат получения условий использования
	 */
	public final class InfoResult {
		/**
		 * Текст соглашения
		 */
		private String termsOfUse;
		/**
		 * Код результата, 0 если всё успешно
		 */
		public int code;

		/**
		 * termsOfUse is null when code is not 0.
		 */
		public InfoResult(String termsOfUse, int code) {
			this.termsOfUse = termsOfUse;
			this.code = code;
		}

		public String getTermsOfUse() {
			return termsOfUse;
		}
	}

	/**
	 * Результат удаления файла
	 */
	public final class FileResult {
		public String uuid;
		private String key;
		public int code;

		/**
		 * uuid and key are whatever was passed to deleteFile, so observers can match a result to its
		 * request.
		 */
		public FileResult(String uuid, String key, int code) {
			this.uuid = uuid;
			this.key = key;
			this.code = code;
		}
	}

	/**
	 * Результат отправки файла
	 */
	public final class UploadResult {
		public String key;
		public FileInfo fileInfo;
		public int code;

		/**
		 * The key delivered here is the uploaded file's path as taken by UploadFileTask, not the
		 * key passed to uploadFile. fileInfo is null on error.
		 */
		public UploadResult(String key, FileInfo fileInfo, int code) {
			this.key = key;
			this.fileInfo = fileInfo;
			this.code = code;
		}
	}

	/**
	 * Результат отправки фидбэка
	 */
	public final class FeedbackResult {
		public int code;

		public FeedbackResult(int code) {
			this.code = code;
		}
	}

	/**
	 * Оповещалка о получении условий использования
	 */
	public final class InfoObservable extends Observable {
		/**
		 * Widened only so the enclosing manager can call setChanged. Without setChanged,
		 * notifyObservers does nothing.
		 */
		@Override
		protected final void setChanged() {
			super.setChanged();
		}
	}

	/**
	 * Оповещалка об удалении файла
	 */
	public final class FileObservable extends Observable {
		@Override
		protected final void setChanged() {
			super.setChanged();
		}
	}

	/**
	 * Оповещалка об отправке файла
	 */
	public final class UploadObservable extends Observable {
		@Override
		protected final void setChanged() {
			super.setChanged();
		}
	}

	/**
	 * Оповещалка об отправке фидбэка
	 */
	public final class FeedbackObservable extends Observable {
		@Override
		protected final void setChanged() {
			super.setChanged();
		}
	}

	/**
	 * Utilities method that return error code by server api error code
	 * @param code error code from server
	 * @return error code for client app (upload result)
	 * @see #getUploadObservable()
	 */
	public static int toErrorCode(ErrorCode code) {
		int result;
		switch (code) {
			case OK:
				result = 0;
				break;
			case FILE_NOT_FOUND:
				result = -3;
				break;
			default:
				result = -1;
		}
		return result;
	}

	/**
	 * Runs on the main thread through onPostExecute. It clears termsTask before notifying, so an
	 * observer can start a new request from inside update().
	 */
	public final class InfoListener implements TermsOfUseRequest.Callback {
		/**
		 * setChanged must come right before notifyObservers, or observers are not called.
		 */
		private void notifyInfo(String termsOfUse, int code) {
			termsTask = null;
			infoObservable.setChanged();
			infoObservable.notifyObservers(new InfoResult(termsOfUse, code));
		}

		@Override
		public final void onError(int code) {
			notifyInfo(null, code);
		}

		@Override
		public final void onSuccess(String termsOfUse) {
			notifyInfo(termsOfUse, 0);
		}
	}

	/**
	 * Clears deleteFileTask before notifying, so the next deleteFile call is accepted even from inside
	 * an observer.
	 */
	public final class FileListener implements DeleteFileRequest.Callback {
		private void notifyDeleted(String uuid, String key, int code) {
			deleteFileTask = null;
			fileObservable.setChanged();
			fileObservable.notifyObservers(new FileResult(uuid, key, code));
		}

		@Override
		public final void onSuccess(String uuid, String key) {
			notifyDeleted(uuid, key, 0);
		}

		@Override
		public final void onError(String uuid, String key, int code) {
			notifyDeleted(uuid, key, code);
		}
	}

	/**
	 * Clears uploadTask before notifying, so uploadFile can be called again from an observer.
	 */
	public final class UploadListener implements UploadFileRequest.Callback {

		private void notifyUpload(String key, FileInfo fileInfo, int code) {
			uploadTask = null;
			uploadObservable.setChanged();
			uploadObservable.notifyObservers(new UploadResult(key, fileInfo, code));
		}

		@Override
		public final void onError(String key, int code) {
			notifyUpload(key, null, code);
		}

		@Override
		public final void onSuccess(String key, final FileInfo fileInfo) {
			notifyUpload(key, fileInfo, 0);
		}

	}

	/**
	 * Clears feedbackTask before notifying, so sendFeedback can be called again from an observer.
	 */
	public final class FeedbackListener implements FeedbackRequest.Callback {

		private void notifyFeedback(int code) {
			feedbackTask = null;
			feedbackObservable.setChanged();
			feedbackObservable.notifyObservers(new FeedbackResult(code));
		}

		@Override
		public final void onSuccess() {
			notifyFeedback(0);
		}

		@Override
		public final void onError(int code) {
			notifyFeedback(code);
		}
	}

	/**
	 * Called from the API layer with the parsed response, before TermsOfUseTask reports. It saves
	 * the text and stamps the time with Clock.now(), which makes isTermsOfUseCacheValid true for
	 * the next 7 days.
	 */
	private final class TermsOfUseListener implements ResponseCallback {
		@Override
		public final void onResult(BaseResponse response) {
			// The cast relies on InfoApi.getTermsOfUse passing a ResponseTermOfUse.
			ResponseTermOfUse r = (ResponseTermOfUse) response;
			if (null != settings) {
				settings.setTermsOfUse(r.termsOfUse);
				settings.getSettingsCache().put(MccSettings.SettingsCache.TERMS_OF_USE_LAST_UPDATE, "", Clock.now());
			}
		}
	}

	/**
	 * Запросить условия использования
	 * @param appCode Код приложения
	 * @return true, если запрос начал выполняться
	 */
	public final boolean requestTermsOfUse(int appCode) {
		// Only one terms request runs at a time. A second call while one is running returns false
		// and starts nothing.
		boolean result = false;
		if (!ObjectUtils.isRunning(termsTask)) {
			termsTask = new TermsOfUseTask();
			termsTask.execute(new TermsOfUseRequest(infoApi, appCode, new TermsOfUseListener(),
				infoListener));
			result = true;
		}
		return result;
	}

	/**
	 * Загрузить файл
	 * @param type Тип файла
	 * @param key Ключ, которым идентифицируется файл в клиентском приложении
	 * @param file Сам файл
	 * @param listener Слушалка процесса загрузки файла
	 * @return Вернет true если в данный момент не происходит загрузки другого файла.\n Иначе false
	 */
	public final boolean uploadFile(int type, String key, File file,
		RequestListener listener) {
		boolean result = false;
		// Only one upload runs at a time. Another file's upload is refused, not queued.
		if (!ObjectUtils.isRunning(uploadTask)) {
			uploadTask = new UploadFileTask();
			uploadTask.execute(new UploadFileRequest(fileApi, type, key, file, listener,
				uploadListener));
			result = true;
		}
		return result;
	}

	/**
	 * Удаление файла
	 * @param uuid Идентификатор устройства.
	 * @param key Ключ, которым идентифицируется файл в клиентском приложении.
	 * @return Вернет true если в данный момент не происходит удаление другого файла.\n Иначе false
	 */
	public final boolean deleteFile(String uuid, String key) {
		boolean result = false;
		// This starts a DeleteFileTask, so the call removes the file on the server. Only one such
		// request runs at a time.
		if (!ObjectUtils.isRunning(deleteFileTask)) {
			deleteFileTask = new DeleteFileTask();
			deleteFileTask.execute(new DeleteFileRequest(fileApi, uuid, key,
				fileListener));
			result = true;
		}
		return result;
	}

	/**
	 * Отправка обратной связи
	 * @param feedback Обратная связь
	 * @return Вернет true если в данный момент не происходит отправка другой обратной связи.\n Иначе
	 * false
	 */
	public final boolean sendFeedback(Feedback feedback) {
		boolean result = false;
		// Only one feedback request runs at a time. Extra calls return false.
		if (false == ObjectUtils.isRunning(feedbackTask)) {
			feedbackTask = new FeedbackTask();
			feedbackTask.execute(new FeedbackRequest(feedbackApi, feedback,
				feedbackListener));
			result = true;
		}
		return result;
	}

	/**
	 * Получить оповещалку об отправке обратной связи
	 * @return Оповещалка об отправке обратной связи
	 */
	public final FeedbackObservable getFeedbackObservable() {
		return feedbackObservable;
	}

	/**
	 * Получить оповещалку об отправке файла
	 * @return Оповещалка об отправке файла
	 */
	public final UploadObservable getUploadObservable() {
		return uploadObservable;
	}

	/**
	 * Получить оповещалку о удалении файла
	 * @return Оповещалка о удалении файла
	 */
	public final FileObservable getFileObservable() {
		return fileObservable;
	}

	/**
	 * Получить оповещалку о получении условий использования
	 * @return Оповещалка о получении условий использования
	 */
	public final InfoObservable getInfoObservable() {
		return infoObservable;
	}

	/**
	 * Отмена текущего запроса отправки обратной связи
	 */
	public final void cancelFeedback() {
		// Cancels the network call by its request tag first, then the task. cancel(false) does not
		// interrupt the thread, so the tag cancel is what stops a blocking request.
		if (ObjectUtils.isRunning(feedbackTask)) {
			feedbackApi.cancel("Mcc_Feedback_Add");
			feedbackTask.cancel(false);
		}
	}

	/**
	 * Отмена текущего запроса на отправку файла
	 */
	public final void cancelUpload() {
		// Aborts the HTTP upload by tag, then marks the task cancelled.
		if (ObjectUtils.isRunning(uploadTask)) {
			fileApi.cancel("Mcc_File_Upload");
			uploadTask.cancel(false);
		}
	}

	/**
	 * Отмена текущего запроса на получение условий использования
	 */
	public final void cancelTermsOfUse() {
		// Aborts the HTTP request by tag, then marks the task cancelled.
		if (ObjectUtils.isRunning(termsTask)) {
			infoApi.cancel("Mcc_Info_TermsOfUse");
			termsTask.cancel(false);
		}
	}

	/**
	 * @param apiClient клиент доступа к API
	 */
	public MccManager(MccSettings settings, ApiClient apiClient) {
		this.settings = settings;
		// When apiClient is null, a client is built with ResponseErrorChecker, so MCC error codes
		// come back as StatusException.
		if (null != apiClient) {
			this.apiClient = apiClient;
		} else {
			this.apiClient = new ApiClient(new ResponseErrorChecker());
		}

		// The APIs must be built after apiClient is set, because they capture this.apiClient.
		fileApi = new FileApi(this.apiClient);
		feedbackApi = new FeedbackApi(this.apiClient);
		infoApi = new InfoApi(this.apiClient);

		feedbackObservable = new FeedbackObservable();
		feedbackListener = new FeedbackListener();

		uploadObservable = new UploadObservable();
		uploadListener = new UploadListener();

		fileObservable = new FileObservable();
		fileListener = new FileListener();

		infoObservable = new InfoObservable();
		infoListener = new InfoListener();
	}
}
