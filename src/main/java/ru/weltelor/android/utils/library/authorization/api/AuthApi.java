package ru.weltelor.android.utils.library.authorization.api;

import ru.weltelor.android.utils.library.api.ApiClient;
import ru.weltelor.android.utils.library.api.BaseApi;
import ru.weltelor.android.utils.library.authorization.api.request.AuthRequest;
import ru.weltelor.android.utils.library.authorization.api.request.ProfileRequest;
import ru.weltelor.android.utils.library.authorization.api.response.ResponseAuth;
import ru.weltelor.android.utils.library.authorization.api.response.ResponseExtendedProfile;
import ru.weltelor.android.utils.library.authorization.model.AuthData;
import ru.weltelor.android.utils.library.authorization.model.ExtendedProfile;

/**
 * Класс для общения с сервером авторизации.
 */
public final class AuthApi extends BaseApi {

    /**
     * Создает экземпляр класса с конфигурационными параметрами.
     * @param config конфигурационные параметры
     */
    public AuthApi(final ApiClient config) {
        super(config);
    }

    // --- Авторизация и получение общих данных профиля ---

    /**
     * Отправляет запрос на авторизацию.
     * @param email логин пользователя
     * @param password пароль пользователя
     * @param remember пометка НЕ выходить из профиля
     * @return данные авторизации
     * @throws Exception ошибка авторизации
     */
    public AuthData requestAuth(final String email, final String password, final int remember) throws Exception {
        // The tag string is passed to the request as its tag, next to the credentials and the
        // remember flag.
        AuthRequest request = new AuthRequest(email, password, remember, "Loginka_Auth");
        // Only the auth field of the parsed response is returned, so the status and any error
        // details stay inside the response object.
        return client.execute(request, ResponseAuth.class).auth;
    }

    /**
     * Делает запрос на получение данных профиля клиента.
     * @param token токен с данными авторизованного пользователя
     * @return данные профиля клиента
     * @throws Exception ошибка запроса
     */
    public ExtendedProfile getExtendedProfile(final String token) throws Exception {
        // The token goes into the request parameters as it is; an empty or expired token is still
        // sent.
        ProfileRequest request = new ProfileRequest(token, "Passport_Profile");
        // Only the profile field is returned; it comes from ExtendedProfileParser and is an empty
        // profile when the response reported an error.
        return client.execute(request, ResponseExtendedProfile.class).profile;
    }
}
