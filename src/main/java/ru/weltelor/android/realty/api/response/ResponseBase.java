package ru.weltelor.android.realty.api.response;

import com.b.a.z;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.utils.library.api.parsers.BaseParser;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

/**
 * Ответ, разбираемый только базовым парсером.
 */
public class ResponseBase extends StatusResponse
{

    public ResponseBase(z response) throws IOException, JSONException
    {
        super(response);
        BaseParser baseResponse = new BaseParser();
        // Only the base parser runs here, so this response carries no payload beyond what the
        // parent class keeps.
        readFrom(baseResponse);
    }

}
