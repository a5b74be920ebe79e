package ru.weltelor.android.realty.helpers;

import android.graphics.Bitmap;

import ru.weltelor.android.utils.library.api.response.StatusException;

import rx.f_2;

/**
 * Hands the loaded image or an error code to the loader.
 */
final class CaptchaSubscriber extends f_2 {

    final CaptchaLoader loader;

    CaptchaSubscriber(CaptchaLoader loader) {
	this.loader = loader;
    }

    @Override
    public final void a(Object r) {
	Bitmap bitmap = (Bitmap) r;
	loader.onCaptchaLoaded(bitmap);
    }

    @Override
    public final void a(Throwable t) {
	// -2 for a response status error, -1 for any other failure, as documented on onCaptchaError.
	long error = t instanceof StatusException ? -2L : -1L;
	loader.onCaptchaError(error);
    }

}
