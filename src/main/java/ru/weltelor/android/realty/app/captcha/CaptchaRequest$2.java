package ru.weltelor.android.realty.app.captcha;

import java.util.concurrent.Callable;

import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.request.RealtyRequest;
import ru.weltelor.android.realty.api.response.ResponseCaptchaURI;

/**
 * Asks the realty service for the captcha address and returns only its captchaUri field.
 */
public final class CaptchaRequest$2 implements Callable {
    final CaptchaRequest captchaRequest;

    public CaptchaRequest$2(CaptchaRequest captchaRequest) {
        this.captchaRequest = captchaRequest;
    }

    @Override
    public final Object call() throws Exception {
        Params params = new Params();
        // The region id is fixed here, so every captcha address request goes out for the same
        // region.
        params.addString("regid", "74");
        RealtyRequest realtyRequest = new RealtyRequest("3", "CaptchaURI", params, ResponseCaptchaURI.class, "Realty_Captcha_Uri");
        // Throws ClassCastException if the client returns anything but ResponseCaptchaURI.
        return ((ResponseCaptchaURI) this.captchaRequest.api.getClient().execute(realtyRequest, ResponseCaptchaURI.class)).captchaUri;
    }
}
