/*
 * Sends user feedback to the server by building a FeedbackAddRequest and running it through the
 * shared ApiClient held by BaseApi.
 */
package ru.weltelor.android.utils.library.mcc.api.feedback;

import android.support.annotation.NonNull;

import ru.weltelor.android.utils.library.api.ApiClient;
import ru.weltelor.android.utils.library.api.BaseApi;
import ru.weltelor.android.utils.library.api.response.SimpleResponse;
import ru.weltelor.android.utils.library.mcc.api.feedback.request.FeedbackAddRequest;

public final class FeedbackApi extends BaseApi
{
	public FeedbackApi(@NonNull ApiClient client)
	{
		super(client);
	}

	/**
	 * The request is tagged "Mcc_Feedback_Add" and sent as API version "1". The parsed
	 * SimpleResponse is dropped, so the server's error code is not returned to the caller.
	 */
	public final void sendFeedback(@NonNull Feedback feedback) throws Exception
	{
		final String version = "1";
		FeedbackAddRequest request = new FeedbackAddRequest(version, feedback, "Mcc_Feedback_Add");

		client.execute(request, SimpleResponse.class);
	}
}
