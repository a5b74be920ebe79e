/*
 * Requests the extended profile for the given id through the manager's API client when called,
 * without the ExtendedProfileFunc indirection that ExtendedProfileCallable uses.
 */
package ru.weltelor.android.utils.library.authorization.model;

import java.util.concurrent.Callable;

public final class ExtendedProfileLoadCallable implements Callable {
    final AuthorizationManager manager;
    final String id;


    public ExtendedProfileLoadCallable(final AuthorizationManager manager, final String id) {
        this.manager = manager;
        this.id = id;
    }


    @Override
    public final Object call() throws Exception {
        return manager.api.getExtendedProfile(id);
    }
}
