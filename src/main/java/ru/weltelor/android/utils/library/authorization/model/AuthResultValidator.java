/*
 * Response validator that turns a nonzero error code into an AuthException carrying that code and
 * the error message; a response with code zero passes and returns true.
 */
package ru.weltelor.android.utils.library.authorization.model;

import ru.weltelor.android.utils.library.api.ApiClient;
import ru.weltelor.android.utils.library.api.response.StatusResponse;
import ru.weltelor.android.utils.library.authorization.api.AuthException;

public final class AuthResultValidator implements ApiClient.ResponseValidator {

    @Override
    public final boolean validate(final StatusResponse response)
            throws AuthException {
        if (response.errorCode != 0) {
            throw new AuthException(response.errorCode, response.errorMessage);
        }
        return true;
    }
}
