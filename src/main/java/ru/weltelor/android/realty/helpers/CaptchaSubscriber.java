/*
 * Passes the captcha Rx pipeline's results to the loader. Each emitted item is cast to Bitmap and
 * handed over; an error is reported as -2 for StatusException and -1 for anything else. Completion
 * needs no action.
 */
package ru.weltelor.android.realty.helpers;

import android.graphics.Bitmap;

import ru.weltelor.android.utils.library.api.response.StatusException;

import rx.Subscriber;

final class CaptchaSubscriber extends Subscriber {

    final CaptchaLoader loader;

    CaptchaSubscriber(CaptchaLoader loader) {
	this.loader = loader;
    }

    @Override
    public final void onNext(Object r) {
	Bitmap bitmap = (Bitmap) r;
	loader.onCaptchaLoaded(bitmap);
    }

    @Override
    public final void onError(Throwable t) {
	long error = t instanceof StatusException ? -2L : -1L;
	loader.onCaptchaError(error);
    }

    @Override
    public final void onCompleted() {
    }

}
