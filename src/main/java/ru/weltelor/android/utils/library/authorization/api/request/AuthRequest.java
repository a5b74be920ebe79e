/*
 * Builds the login request with a fixed endpoint, form parameters for email, password and the
 * remember flag, and a tag. The response body is handed to ResponseAuth for parsing.
 */
package ru.weltelor.android.utils.library.authorization.api.request;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.utils.library.api.request.BaseRequest;
import ru.weltelor.android.utils.library.api.response.ResponseSettings;
import ru.weltelor.android.utils.library.authorization.api.response.ResponseAuth;

/**
 * Запрос на авторизацию пользователя.
 */
public final class AuthRequest extends BaseRequest {

    public AuthRequest(final String email, final String password, final int remember, final Object tag) {
        url = "https://login-service.example/service/api/auth/public/1/login/";
        addParam("email", email);
        addParam("password", password);
        // remember is sent as decimal text, e.g. 1 becomes "1".
        addParam("remember", String.valueOf(remember));
        this.tag = tag;
    }

    @Override
    protected ResponseSettings parseResponse(final ResponseBody response) throws IOException, JSONException {
        // ResponseAuth reads the body through AuthResultParser in its constructor.
        return new ResponseAuth(response);
    }
}
