/*
 * Parses the upload reply: the status fields first, then the file's identifiers when the call
 * succeeded.
 */
package ru.weltelor.android.utils.library.mcc.api.file.parser;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.utils.library.api.parser.StatusParser;
import ru.weltelor.android.utils.library.mcc.api.file.FileInfo;

public final class UploadResponse extends StatusParser
{
	public FileInfo file = new FileInfo();

	@Override
	public final void parse(JSONObject jobj) throws JSONException
	{
		// super.parse sets errorCode, which the next check depends on, so it must run first.
		super.parse(jobj);

		// On any nonzero code the file keeps its empty-string defaults. optString also yields ""
		// for a missing key.
		if (0 == errorCode)
		{
			file.uuid = jobj.optString("uuid");
			file.key = jobj.optString("key");
			file.url = jobj.optString("url");
			file.urlThumb = jobj.optString("urlThumb");
		}
	}
}
