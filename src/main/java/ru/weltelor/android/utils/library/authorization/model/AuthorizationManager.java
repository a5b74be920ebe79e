/*
 * Ties an auth API client to the shared AuthStorage and exposes the login chain, plus helpers that
 * read the stored profile. login builds a lazy Observable: the auth request runs on subscription,
 * its result is saved, the token is mapped into a profile request, and the profile is saved before
 * it reaches the subscriber. The email travels from the request step to the save step through the
 * lastEmail field.
 */
package ru.weltelor.android.utils.library.authorization.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import ru.weltelor.android.utils.library.R;
import ru.weltelor.android.utils.library.api.ApiClient;
import ru.weltelor.android.utils.library.authorization.api.AuthApi;

import rx.Observable;

public final class AuthorizationManager {
    public AuthApi api;
    public AuthStorage storage;
    String lastEmail;
    /**
     * Maps server error codes to message strings; codes 2, 3 and 4 share one message.
     */
    @SuppressLint("UseSparseArrays") private static final Map<Long, Integer> errorMessages = new HashMap<Long, Integer>() {
        {
            put(1L, R.string.auth_error_unknown);
            put(2L, R.string.auth_error_invalid_email_or_password);
            put(3L, R.string.auth_error_invalid_email_or_password);
            put(4L, R.string.auth_error_invalid_email_or_password);
            put(5L, R.string.auth_error_is_not_activated);
            put(6L, R.string.auth_error_is_banned);
        }
    };


    /**
     * Each manager gets its own API client, but all of them share the one AuthStorage created by
     * the first manager; contexts passed later do not affect storage.
     */
    public AuthorizationManager(final Context context) {
        this.api = new AuthApi(new ApiClient(new AuthResultValidator()));
        if (AuthStorage.instance == null) {
            AuthStorage.instance = new AuthStorage(context, "authorization");
        }
        storage = AuthStorage.instance;
    }


    @StringRes
    public static int getErrorMessageRes(final long errorCode) {
        final Integer res = errorMessages.get(errorCode);
        return res == null ? R.string.auth_error_unknown : res;
    }


    /**
     * Авторизует пользователя и загружает его профиль. Данные авторизации и профиль сохраняются
     * по ходу цепочки; планировщики задает подписчик.
     */
    @SuppressWarnings("unchecked")
    public final Observable<ExtendedProfile> login(final String email, final String password) {
        return Observable.fromCallable(new RequestAuthCallable(this, email, password))
                .doOnNext(new SaveAuthAction(this))
                .map(new TokenSelector(this))
                .flatMap(new ExtendedProfileFunc(this))
                .doOnNext(new SaveProfileAction(this));
    }


    /**
     * Отменяет выполняющиеся запросы авторизации и профиля.
     */
    public final void cancel() {
        api.cancel("Loginka_Auth");
        api.cancel("Passport_Profile");
    }


    public static boolean hasPhotoUrl(final Photo2 photo) {
        return photo != null && !TextUtils.isEmpty(photo.url);
    }


    public final Photo2 getAvatar() {
        return storage.loadProfile().avatar;
    }


    /**
     * A space follows a part only when the builder already holds text and the next part is
     * non-empty. Example: first "Ann", middle "", last "Lee": after "Ann" no space is added, the
     * empty middle name adds nothing, then a space is added before "Lee", giving "Ann Lee".
     */
    public final String getFullName() {
        final ExtendedProfile extProfile = storage.loadProfile();
        final StringBuilder sb = new StringBuilder();
        sb.append(extProfile.firstName).append(sb.length() == 0 || extProfile.midName.length() == 0 ? "" : " ");
        sb.append(extProfile.midName).append(sb.length() == 0 || extProfile.lastName.length() == 0 ? "" : " ");
        sb.append(extProfile.lastName);
        return sb.toString();
    }
}
