package ru.weltelor.android.utils.mcc.api;

import android.support.annotation.NonNull;

import ru.weltelor.android.utils.library.api.ApiClient;
import ru.weltelor.android.utils.library.mcc.api.info.InfoApi;

public final class AddressApi extends InfoApi {

    public AddressApi(@NonNull ApiClient settings) {
        super(settings);
    }

    // ------------------------------------------------------------------------
    // Mode
    // ------------------------------------------------------------------------

    /**
     * Normalize form_type values; unknown values become "search".
     * @param source Probably corrupted source value
     * @return Normalized form type
     */
    public static String normalizeMode(String source) {
        // The match ignores case, but the input is returned unchanged, so "ADD" stays "ADD"; only
        // unknown values are replaced. A null source throws NullPointerException.
        switch (source.toLowerCase()) {
            case "search":
            case "add":
            case "edit":
                return source;

            default:
                return "search";
        }
    }
}
