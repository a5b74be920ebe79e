/*
 * Checks every API response by mapping its numeric errorCode to ErrorCode, and turns anything
 * other than OK into a StatusException carrying that code and the server's error message.
 */
package ru.weltelor.android.utils.library.mcc.client;

import ru.weltelor.android.utils.library.api.ApiClient;
import ru.weltelor.android.utils.library.api.response.StatusResponse;
import ru.weltelor.android.utils.library.mcc.api.ErrorCode;

/**
 * Декодирование ошибке с учетом кодов ошибок mcc
 */
public final class ResponseErrorChecker implements ApiClient.ResponseValidator {

	@Override
	public final boolean validate(StatusResponse response) throws StatusException {
		ErrorCode err = ErrorCode.fromValue(response.errorCode);
		if (err != ErrorCode.OK) {
			throw new StatusException(err, response.errorMessage);
		}
		return true;
	}

}
