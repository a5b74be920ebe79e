package ru.weltelor.android.utils.library.captcha.api.request;

import com.b.a.z;

import ru.weltelor.android.utils.library.api.request.ApiRequest;
import ru.weltelor.android.utils.library.api.response.ResponseSettings;
import ru.weltelor.android.utils.library.captcha.api.response.ResponseCaptchaGet;

/**
 * Запрос картинки капчи.
 * 
 */
public final class CaptchaImageRequest extends ApiRequest {

	/**
	 * Both values are stored as given; parseResponse turns the raw response into a
	 * ResponseCaptchaGet.
	 */
	public CaptchaImageRequest(String path, Object params) {
		this.path = path;
		this.params = params;
	}

	@Override
	protected final ResponseSettings parseResponse(z response) {
		// Each call wraps the raw response in a new ResponseCaptchaGet.
		return new ResponseCaptchaGet(response);
	}
}
