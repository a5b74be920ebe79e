package ru.weltelor.android.realty.helpers;

import android.content.Context;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.utils.library.api.request.RequestListener;
import ru.weltelor.android.utils.library.mcc.api.file.FileInfo;
import ru.weltelor.android.utils.library.mcc.client.MccManager.FileResult;
import ru.weltelor.android.utils.library.mcc.client.MccManager.UploadResult;

/**
 * Класс, отвечающий за загрузку файлов на сервер и скачивание документов с сервера.
 * 
 */

public final class TransferObserver implements Observer {

    /**
     * Коллбэки, вызываемые по результату скачивания документа.
     * 
     */
    public interface ResultCallback {

	/**
	 * Вызывается при успешном скачивании.
	 * 
	 * @param path
	 *            тег документа
	 */
	void onDocumentReady(String path);

	/**
	 * Вызывается при ошибке скачивания.
	 * 
	 * @param path
	 *            тег документа или null, если документа не было в очереди
	 */
	void onDocumentFailed(String path);
    }

    /*
     * Оповещения о состоянии очереди.
     */
    public interface EmptyListener {
	/**
	 * Вызывается, когда очередь опустела.
	 */
	void onPending();

	/**
	 * Вызывается, когда очередь сброшена из-за результата для неизвестного файла.
	 */
	void onCleared();
    }

    /**
     * Коллбэки, вызываемые при обновлении прогресса загрузки, готовности файла или ошибке.
     * 
     */
    public interface ProgressListener {

	/**
	 * Вызывается при обновлении прогресса загрузки.
	 * 
	 * @param path
	 *            полный путь к загружаемому файлу
	 * @param progress
	 *            прогресс загрузки в градусах (0..360)
	 */
	void onProgress(String path, int progress);

	/**
	 * Вызывается при успешной загрузке файла.
	 * 
	 * @param path
	 *            путь к файлу на устройстве
	 * @param fileInfo
	 *            инфа о загруженном файле
	 */
	void onFileReady(String path, FileInfo fileInfo);

	/**
	 * Вызывается при ошибке загрузки.
	 * 
	 * @param path
	 *            путь к файлу на устройстве или null, если файла не было в очереди
	 */
	void onFileFailed(String path);
    }

    /**
     * Any listener may be null; every call site checks first.
     */
    protected ProgressListener progressListener;
    protected ResultCallback resultCallback;
    protected EmptyListener emptyListener;

    protected String sessionId;
    protected Context context;

    /**
     * Insertion order is queue order: the first entry of each map is the transfer in progress.
     */
    protected Map<String, Integer> pendingIds = new LinkedHashMap<String, Integer>();
    /**
     * Keyed by the file's key; the PendingFile stores the local path and the uuid.
     */
    protected Map<String, PendingFile> pendingFiles = new LinkedHashMap<String, PendingFile>();

    @Override
    public final void update(Observable observable, Object data) {
	if (data instanceof UploadResult) {
	    UploadResult result = (UploadResult) data;
	    String path = result.key;

	    // Removing first means the finished upload is no longer the head when the next one is
	    // picked.
	    boolean isContained = pendingIds.remove(path) != null;

	    // A result for a path not in the queue drops the whole upload queue and reports a failure
	    // with a null path.
	    if (!isContained) {
		pendingIds.clear();

		if (progressListener != null) {
		    progressListener.onFileFailed(null);
		}

		if (emptyListener != null) {
		    emptyListener.onCleared();
		}
	    } else {
		if (result.code == 0) {
		    if (progressListener != null) {
			progressListener.onFileReady(path, result.fileInfo);
		    }
		} else {
		    if (progressListener != null) {
			progressListener.onFileFailed(path);
		    }
		}

		// The next upload starts only after the previous result, so one upload runs at a time.
		if (pendingIds.size() > 0) {
		    Map.Entry<String, Integer> first = pendingIds.entrySet().iterator().next();
		    startFileDownload(first.getKey(), first.getValue());
		} else {
		    if (emptyListener != null) {
			emptyListener.onPending();
		    }
		}
	    }
	} else if (data instanceof FileResult) {
	    FileResult result = (FileResult) data;

	    PendingFile file = pendingFiles.remove(result.uuid);
	    String path;

	    // A result key not in the map gives a null path and is handled like an unknown document.
	    if (file != null) {
		path = file.path;
	    } else {
		path = null;
	    }

	    boolean isContained = path != null;

	    if (!isContained) {
		// An unknown result drops the whole download queue.
		pendingFiles.clear();

		if (resultCallback != null) {
		    resultCallback.onDocumentFailed(null);
		}

		if (emptyListener != null) {
		    emptyListener.onCleared();
		}
	    } else {
		// Error code -3 is reported as ready, the same as 0.
		if (result.code == 0 || result.code == -3) {
		    if (resultCallback != null) {
			resultCallback.onDocumentReady(path);
		    }
		} else {
		    if (resultCallback != null) {
			resultCallback.onDocumentFailed(path);
		    }
		}

		if (pendingFiles.size() > 0) {
		    Map.Entry<String, PendingFile> first = pendingFiles.entrySet().iterator().next();
		    // The map key, the file's key, is passed as the first argument to deleteFile.
		    requestDelete(first.getKey(), first.getValue().uuid);
		} else {
		    if (emptyListener != null) {
			emptyListener.onPending();
		    }
		}
	    }

	}
    }

    /**
     * Подписывается на события загрузок и скачиваний.
     */
    public TransferObserver(Context context) {
	this.context = context;
	// Each observer starts with its own random session id for uploads.
	sessionId = UUID.randomUUID().toString();
	// Registers on both observables; release must be called to unregister.
	App.getMccManager().getUploadObservable().addObserver(this);
	App.getMccManager().getFileObservable().addObserver(this);
    }

    public final String getSessionId() {
	return sessionId;
    }

    public final void setSessionId(String sessionId) {
	this.sessionId = sessionId;
    }

    /**
     * Закидываем файл в очередь на загрузку. Если очередь была пуста, загрузка начинается сразу.
     * 
     * @param path
     *            полный путь к файлу на устройстве
     * @param flag
     *            флаг, передаваемый при загрузке
     */
    public final void enqueueFile(String path, int flag) {
	// A path already queued is ignored, so the same file is never uploaded twice at once.
	if (!pendingIds.containsKey(path)) {
	    pendingIds.put(path, flag);

	    // Starts only when the queue was empty; otherwise the upload begins after the current one
	    // finishes.
	    if (pendingIds.size() == 1) {
		startFileDownload(path, flag);
	    }
	}
    }

    /**
     * Закидываем документ в очередь на скачивание. Если очередь была пуста, скачивание начинается сразу.
     */
    public final void enqueueDocument(String path, String key, String uuid) {
	// A key already queued is ignored.
	if (!pendingFiles.containsKey(key)) {
	    pendingFiles.put(key, new PendingFile(path, uuid));

	    if (pendingFiles.size() == 1) {
		requestDelete(key, uuid);
	    }
	}
    }

    /**
     * Установка обработчика для результата скачивания.
     */
    public final void setResultCallback(ResultCallback resultCallback) {
	this.resultCallback = resultCallback;
    }

    /**
     * Установка обработчика для прогресса и результата загрузки.
     */
    public final void setProgressListener(ProgressListener progressListener) {
	this.progressListener = progressListener;
    }

    /**
     * Установка обработчика для состояния очереди.
     */
    public final void setEmptyListener(EmptyListener emptyListener) {
	this.emptyListener = emptyListener;
    }

    /**
     * Очищает очереди и создает новый идентификатор сессии.
     */
    public final void clearAll() {
	// Running transfers are not cancelled here; a later result for them will not be found and
	// clears the queue.
	pendingIds.clear();
	pendingFiles.clear();
	sessionId = UUID.randomUUID().toString();
    }

    /**
     * Удаляет файл из очереди загрузки. Если он загружался, загрузка отменяется и начинается загрузка следующего.
     * 
     * @param path
     *            путь к файлу
     */
    public final void cancelFile(String path) {
	// An empty queue makes this a no-op.
	if (pendingIds.size() != 0) {
	    // The head is read before removing so it can tell whether the cancelled file was the
	    // active upload.
	    Map.Entry<String, Integer> current = pendingIds.entrySet().iterator().next();
	    pendingIds.remove(path);

	    // Removing a waiting file does not touch the running upload.
	    if (current.getKey().equals(path)) {
		App.getMccManager().cancelUpload();

		if (pendingIds.size() > 0) {
		    Map.Entry<String, Integer> first = pendingIds.entrySet().iterator().next();
		    startFileDownload(first.getKey(), first.getValue());
		}
	    }
	}
    }

    /**
     * Очищаем наблюдателя.
     */
    public final void release() {
	// Only the upload is cancelled; a running document download is not.
	App.getMccManager().cancelUpload();
	pendingIds.clear();
	pendingFiles.clear();

	App.getMccManager().getUploadObservable().deleteObserver(this);
	App.getMccManager().getFileObservable().deleteObserver(this);

	// Dropping references means callbacks arriving later reach no listener.
	context = null;
	progressListener = null;
	resultCallback = null;
	emptyListener = null;
    }

    /**
     * @return true, если есть загружаемые или скачиваемые файлы, иначе false
     */
    public final boolean hasPending() {
	return pendingIds.size() > 0 || pendingFiles.size() > 0;
    }

    private void startFileDownload(String path, int flag) {
	App.getMccManager().uploadFile(flag, sessionId, new File(path), new ProgressTracker(path));
    }

    private static void requestDelete(String key, String uuid) {
	App.getMccManager().deleteFile(key, uuid);
    }

    private final class ProgressTracker implements RequestListener {

	private long total;
	private String path;
	private long progress;

	public ProgressTracker(String path) {
	    this.path = path;
	    this.progress = 0L;
	}

	@Override
	public final void onProgress(long current, long total) {
	    this.total = total;

	    // Progress is counted in degrees: with total 3600 bytes, every 10 bytes is one degree.
	    float value = (float) (current - progress) / (float) this.total * 360;

	    // прогресс обновляется не чаще, чем раз в градус
	    if (!(value <= 1f)) {
		progress = current;
		if (progressListener != null) {
		    // Reports the total share, rounded to 0..360, not just the step.
		    progressListener.onProgress(path, Math.round(((float) progress / (float) total) * 360));
		}
	    }
	}
    }

    private final class PendingFile {

	String path;
	String uuid;

	public PendingFile(String path, String uuid) {
	    this.path = path;
	    this.uuid = uuid;
	}
    }
}
