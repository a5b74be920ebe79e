package ru.weltelor.android.utils.library.authorization.model;

import java.util.concurrent.Callable;

import ru.weltelor.android.utils.library.authorization.api.AuthException;

/**
 * First step of the login chain: sends the auth request and turns a nonzero status into an
 * AuthException, which ends the chain before anything is saved.
 */
public final class RequestAuthCallable implements Callable {
    final AuthorizationManager manager;
    final String email;
    final String password;
    final int mode;


    public RequestAuthCallable(final AuthorizationManager manager, final String email, final String password) {
        this.manager = manager;
        this.email = email;
        this.password = password;
        this.mode = 1;
    }


    @Override public final Object call() throws Exception {
        // Set before the request, so SaveAuthAction can read it; it stays set even if the request
        // then fails.
        manager.lastEmail = email;
        final AuthData authData;
        authData = manager.api.requestAuth(email, password, mode);
        if (authData.status != 0) {
            throw new AuthException(authData.status);
        }
        return authData;
    }
}
