/*
 * Base for parsers that turn a status-checked JSON reply into an AppInfo subtype. parse first runs
 * the inherited status parse. When errorCode is 0 it asks the subclass for a fresh object through
 * createTarget and lets fillTarget copy the reply's fields into it. Any other code sets target to
 * null. getTarget returns whatever the last parse left, so callers must treat null as a failed
 * reply.
 */
package ru.weltelor.android.utils.library.mcc.api.info.parser;

import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.utils.library.api.parser.StatusParser;
import ru.weltelor.android.utils.library.mcc.api.info.AppInfo;

public abstract class BaseConfigParser<T extends AppInfo> extends StatusParser {

    protected T target;

    /**
     * An absent key and an explicit JSON null both give "", so setters never receive null from
     * this helper.
     */
    protected static String readString(JSONObject json, String name) {
        if (json.has(name) && !json.isNull(name)) {
            return json.optString(name);
        } else {
            return "";
        }
    }

    /**
     * Same rule for numbers: an absent or null value gives 0.
     */
    protected static long readLong(JSONObject json, String name) {
        if (json.has(name) && !json.isNull(name)) {
            return json.optLong(name);
        } else {
            return 0;
        }
    }

    /**
     * Called once per successful parse, right before fillTarget writes into the result, so it must
     * return a new non-null object.
     */
    public abstract T createTarget();

    @Override
    public final void parse(JSONObject json) throws JSONException {
        super.parse(json);
        if (errorCode != 0) {
            target = null;
        } else {
            target = createTarget();
            fillTarget(json);
        }
    }

    public final T getTarget() {
        return target;
    }

    /**
     * Needs target already created by a successful parse. Subclasses that override this should
     * call super to keep the common string fields and the single long field.
     */
    public void fillTarget(JSONObject json) {
        target.setName(readString(json, "domain"));
        target.setUrl(readString(json, "domainUrl"));
        target.setIcon(readString(json, "regionDomain"));
        target.setVersion(readString(json, "regionDomainUrl"));
        target.setAuthor(readString(json, "cityCode"));
        target.setDate(readString(json, "cityName"));
        target.setStatus(readString(json, "regionName"));
        target.setCategory(readString(json, "supportPhoneFriendly"));
        target.setType(readString(json, "supportPhone"));
        target.setCode(readString(json, "supportEmail"));
        target.setNote(readString(json, "registerUrl"));
        target.setLabel(readString(json, "forgotUrl"));
        target.setExtra(readString(json, "shareApplicationUrl"));
        target.setTimestamp(readLong(json, "lastVersion"));
        target.setImage(readString(json, "updateTitle"));
        target.setLink(readString(json, "updateText"));
    }
}
