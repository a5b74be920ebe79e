/*
 * Side effect in the login chain: saves the auth result with the email that RequestAuthCallable
 * left in the manager.
 */
package ru.weltelor.android.utils.library.authorization.model;

import rx.functions.Action1;

public final class SaveAuthAction implements Action1 {
    final AuthorizationManager manager;


    public SaveAuthAction(final AuthorizationManager manager) {
        this.manager = manager;
    }


    @Override
    public final void call(final Object t1) {
        manager.storage.saveAuth((AuthData) t1, manager.lastEmail);
    }
}
