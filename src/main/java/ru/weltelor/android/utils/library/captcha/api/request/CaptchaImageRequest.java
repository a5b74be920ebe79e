/*
 * Request for a captcha image: the constructor stores the path as the request URL and the second
 * argument as its tag, and parseResponse wraps the raw body in ResponseCaptchaGet.
 */
package ru.weltelor.android.utils.library.captcha.api.request;

import com.squareup.okhttp.ResponseBody;

import ru.weltelor.android.utils.library.api.request.BaseRequest;
import ru.weltelor.android.utils.library.api.response.ResponseSettings;
import ru.weltelor.android.utils.library.captcha.api.response.ResponseCaptchaGet;

/**
 * Запрос картинки капчи.
 * 
 */
public final class CaptchaImageRequest extends BaseRequest {

	public CaptchaImageRequest(String path, Object params) {
		this.url = path;
		this.tag = params;
	}

	@Override
	protected final ResponseSettings parseResponse(ResponseBody response) {
		return new ResponseCaptchaGet(response);
	}
}
