/*
 * Builds a file upload request: the type and uuid go as post fields, and the file is attached with
 * a MIME type guessed from its extension. The reply is parsed into a ResponseUpload carrying the
 * stored file's details.
 */
package ru.weltelor.android.utils.library.mcc.api.file.request;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.utils.library.api.request.BaseRequest;
import ru.weltelor.android.utils.library.api.response.ResponseSettings;
import ru.weltelor.android.utils.library.mcc.api.file.FileApi;
import ru.weltelor.android.utils.library.mcc.api.file.response.ResponseUpload;

public final class UploadFileRequest extends BaseRequest
{
	/**
	 * Like DeleteFileRequest.DELETE_URL, fixed from FileApi.BASE_URL when this class initialises.
	 */
	public static final String UPLOAD_URL = FileApi.BASE_URL + "upload";

	public UploadFileRequest(String version, int type, String uuid, File file, Object tag)
	{
		super();
		this.url = UPLOAD_URL;
		this.method = 1;

		addParam("v", version);
		addPostParam("type", String.valueOf(type));
		addPostParam("uuid", uuid);

		final String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		final String mimetype;
		if (!TextUtils.isEmpty(extension))
		{
			// Lower-cased before the MimeTypeMap lookup; for example, "png" maps to "image/png".
			String ext = extension.toLowerCase();
			final String result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			// An extension the map does not know falls back to the generic binary type, the same
			// as a missing extension.
			mimetype = TextUtils.isEmpty(result) ? "application/octet-stream" : result;
		}
		else
			mimetype = "application/octet-stream";

		// The file is attached under the form field "file" with the chosen MIME type.
		addFile("file", file, mimetype);

		this.tag = tag;
	}

	@Override
	protected final ResponseSettings parseResponse(ResponseBody response) throws IOException, JSONException
	{
		return new ResponseUpload(response);
	}
}
