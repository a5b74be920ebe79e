/*
 * Builds the feedback submission request from a Feedback object. Required fields are always
 * posted, optional fields only when they have a value, and the server reply is parsed as a
 * SimpleResponse.
 */
package ru.weltelor.android.utils.library.mcc.api.feedback.request;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.utils.library.api.request.BaseRequest;
import ru.weltelor.android.utils.library.api.response.ResponseSettings;
import ru.weltelor.android.utils.library.api.response.SimpleResponse;
import ru.weltelor.android.utils.library.mcc.api.feedback.Feedback;

public final class FeedbackAddRequest extends BaseRequest
{
	public FeedbackAddRequest(String version, Feedback info, Object tag)
	{
		super();
		this.url = "https://service.example/api/feedback/add";
		this.method = 1;

		// The version goes through addParam, separate from the post parameters that follow.
		addParam("v", version);
		addPostParam("form_factor", String.valueOf(info.formFactor));
		// user_id is posted only for authenticated feedback; otherwise only is_auth = "0" is sent.
		if (info.isAuth)
		{
			addPostParam("is_auth", "1");
			addPostParam("user_id", info.userId);
		}
		else
			addPostParam("is_auth", "0");

		addPostParam("author", info.author);

		// TextUtils.isEmpty is true for both null and "", so an optional field is left out
		// entirely rather than posted empty.
		if (!android.text.TextUtils.isEmpty(info.email))
			addPostParam("email", info.email);

		if (!android.text.TextUtils.isEmpty(info.phone))
			addPostParam("phone", info.phone);

		addPostParam("description", info.description);

		if (!android.text.TextUtils.isEmpty(info.deviceInfo))
			addPostParam("device_info", info.deviceInfo);

		if (!android.text.TextUtils.isEmpty(info.uploaderUuid))
			addPostParam("uploader_uuid", info.uploaderUuid);

		// Each UUID is posted under the same array-style key, in list order; for example, a list
		// of two UUIDs adds two entries. An empty list adds none, and a null list throws at this
		// loop.
		for (String uuid : info.uploaderSorting)
			addPostParam("uploader_sorting[]", uuid);

		this.tag = tag;
	}

	@Override
	protected final ResponseSettings parseResponse(ResponseBody response) throws IOException, JSONException
	{
		return new SimpleResponse(response);
	}
}
