/*
 * Turns the server's answer into an ExtendedProfile. The inherited base parse runs first, and only
 * if it leaves errorCode at 0 is the nested profile object read. That object supplies names,
 * birthday, gender and three image descriptions. Each image goes through parseImage, which always
 * returns a Photo2, so avatar, smallAvatar and photo are non-null after a successful parse.
 */
package ru.weltelor.android.utils.library.authorization.api.parser;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.utils.library.api.parser.StatusParser;
import ru.weltelor.android.utils.library.authorization.model.ExtendedProfile;
import ru.weltelor.android.utils.library.authorization.model.Photo2;

/**
 * Парсер ответа, содержащего расширенные данные профиля.
 */
public final class ExtendedProfileParser extends StatusParser {

    /**
     * Данные профиля.
     */
    public ExtendedProfile profile = new ExtendedProfile();

    /**
     * Парсит данные изображения.
     * @param jsonImage обрабатываемые данные в JSON
     * @return данные об изображении
     */
    private static Photo2 parseImage(final JSONObject jsonImage) {
        // optJSONObject yields null for a missing or non-object key; an empty Photo2 is still
        // returned with its default values.
        Photo2 image = new Photo2();
        if (jsonImage != null) {
            // optLong gives 0 for a missing number, so an image without w reports width 0.
            image.width = jsonImage.optLong("w");
            image.height = jsonImage.optLong("h");
            image.size = jsonImage.optLong("size");
            image.mime = jsonImage.optString("mime");
            image.url = jsonImage.optString("url");
        }
        return image;
    }

    @Override
    public void parse(final JSONObject json) throws JSONException {
        // Must run before the check below, because errorCode is set by the base parser.
        super.parse(json);
        // обрабатываем данные, только если нет ошибок
        if (errorCode == 0) {
            // getJSONObject throws JSONException when profile is absent, so a success status
            // without a profile fails the whole parse.
            JSONObject jsonProfile = json.getJSONObject("profile");

            // Text fields are copied only when present and non-null; otherwise the profile keeps
            // its defaults.
            if (jsonProfile.has("FirstName") && !jsonProfile.isNull("FirstName")) {
                profile.firstName = jsonProfile.optString("FirstName");
            }
            if (jsonProfile.has("LastName") && !jsonProfile.isNull("LastName")) {
                profile.lastName = jsonProfile.optString("LastName");
            }
            if (jsonProfile.has("MidName") && !jsonProfile.isNull("MidName")) {
                profile.midName = jsonProfile.optString("MidName");
            }
            if (jsonProfile.has("Birthday") && !jsonProfile.isNull("Birthday")) {
                profile.birthday = jsonProfile.optString("Birthday");
            }
            // Gender is always written, 0 when missing.
            profile.gender = jsonProfile.optLong("Gender");

            profile.avatar = parseImage(jsonProfile.optJSONObject("Avatar"));
            profile.smallAvatar = parseImage(jsonProfile.optJSONObject("AvatarSmall"));
            profile.photo = parseImage(jsonProfile.optJSONObject("Photo"));
        }
    }
}
