/*
 * Request that asks the server to delete a stored file, identified by its key and uuid.
 */
package ru.weltelor.android.utils.library.mcc.api.file.request;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.utils.library.api.request.BaseRequest;
import ru.weltelor.android.utils.library.api.response.ResponseSettings;
import ru.weltelor.android.utils.library.api.response.SimpleResponse;
import ru.weltelor.android.utils.library.mcc.api.file.FileApi;

public final class DeleteFileRequest extends BaseRequest
{
	/**
	 * Computed once when this class initialises, from whatever FileApi.BASE_URL holds at that
	 * moment.
	 */
	public static final String DELETE_URL = FileApi.BASE_URL + "delete";

	public DeleteFileRequest(String version, String key, String uuid, Object tag)
	{
		super();
		this.url = DELETE_URL;
		this.method = 1;

		// The version goes through addParam; key and uuid are sent as post parameters.
		addParam("v", version);
		addPostParam("key", key);
		addPostParam("uuid", uuid);

		this.tag = tag;
	}

	@Override
	protected final ResponseSettings parseResponse(ResponseBody response) throws IOException, JSONException
	{
		// The reply carries only a status, so a plain SimpleResponse is enough.
		return new SimpleResponse(response);
	}
}
