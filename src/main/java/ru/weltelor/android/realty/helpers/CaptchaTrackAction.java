/*
 * Cancels both captcha network calls by their tags on the loader's tracker. CaptchaLoader adds it
 * to the subscriber, so it runs when the subscription is unsubscribed.
 */
package ru.weltelor.android.realty.helpers;

import ru.weltelor.android.realty.app.captcha.CaptchaRequest;

import rx.functions.Action0;

final class CaptchaTrackAction implements Action0 {

    final CaptchaLoader loader;

    CaptchaTrackAction(CaptchaLoader loader) {
	this.loader = loader;
    }

    @Override
    public final void call() {
	CaptchaRequest t = loader.tracker;
	t.api.cancel("Realty_Captcha_Uri");
	t.captchaApi.cancel("Captcha_Image");
    }

}
