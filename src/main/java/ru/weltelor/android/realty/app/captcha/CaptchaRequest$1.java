package ru.weltelor.android.realty.app.captcha;

import rx.c.d;
import rx.e_2;

/**
 * Maps a captcha address string to a deferred image fetch, so the download runs only when the
 * returned value is subscribed to.
 */
public final class CaptchaRequest$1 implements d {
    final CaptchaRequest captchaRequest;
    final String pictureExtra;

    public CaptchaRequest$1(CaptchaRequest captchaRequest, String pictureExtra) {
        this.captchaRequest = captchaRequest;
        this.pictureExtra = pictureExtra;
    }

    @Override
    public final Object a(Object obj) {
        final String captchaUri = (String) obj;
        return e_2.a(new CaptchaRequest$1$1(this, captchaUri));
    }
}
