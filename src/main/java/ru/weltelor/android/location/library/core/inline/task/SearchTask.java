package ru.weltelor.android.location.library.core.inline.task;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import ru.weltelor.android.location.library.api.inline.InlineApi;
import ru.weltelor.android.location.library.api.inline.SubordinateResult;
import ru.weltelor.android.utils.library.api.response.ResponseException;
import ru.weltelor.android.utils.library.api.response.StatusException;

/**
 * Фоновый поиск подчиненных элементов
 */
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public final class SearchTask extends AsyncTask<SearchParams, Void, Integer> {
    /**
     * Код результата: нет ошибок
     */
    private static final int ERROR_VERSION = 0;

    /**
     * Код результата: ошибка в приложении
     */
    private static final int ERROR_EXCEPTION = 1;

    /**
     * Код результата: ошибка исполнения метода сервером
     */
    private static final int ERROR_SERVER = 2;

    /**
     * Код результата исполнения
     */
    private int errorCode = 0;

    /**
     * Слушатель ответа на метод
     */
    private SearchParams.SearchCallback callback;

    /**
     * Результат метода, подлежащего исполнению
     */
    private SubordinateResult result;



    /**
     * Исполнение метода по его параметрам
     *
     * @param params Параметры метода
     * @return Код результата исполнения: 0 – нет ошибок, 1 – ошибка в коде, 2 – ошибка исполнения метода сервером
     */
    private Integer search(SearchParams... params) {
        // Only the first params element is used; an empty array throws before the try block is
        // reached.
        final SearchParams p = params[0];
        // Kept before the request so the callback still gets a result when the query is empty or
        // the call fails.
        callback = p.callback;

        try {
            if (!isCancelled()) {
                final InlineApi api = p.api;
                // Only the query is checked here; context and parentCode may be empty. An empty
                // query means no call, and onSuccess then receives null.
                if (!TextUtils.isEmpty(p.query)) {
                    result = api.subordinateObjects(p.query, p.context, p.parentCode, p.offset, p.timeout, p.cacheable, p.forceRefresh);
                }
            }
        } catch (StatusException e) {
            // A server status error maps to code 2; this catch must stay ahead of the
            // ResponseException one.
            errorCode = ERROR_SERVER;
        } catch (ResponseException e) {
            // Cancelling here means onPostExecute does not run, and the callback gets neither
            // success nor failure.
            cancel(false);
        } catch (Exception e) {
            errorCode = ERROR_EXCEPTION;
        }
        return errorCode;
    }



    @Override
    protected final Integer doInBackground(SearchParams... params) {
        return search(params);
    }

    @Override
    protected final void onPostExecute(Integer errorCode) {
        super.onPostExecute(errorCode);
        if (callback != null) {
            // Compared with the field; the parameter carries the same value returned by search.
            if (this.errorCode == ERROR_VERSION)
                callback.onSuccess(result);
            else {
                callback.onFailure(this.errorCode);
            }
        }
    }
}
