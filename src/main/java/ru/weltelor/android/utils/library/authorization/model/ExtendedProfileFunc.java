/*
 * flatMap step of the login chain: wraps each incoming token in a lazy Observable that requests
 * the extended profile when it is subscribed.
 */
package ru.weltelor.android.utils.library.authorization.model;

import rx.Observable;
import rx.functions.Func1;

public final class ExtendedProfileFunc implements Func1 {
    final AuthorizationManager manager;


    public ExtendedProfileFunc(final AuthorizationManager manager) {
        this.manager = manager;
    }


    @Override
    public final Object call(final Object t1) {
        return Observable.fromCallable(new ExtendedProfileCallable(this, (String) t1));
    }
}
