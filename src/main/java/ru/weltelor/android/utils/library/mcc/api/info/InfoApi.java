/*
 * Reads service information from the server: terms of use, an application's configuration and the
 * list of services. Each method builds a versioned request tagged with its operation name, runs it
 * through the client, may hand the response to a callback, and returns the part the caller needs.
 */
package ru.weltelor.android.utils.library.mcc.api.info;

import android.support.annotation.NonNull;

import ru.weltelor.android.utils.library.api.ApiClient;
import ru.weltelor.android.utils.library.api.BaseApi;
import ru.weltelor.android.utils.library.api.response.ResponseCallback;
import ru.weltelor.android.utils.library.api.response.SimpleResponse;
import ru.weltelor.android.utils.library.mcc.api.info.parser.BaseConfigParser;
import ru.weltelor.android.utils.library.mcc.api.info.request.AppConfigRequest;
import ru.weltelor.android.utils.library.mcc.api.info.request.ServicesRequest;
import ru.weltelor.android.utils.library.mcc.api.info.request.TermsOfUseRequest;
import ru.weltelor.android.utils.library.mcc.api.info.response.ResponseServices;
import ru.weltelor.android.utils.library.mcc.api.info.response.ResponseTermOfUse;

public class InfoApi extends BaseApi
{
	/**
	 * Public and not final, so it can be changed at runtime.
	 */
	public static String BASE_URL = "https://service.example/api/info/";

	public InfoApi(@NonNull ApiClient client)
	{
		super(client);
	}

	/**
	 * The callback is optional and runs only when the error code is 0. The terms-of-use value is
	 * returned whether or not the call succeeded.
	 */
	public final String getTermsOfUse(int formFactor, ResponseCallback<ResponseTermOfUse> callback) throws Exception
	{
		final String version = "1";
		TermsOfUseRequest request = new TermsOfUseRequest(version, formFactor, "Mcc_Info_TermsOfUse");
		ResponseTermOfUse response = client.execute(request, ResponseTermOfUse.class);

		if (response.errorCode == 0)
			if (null != callback)
				callback.onResult(response);

		return response.termsOfUse;
	}

	/**
	 * The raw JSON of the reply goes to the caller's parser, which fills its target object. The
	 * callback must be non-null and runs after parsing and before the target is returned, whatever
	 * the error code.
	 */
	public final <T extends AppInfo>  T loadAppConfig(int appId, int formFactor, BaseConfigParser<T> parser, ResponseCallback<SimpleResponse> callback) throws Exception
	{
		final String version = "1";
		AppConfigRequest request = new AppConfigRequest(version, appId, formFactor, "Mcc_Info_AppConfig");
		SimpleResponse response = client.execute(request, SimpleResponse.class);
		parser.parse(response.json);
		callback.onResult(response);

		return parser.getTarget();
	}

	/**
	 * Unlike getTermsOfUse, the callback runs whatever the error code, and it must not be null.
	 */
	public final InfoBundle getServices(int platform, final ResponseCallback<ResponseServices> callback) throws Exception
	{
		final String version = "1";
		ServicesRequest request = new ServicesRequest(version, platform, "Mcc_Info_Services");
		final ResponseServices response = client.execute(request, ResponseServices.class);
		callback.onResult(response);

		return response.services;
	}
}
