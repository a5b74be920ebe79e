package ru.weltelor.android.location.library.core.inline.task;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import ru.weltelor.android.location.library.api.inline.InlineApi;
import ru.weltelor.android.location.library.api.inline.SuggestResult;
import ru.weltelor.android.utils.library.api.response.ResponseException;
import ru.weltelor.android.utils.library.api.response.StatusException;

/**
 * Фоновый поиск адресов или объектов по имени на основе ввода пользователя
 */
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public final class ResolveTask extends AsyncTask<ResolveParams, Void, Integer> {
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
    private ResolveParams.ResolveCallback callback;

    /**
     * Результат метода, подлежащего исполнению
     */
    private SuggestResult result;



    /**
     * Исполнение метода по его параметрам
     *
     * @param params Параметры метода
     * @return Код результата исполнения: 0 – нет ошибок, 1 – ошибка в коде, 2 – ошибка исполнения метода сервером
     */
    private Integer resolve(ResolveParams... params) {
        // Only the first params element is read; extra elements are ignored, and an empty array
        // throws ArrayIndexOutOfBoundsException outside the try block.
        final ResolveParams p = params[0];
        // The callback is stored before the request so onPostExecute can report even when the
        // query is skipped or fails.
        callback = p.callback;

        try {
            if (!isCancelled()) {
                final InlineApi api = p.api;
                // An empty query or context sends no request; errorCode stays 0, so onSuccess is
                // then called with a null result.
                if (!TextUtils.isEmpty(p.query) && !TextUtils.isEmpty(p.context)) {
                    result = api.querySuggest(p.query, p.context, p.parentCode, p.limit, p.exact, p.scope);
                }
            }
        } catch (StatusException e) {
            // StatusException is caught before ResponseException, so a server status error is
            // reported as code 2 rather than cancelling the task.
            errorCode = ERROR_SERVER;
        } catch (ResponseException e) {
            // A response error cancels the task, so AsyncTask calls onCancelled instead of
            // onPostExecute and the callback never hears of it.
            cancel(false);
        } catch (Exception e) {
            errorCode = ERROR_EXCEPTION;
        }
        return errorCode;
    }



    @Override
    protected final Integer doInBackground(ResolveParams... params) {
        return resolve(params);
    }

    @Override
    protected final void onPostExecute(Integer errorCode) {
        super.onPostExecute(errorCode);
        if (callback != null) {
            // The check reads the field, not the parameter; both hold the same value because
            // doInBackground returns the field.
            if (this.errorCode == ERROR_VERSION)
                callback.onSuccess(result);
            else {
                callback.onFailure(this.errorCode);
            }
        }
    }
}
