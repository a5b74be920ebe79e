package ru.weltelor.android.realty.app.captcha;

import java.util.concurrent.Callable;

/**
 * Fetches the captcha image for the given address, carrying the picture extra over from the
 * enclosing mapper.
 */
final class CaptchaRequest$1$1 implements Callable {
    final CaptchaRequest$1 parent;
    final String captchaUri;

    CaptchaRequest$1$1(CaptchaRequest$1 parent, String captchaUri) {
        this.parent = parent;
        this.captchaUri = captchaUri;
    }

    @Override
    public final Object call() throws Exception {
        return this.parent.captchaRequest.captchaApi.fetchImage("https://captcha.example", this.captchaUri, this.parent.pictureExtra);
    }
}
