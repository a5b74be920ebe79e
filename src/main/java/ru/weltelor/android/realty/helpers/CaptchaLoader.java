package ru.weltelor.android.realty.helpers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.app.captcha.CaptchaImageTask;
import ru.weltelor.android.realty.app.captcha.CaptchaRequest;
import ru.weltelor.android.realty.app.captcha.CaptchaUriTask;

import rx.e_2;
import rx.f_2;
import rx.schedulers.Schedulers;

/**
 * Класс, отвечающий за загрузку изображения с капчей.
 */

public abstract class CaptchaLoader implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener {

    /**
     * Kept so that dismissing the dialog can end the running load.
     */
    private rx.h request;
    protected CaptchaRequest tracker;

    public CaptchaLoader(CaptchaRequest tracker) {
	this.tracker = tracker;
    }

    /**
     * Отображение диалога и загрузка капчи.
     */
    public final void show2() {
	// The dialog exists and is shown before loading starts, so onLoading and onOffline can update
	// it.
	Dialog dialog = createDialog();
	dialog.show();
	loadCaptcha();
    }

    /**
     * Загружает капчу, если есть соединение.
     */
    protected final void loadCaptcha() {
	// Offline, no request is made and only onOffline is called.
	if (!App.getConnectionMonitor().isConnected(false)) {
	    onOffline();
	} else {
	    onLoading();
	    CaptchaRequest tracker = this.tracker;
	    // Both tasks share the tracker, so the action added below can cancel both requests by
	    // name.
	    e_2 observable = e_2.a(new CaptchaUriTask(tracker)).a(new CaptchaImageTask(tracker, ""))
		    .b(Schedulers.io()).a(rx.a.b.a_2.a());
	    f_2 subscriber = new CaptchaSubscriber(this);
	    // CaptchaTrackAction cancels the captcha requests on the tracker.
	    subscriber.a(rx.g.d.a(new CaptchaTrackAction(this)));
	    // Replaces any previous subscription reference without ending it.
	    request = observable.a(subscriber);
	}
    }

    /**
     * Вызывается при загрузке изображения. Тут нужно показать в диалоге индикацию загрузки.
     */
    public abstract void onLoading();

    /**
     * Закидывает в диалог изображение с капчей.
     * 
     * @param bitmap
     *            изображение с капчей
     */
    public abstract void onCaptchaLoaded(Bitmap bitmap);

    /**
     * Вызывается при возникновении какой-нибудь ошибки.
     * 
     * @param errorCode
     *            -2 при ошибке статуса ответа, иначе -1
     */
    public abstract void onCaptchaError(long errorCode);

    /**
     * Вызывается, когда приложение потеряло соединение.
     */
    public abstract void onOffline();

    /**
     * @return диалог с капчей
     */
    public abstract Dialog createDialog();

    @Override
    public void onDismiss(DialogInterface dialog) {
	// Does nothing when no load was started.
	if (request != null && !request.b())
	    request.j_();
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }

}
