package ru.weltelor.android.location.library.core.inline.task;

import ru.weltelor.android.location.library.api.inline.InlineApi;
import ru.weltelor.android.location.library.api.inline.SuggestResult;

/**
 * Параметры запроса подсказок
 */
public final class ResolveParams {
    /**
     * Слушатель ответа на метод
     */
    public interface ResolveCallback {
        /**
         * Успешное исполнение
         *
         * @param result Результат метода
         */
        void onSuccess(SuggestResult result);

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
    ResolveParams.ResolveCallback callback;



    /** Строка запроса */
    String query = "";



    /** Контекст запроса */
    String context = "";



    /** Код родительского объекта */
    String parentCode = "";



    /** Количество записей, которое следует выбрать */
    int limit;



    /** Признак точного совпадения */
    boolean exact;



    /** Область поиска */
    String scope = "";



    /**
     * Параметры запроса подсказок
     *
     * @param api Интерфейс способов исполнения метода API на сервере
     * @param callback Слушатель ответа на метод
     * @param query Строка запроса
     * @param context Контекст запроса
     * @param parentCode Код родительского объекта
     * @param exact Признак точного совпадения
     * @param scope Область поиска
     */
    public ResolveParams(InlineApi api, ResolveCallback callback, String query, String context, String parentCode,
                         boolean exact, String scope) {
        // Stored as given; null strings here are later treated by TextUtils.isEmpty as empty.
        this.api = api;
        this.callback = callback;
        this.query = query;
        this.context = context;
        this.parentCode = parentCode;
        // The constructor has no limit parameter, so every suggestion request asks for 20 records.
        limit = 20;
        this.exact = exact;
        this.scope = scope;
    }
}
