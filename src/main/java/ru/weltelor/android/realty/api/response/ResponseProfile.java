/*
 * Parses a profile, held as an Advert, from a status response body. The base constructor takes the
 * body, a ProfileResponse is run through readFrom, and its profile field is exposed publicly.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.ProfileResponse;
import ru.weltelor.android.realty.model.objects.Advert;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponseProfile extends StatusResponse
{
    public Advert profile;

    public ResponseProfile(ResponseBody response) throws IOException, JSONException
    {
        super(response);
        ProfileResponse profileResponse = new ProfileResponse();
        readFrom(profileResponse);
        // Read only once readFrom has returned; an exception there means no object is constructed.
        profile = profileResponse.profile;
    }

}
