package ru.weltelor.android.utils.library.authorization.api;

/**
 * Ошибка авторизации.
 */
public final class AuthException extends Exception {

    /**
     * Код статуса авторизации.
     */
    public long statusCode = 0;

    /**
     * Код ошибки.
     */
    private long errorCode = 0;

    /**
     * Сообщение об ошибке.
     */
    private String errorText = "";

    /**
     * Создает ошибку авторизации по коду статуса.
     * @param statusCode код статуса
     */
    public AuthException(final long statusCode) {
        // The message carries only the status code, so the error code and text of the other
        // constructor stay at 0 and empty here.
        super("Status code " + statusCode);
        this.statusCode = statusCode;
    }

    /**
     * Создает ошибку авторизации по коду ошибки и тексту ошибки.
     * @param errorCode код ошибки
     * @param errorText текст ошибки
     */
    public AuthException(final long errorCode, final String errorText) {
        // The error text is embedded as given, so a null text shows up as the word null inside the
        // quotes.
        super("Error code " + errorCode + " and error text is '" + errorText + "'");
        this.errorCode = errorCode;
        this.errorText = errorText;
    }
}
