/*
 * Final side effect of the login chain: saves the loaded extended profile into storage, keeping
 * the saved auth data.
 */
package ru.weltelor.android.utils.library.authorization.model;

import rx.functions.Action1;

public final class SaveProfileAction implements Action1 {
    final AuthorizationManager manager;


    public SaveProfileAction(final AuthorizationManager manager) {
        this.manager = manager;
    }


    @Override
    public final void call(final Object t1) {
        manager.storage.saveProfile((ExtendedProfile) t1);
    }
}
