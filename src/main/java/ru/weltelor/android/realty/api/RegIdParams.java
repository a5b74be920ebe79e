/*
 * Params object that holds a single "regid" string, added in the constructor, together with a
 * stored PushApi reference.
 */
package ru.weltelor.android.realty.api;

import ru.weltelor.android.realty.api.params.Params;

public class RegIdParams extends Params {
    final String regId;
    final PushApi pushApi;

    public RegIdParams(PushApi pushApi, String regId) {
        this.pushApi = pushApi;
        this.regId = regId;
        this.addString("regid", this.regId);
    }
}
