/*
 * Extracts a PhotoLink from a status response body. The body goes to the base class first, then a
 * PhotoResponse parser runs through readFrom and its photo field is copied out.
 */
package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.PhotoResponse;
import ru.weltelor.android.realty.model.objects.PhotoLink;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponsePhotoUpload extends StatusResponse
{
    public PhotoLink photo;

    public ResponsePhotoUpload(ResponseBody response) throws IOException, JSONException
    {
        super(response);
        PhotoResponse photoResponse = new PhotoResponse();
        readFrom(photoResponse);
        // Copied after readFrom, so photo holds whatever the parser set, possibly null.
        photo = photoResponse.photo;
    }

}
