package ru.weltelor.android.utils.library.captcha.api;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import ru.weltelor.android.utils.library.api.ApiClient;
import ru.weltelor.android.utils.library.api.BaseApi;
import ru.weltelor.android.utils.library.captcha.api.request.CaptchaImageRequest;
import ru.weltelor.android.utils.library.captcha.api.response.ResponseCaptchaGet;

/**
 * API запросов капчи.
 * 
 */
public final class CaptchaImageApi extends BaseApi {

	public CaptchaImageApi(final ApiClient client) {
		super(client);
	}

	/**
	 * Загружает картинку капчи.
	 * 
	 * @param userId Id пользователя.
	 * @param cityId Id города.
	 * @param formId Id формы.
	 * @return Картинка.
	 * @throws Exception
	 */
	public final Bitmap fetchImage(@NonNull String userId, @NonNull String cityId, @NonNull String formId)
			throws Exception {
		// The path is the three ids joined with no separator, so the order userId, cityId, formId
		// matters. The params argument is the fixed string "Captcha_Image".
		final CaptchaImageRequest request = new CaptchaImageRequest(userId + cityId + formId,
				"Captcha_Image");
		// The response is parsed as ResponseCaptchaGet, and the caller receives only its bitmap.
		return client.execute(request, ResponseCaptchaGet.class).getBitmap();
	}
}
