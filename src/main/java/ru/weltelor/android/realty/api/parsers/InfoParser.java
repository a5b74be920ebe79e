/*
 * Supplies the config parser with a ParamInfo target and extends how it is filled. After the base
 * fill, title is taken from "supportPhoneHours" and each "messages" object becomes a
 * SupportMessage, collected into groups. The casts rely on createTarget having produced the
 * target.
 */
package ru.weltelor.android.realty.api.parsers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.weltelor.android.realty.model.objects.ParamInfo;
import ru.weltelor.android.realty.model.objects.SupportMessage;
import ru.weltelor.android.utils.library.mcc.api.info.AppInfo;
import ru.weltelor.android.utils.library.mcc.api.info.parser.BaseConfigParser;

public final class InfoParser extends BaseConfigParser {

    @Override
    public final AppInfo createTarget() {
        // The ParamInfo casts in fillTarget depend on this factory returning a ParamInfo.
        return new ParamInfo();
    }

    @Override
    public final void fillTarget(JSONObject json) {
        super.fillTarget(json);
        ((ParamInfo)target).title = readString(json, "supportPhoneHours");
        JSONArray messagesJson = json.optJSONArray("messages");
        // groups is assigned only when the array is present and non-empty. Otherwise it keeps
        // whatever value it already held.
        if(messagesJson != null && messagesJson.length() != 0) {
            ArrayList messages = new ArrayList();

            for(int i = 0; i < messagesJson.length(); ++i) {
                JSONObject messageJson = messagesJson.optJSONObject(i);
                // Null or empty message objects are skipped, so list positions need not match the
                // JSON indices.
                if(messageJson != null && messageJson.length() != 0) {
                    SupportMessage message = new SupportMessage();
                    message.messageId = readString(messageJson, "messageId");
                    message.text = readString(messageJson, "text");
                    message.buttonCaption = readString(messageJson, "buttonCaption");
                    message.buttonAction = readString(messageJson, "buttonAction");
                    message.buttonUrl = readString(messageJson, "buttonUrl");
                    message.cancelButtonCaption = readString(messageJson, "cancelButtonCaption");
                    // Missing or null flag defaults to true
                    message.neverShowAnymore = messageJson.has("neverShowAnymore") && !messageJson.isNull("neverShowAnymore")?messageJson.optBoolean("neverShowAnymore", true):true;
                    message.messageTimeout = readLong(messageJson, "messageTimeout");
                    messages.add(message);
                }
            }

            ((ParamInfo)target).groups = messages;
        }
    }
}
