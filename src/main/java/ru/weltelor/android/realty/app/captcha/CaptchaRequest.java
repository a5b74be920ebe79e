package ru.weltelor.android.realty.app.captcha;

import ru.weltelor.android.realty.api.SettingsApi;
import ru.weltelor.android.utils.library.captcha.api.CaptchaImageApi;

/**
 * Holds the two APIs the captcha steps use: settings for the captcha address, the image API for
 * the picture.
 */
public final class CaptchaRequest {

    public SettingsApi api;
    public CaptchaImageApi captchaApi;

    public CaptchaRequest(SettingsApi api, CaptchaImageApi captchaApi) {
        this.api = api;
        this.captchaApi = captchaApi;
    }
}
