/*
 * Provides the two steps of loading a captcha as RxJava pieces. CaptchaUriTask asks the realty API
 * for a captcha URI, and CaptchaImageTask maps each URI to an Observable that fetches the image.
 * Both read the SettingsApi and CaptchaImageApi held by one CaptchaRequest. Because
 * CaptchaImageTask returns an Observable per URI, it can follow a fromCallable of CaptchaUriTask
 * through flatMap.
 */
package ru.weltelor.android.realty.app.captcha;

import java.util.concurrent.Callable;

import ru.weltelor.android.realty.api.SettingsApi;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.request.RealtyRequest;
import ru.weltelor.android.realty.api.response.ResponseCaptchaURI;
import ru.weltelor.android.utils.library.captcha.api.CaptchaImageApi;

import rx.Observable;
import rx.functions.Func1;

public final class CaptchaRequest {

    public SettingsApi api;
    public CaptchaImageApi captchaApi;

    public CaptchaRequest(SettingsApi api, CaptchaImageApi captchaApi) {
        this.api = api;
        this.captchaApi = captchaApi;
    }

    /**
     * Raw Func1 taking the URI as Object; a non-String input throws ClassCastException.
     */
    public static final class CaptchaImageTask implements Func1 {
        final CaptchaRequest captchaRequest;
        final String pictureExtra;

        public CaptchaImageTask(CaptchaRequest captchaRequest, String pictureExtra) {
            this.captchaRequest = captchaRequest;
            this.pictureExtra = pictureExtra;
        }

        @Override
        public final Object call(Object obj) {
            final String captchaUri = (String) obj;
            // fromCallable defers the fetch until subscription, so nothing is downloaded when the
            // mapping runs.
            return Observable.fromCallable(new ImageCall(this, captchaUri));
        }
    }

    static final class ImageCall implements Callable {
        final CaptchaImageTask parent;
        final String captchaUri;

        ImageCall(CaptchaImageTask parent, String captchaUri) {
            this.parent = parent;
            this.captchaUri = captchaUri;
        }

        @Override
        public final Object call() throws Exception {
            // Fetches from a fixed base address, passing the URI and the extra given to
            // CaptchaImageTask.
            return this.parent.captchaRequest.captchaApi.fetchImage("https://captcha.example", this.captchaUri, this.parent.pictureExtra);
        }
    }

    /**
     * Builds a fixed request and returns only the captchaUri field of the response; exceptions
     * from the client reach the caller.
     */
    public static final class CaptchaUriTask implements Callable {
        final CaptchaRequest captchaRequest;

        public CaptchaUriTask(CaptchaRequest captchaRequest) {
            this.captchaRequest = captchaRequest;
        }

        @Override
        public final Object call() throws Exception {
            Params params = new Params();
            params.addString("regid", "74");
            RealtyRequest realtyRequest = new RealtyRequest("3", "CaptchaURI", params, ResponseCaptchaURI.class, "Realty_Captcha_Uri");
            return ((ResponseCaptchaURI) this.captchaRequest.api.getClient().execute(realtyRequest, ResponseCaptchaURI.class)).captchaUri;
        }
    }
}
