package ru.weltelor.android.realty.helpers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.app.captcha.CaptchaRequest.CaptchaImageTask;
import ru.weltelor.android.realty.app.captcha.CaptchaRequest;
import ru.weltelor.android.realty.app.captcha.CaptchaRequest.CaptchaUriTask;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

/**
 * Класс, отвечающий за загрузку изображения с капчей.
 */

public abstract class CaptchaLoader implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener {

    /**
     * Kept so that dismissing the dialog can end the running load.
     */
    private Subscription request;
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
	if (!App.getConnectionMonitor().checkOnline(false)) {
	    onOffline();
	} else {
	    onLoading();
	    CaptchaRequest tracker = this.tracker;
	    // Both tasks share the tracker, so the action added below can cancel both requests by
	    // name.
	    Observable observable = Observable.fromCallable(new CaptchaUriTask(tracker)).flatMap(new CaptchaImageTask(tracker, ""))
		    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
	    Subscriber subscriber = new CaptchaSubscriber(this);
	    // CaptchaTrackAction cancels the captcha requests on the tracker.
	    subscriber.add(Subscriptions.create(new CaptchaTrackAction(this)));
	    // Replaces any previous subscription reference without ending it.
	    request = observable.subscribe(subscriber);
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
	if (request != null && !request.isUnsubscribed())
	    request.unsubscribe();
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }

}
