/*
 * Response wrapper for an upload: it reads the status from the body and then exposes the parsed
 * FileInfo.
 */
package ru.weltelor.android.utils.library.mcc.api.file.response;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.utils.library.api.response.StatusResponse;
import ru.weltelor.android.utils.library.mcc.api.file.FileInfo;
import ru.weltelor.android.utils.library.mcc.api.file.parser.UploadResponse;

public class ResponseUpload extends StatusResponse
{
	public FileInfo file;

	public ResponseUpload(ResponseBody response) throws IOException, JSONException
	{
		// The base constructor handles the body before UploadResponse is applied through readFrom.
		super(response);
		UploadResponse uploadResponse = new UploadResponse();
		readFrom(uploadResponse);

		// After an error response this is an all-empty FileInfo, not null.
		file = uploadResponse.file;
	}
}
