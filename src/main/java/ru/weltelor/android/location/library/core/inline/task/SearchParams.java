package ru.weltelor.android.location.library.core.inline.task;

import ru.weltelor.android.location.library.api.inline.InlineApi;
import ru.weltelor.android.location.library.api.inline.SubordinateResult;

/**
 * Параметры метода API для получения подчиненных объектов
 */
public final class SearchParams {
    /**
     * Слушатель ответа на метод
     */
    public interface SearchCallback {
        /**
         * Успешное исполнение
         *
         * @param result Результат метода
         */
        void onSuccess(SubordinateResult result);

        /**
         * Ошибка исполнения
         *
         * @param errorCode Код ошибки: 1 – ошибка в коде, 2 – ошибка исполнения метода сервером
         */
        void onFailure(int errorCode);
    }



    /** Интерфейс способов исполнения метода API на сервере */
    InlineApi api;



    /**
     * Слушатель ответа на метод
     */
    SearchParams.SearchCallback callback;



    /** Строка запроса */
    String query = "";



    /** Контекст запроса */
    String context = "";



    /** Код вышестоящего адреса, элементы которого ищем */
    String parentCode = "";



    /**
     * Смещение выборки
     */
    int offset;

    /**
     * Значение таймаута, передаваемое в метод API
     */
    long timeout;

    /**
     * Признак кэширования, передаваемый в метод API
     */
    boolean cacheable;

    /**
     * Признак принудительного обновления, передаваемый в метод API
     */
    boolean forceRefresh;



    /**
     * Параметры метода API для получения подчиненных объектов
     *
     * @param api Интерфейс способов исполнения метода API на сервере
     * @param callback Слушатель ответа на метод
     * @param query Строка запроса
     * @param context Контекст запроса
     * @param parentCode Код вышестоящего адреса, элементы которого ищем
     */
    public SearchParams(InlineApi api, SearchCallback callback, String query, String context, String parentCode) {
        // Values are stored as given; the task itself only checks that query is not empty.
        this.api = api;
        this.callback = callback;
        this.query = query;
        this.context = context;
        this.parentCode = parentCode;
        // The constructor cannot set these, so every search starts at offset 0 with timeout 4,
        // caching on and no forced refresh.
        offset = 0;
        timeout = 4;
        cacheable = true;
        forceRefresh = false;
    }
}
