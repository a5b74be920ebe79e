/*
 * Map step of the login chain: replaces the auth result with its token, which the next step uses
 * as the profile id.
 */
package ru.weltelor.android.utils.library.authorization.model;

import rx.functions.Func1;

public final class TokenSelector implements Func1 {
    final AuthorizationManager manager;


    public TokenSelector(final AuthorizationManager manager) {
        this.manager = manager;
    }


    @Override
    public final Object call(final Object t1) {
        return ((AuthData) t1).token;
    }
}
