package ru.weltelor.android.utils.library.mcc.client;

import ru.weltelor.android.utils.library.mcc.api.ErrorCode;

/**
 * Неожиданное исключение, связанное с response.
 * 
 */
public final class StatusException extends Exception {

	public ErrorCode response;
	@SuppressWarnings("unused")
	private String errorText;

	/**
	 * Конструктор.
	 * 
	 * @param code
	 * @param text
	 */
	public StatusException(ErrorCode code, String text) {
		// The message includes both the code value and the error text, with the text in single
		// quotes.
		super("Status is " + code.value + " and error text is '" + text + "'");
		response = code;
		errorText = text;
	}
}
