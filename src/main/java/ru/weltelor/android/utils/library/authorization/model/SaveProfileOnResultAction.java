/*
 * Saves an incoming extended profile into the manager's storage, doing the same as
 * SaveProfileAction, which is the one login uses.
 */
package ru.weltelor.android.utils.library.authorization.model;

import rx.functions.Action1;

public final class SaveProfileOnResultAction implements Action1 {
    final AuthorizationManager manager;


    public SaveProfileOnResultAction(final AuthorizationManager manager) {
        this.manager = manager;
    }


    @Override public final void call(final Object t1) {
        manager.storage.saveProfile((ExtendedProfile) t1);
    }
}
