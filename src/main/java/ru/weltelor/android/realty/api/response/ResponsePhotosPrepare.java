package ru.weltelor.android.realty.api.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.realty.api.parsers.PhotosResponse;
import ru.weltelor.android.realty.model.objects.PhotoGroup;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

public class ResponsePhotosPrepare extends StatusResponse
{

    /**
     * Holds the photo group produced by the parser, or null if it produced none.
     */
    public PhotoGroup photos;

    public ResponsePhotosPrepare(ResponseBody response) throws IOException, JSONException
    {
        super(response);
        PhotosResponse photosResponse = new PhotosResponse();
        // The parser fills its photoGroup field during readFrom, so it is copied only after this call.
        readFrom(photosResponse);
        photos = photosResponse.photoGroup;
    }
}
