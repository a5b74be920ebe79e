/*
 * Static helpers that turn parsed JSON into request parameters: address, phone and key arrays
 * become name/value pairs with array-style names such as "Address[]" or "Phone[0][Code]". An
 * "id|house" key format is built here and split back apart here. Two float helpers share a -1
 * value that marks a missing or oversized number.
 */
package ru.weltelor.android.realty.api;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiUtils {
    public static String firstPart(String value) {
        // The split is on a literal pipe, and limit -1 keeps trailing empty parts, so "77|5" gives
        // "77" here and "5" from secondPart, while "77" alone gives an empty second part.
        String[] parts = value.split("\\|", -1);
        return parts.length > 0 ? parts[0] : "";
    }

    public static String secondPart(String value) {
        String[] parts = value.split("\\|", -1);
        return parts.length > 1 ? parts[1] : "";
    }

    // A value that rounds to Integer.MAX_VALUE is treated as missing (-1)
    public static float toFloat(double value) {
        float result = (float)value;
        // Math.round on a float saturates at Integer.MAX_VALUE, so any value from about 2.147e9
        // upward, for example 3.0e9, comes back as -1.
        return Integer.MAX_VALUE == Math.round(result)?-1.0F:result;
    }

    public static boolean isNegativeOne(float value) {
        // Math.round maps every value in [-1.5, -0.5) to -1, so -1.2 matches here but -0.5 rounds
        // to 0 and does not.
        return -1 == Math.round(value);
    }

    // Builds "id|house", or just "id" when there is no house
    public static String addressKey(JSONObject address) {
        String id = address.optString("id");
        String house = address.optString("house");
        // This builds the format that firstPart and secondPart split: {"id":"77","house":"5"}
        // gives "77|5".
        return TextUtils.isEmpty(house)?id:String.format("%s|%s", new Object[]{id, house});
    }

    public static List<Pair<String, String>> addressPairs(JSONArray addresses) {
        ArrayList pairs = new ArrayList();

        for(int i = 0; i < addresses.length(); ++i) {
            JSONObject address = addresses.optJSONObject(i);
            pairs.add(new Pair("Address[]", addressKey(address)));
        }

        return pairs;
    }

    public static List<Pair<String, String>> buildArrayPairs(String name, List<?> values) {
        ArrayList pairs = new ArrayList();
        // Name "Rooms" with values [1, 2] yields ("Rooms[]","1") and ("Rooms[]","2"). Each value
        // is rendered with toString, so elements must not be null.
        String key = String.format("%s[]", new Object[]{name});
        Iterator iterator = values.iterator();

        while(iterator.hasNext()) {
            Object value = iterator.next();
            Pair pair = new Pair(key, value.toString());
            pairs.add(pair);
        }

        return pairs;
    }

    public static List<Pair<String, String>> buildKeyPairs(String name, JSONArray items) {
        ArrayList keys = new ArrayList();

        for(int i = 0; i < items.length(); ++i) {
            JSONObject item = items.optJSONObject(i);
            String key = item.optString("key");
            keys.add(key);
        }
        return buildArrayPairs(name, keys);
    }

    public static List<Pair<String, String>> phonePairs(JSONArray phones) {
        ArrayList pairs = new ArrayList();

        for(int i = 0; i < phones.length(); ++i) {
            JSONObject phone = phones.optJSONObject(i);
            // Each phone adds three pairs indexed by its position in the array: Phone[0][Code],
            // Phone[0][Number] and Phone[0][Extra]. An absent field is sent as "".
            Pair pair = new Pair(String.format("Phone[%d][Code]", new Object[]{Integer.valueOf(i)}), phone.optString("Code"));
            pairs.add(pair);
            pair = new Pair(String.format("Phone[%d][Number]", new Object[]{Integer.valueOf(i)}), phone.optString("Number"));
            pairs.add(pair);
            pair = new Pair(String.format("Phone[%d][Extra]", new Object[]{Integer.valueOf(i)}), phone.optString("Extra"));
            pairs.add(pair);
        }

        return pairs;
    }

    public static HashMap<String, String> addressMap(JSONArray addresses) {
        HashMap map = new HashMap();

        for(int i = 0; i < addresses.length(); ++i) {
            JSONObject address = addresses.optJSONObject(i);
            String key = addressKey(address);
            String normal = address.optString("normal");
            // Each address key maps to that address's "normal" text. When two addresses share a
            // key, the later one wins.
            map.put(key, normal);
        }

        return map;
    }
}
