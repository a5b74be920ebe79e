/*
 * Builds the request for the general section of a user's profile, sending action, profile type and
 * token as parameters. The answer is parsed with ResponseExtendedProfile.
 */
package ru.weltelor.android.utils.library.authorization.api.request;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.utils.library.api.request.BaseRequest;
import ru.weltelor.android.utils.library.api.response.ResponseSettings;
import ru.weltelor.android.utils.library.authorization.api.response.ResponseExtendedProfile;

/**
 * Запрос на получение данных профиля.
 */
public final class ProfileRequest extends BaseRequest {

    public ProfileRequest(final String token, final Object tag) {
        url = "https://api-service.example/service/api/passport/v1/";
        addParam("action", "Profile");
        addParam("profile", "general");
        // The token arrives unchanged from AuthApi.getExtendedProfile.
        addParam("token", token);
        this.tag = tag;
    }

    @Override
    protected ResponseSettings parseResponse(final ResponseBody response) throws IOException, JSONException {
        // ResponseExtendedProfile uses ExtendedProfileParser, so a non-zero errorCode leaves the
        // profile at its defaults.
        return new ResponseExtendedProfile(response);
    }
}
