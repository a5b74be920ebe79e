/*
 * Wraps a captcha response body by passing it unchanged to ApplicationResponse, adding nothing of
 * its own.
 */
package ru.weltelor.android.utils.library.captcha.api.response;

import com.squareup.okhttp.ResponseBody;

import ru.weltelor.android.utils.library.api.response.ApplicationResponse;

/**
 * Обертка для ответа на капчу.
 * 
 */
public class ResponseCaptchaGet extends ApplicationResponse {
	public ResponseCaptchaGet(ResponseBody response) {
		super(response);
	}
}
