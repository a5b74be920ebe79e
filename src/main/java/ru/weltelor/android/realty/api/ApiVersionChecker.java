/*
 * ResponseValidator for ApiClient. A nonzero errorCode is checked first and throws
 * ApiStatusException with that code and message. Only after that must errorType equal "3", or a
 * plain Exception is thrown. Otherwise the response is accepted.
 */
package ru.weltelor.android.realty.api;

import ru.weltelor.android.utils.library.api.ApiClient;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

/**
 * 接口版本检测
 */
public final class ApiVersionChecker implements ApiClient.ResponseValidator {
    @Override
    public final boolean validate(StatusResponse response) throws Exception {
        if(response.errorCode != 0L) {
            throw new ApiStatusException(response.errorCode, response.errorMessage);
        } else if(!response.errorType.equals("3")) {
            throw new Exception("Version response is " + response.errorType + ", but API version is 3");
        } else {
            return true;
        }
    }
}
