/*
 * Deferred profile request: call fetches the extended profile for the stored id through the
 * manager reached via the owning ExtendedProfileFunc.
 */
package ru.weltelor.android.utils.library.authorization.model;

import java.util.concurrent.Callable;

final class ExtendedProfileCallable implements Callable {
    final ExtendedProfileFunc outer;
    final String id;


    ExtendedProfileCallable(final ExtendedProfileFunc outer, final String id) {
        this.outer = outer;
        this.id = id;
    }


    @Override
    public final Object call() throws Exception {
        return outer.manager.api.getExtendedProfile(id);
    }
}
