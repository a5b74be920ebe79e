/*
 * Parses a dictionary response into one DictionaryStore. After the base status check, each member
 * of "arrays" becomes a map from Long id to DictionaryEntry, grouped by array name. Selected
 * "ranges" objects then become maps from string keys to id lists, and Options is flattened from
 * two nested levels by parseOptions, which reuses parseIdLists with a path prefix. A few top-level
 * scalars are copied last. The store's fields are replaced, not merged, and nothing is touched
 * when errorCode is nonzero.
 */
package ru.weltelor.android.realty.api.parsers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.realty.model.objects.DictionaryEntry;
import ru.weltelor.android.realty.model.objects.DictionaryStore;
import ru.weltelor.android.utils.library.IdUtils;
import ru.weltelor.android.utils.library.api.parser.StatusParser;

public final class DictionaryParser extends StatusParser {

    public DictionaryStore data = new DictionaryStore();

    @Override
    public final void parse(JSONObject json) throws JSONException {
        super.parse(json);
        if(this.errorCode == 0L) {
            JSONObject arrays = json.optJSONObject("arrays");
            // The response must contain an "arrays" object. Each of its members must itself be an
            // object, because getJSONObject throws JSONException otherwise and aborts the whole
            // parse.
            Iterator arrayNames = arrays.keys();
            HashMap entriesByKey = new HashMap();
            // One comparator instance is shared by every per-array TreeMap, whose keys are Long
            // ids parsed from the JSON member names.
            LongComparator comparator = new LongComparator((byte)0);

            while(arrayNames.hasNext()) {
                Object entries = new TreeMap(comparator);
                String arrayName = (String)arrayNames.next();
                JSONObject arrayJson = arrays.getJSONObject(arrayName);
                Iterator ids = arrayJson.keys();

                while(ids.hasNext()) {
                    String id = (String)ids.next();
                    JSONObject entryJson = arrayJson.optJSONObject(id);
                    if(entryJson != null) {
                        // Long.parseLong throws NumberFormatException, not JSONException, for a
                        // member name that is not a decimal number. Members that are not objects
                        // were already skipped above.
                        Long key = Long.parseLong(id);
                        DictionaryEntry entry = new DictionaryEntry();
                        // Each one-letter field is copied only when present, so absent ones keep
                        // DictionaryEntry's defaults. The "adress" value is stored as updatedAt.
                        if(entryJson.has("b")) {
                            entry.value = entryJson.optString("b");
                        }

                        if(entryJson.has("s")) {
                            entry.name = entryJson.optString("s");
                        }

                        if(entryJson.has("adress")) {
                            entry.updatedAt = entryJson.optLong("adress");
                        }

                        if(entryJson.has("h")) {
                            entry.code = entryJson.optString("h");
                        }

                        if(entryJson.has("c")) {
                            entry.sortOrder = entryJson.optLong("c");
                        }

                        ((Map)entries).put(key, entry);
                    }
                }

                // Every array name gets a map, even one whose members were all skipped, in which
                // case the map is empty.
                entriesByKey.put(arrayName, (Map<Long, DictionaryEntry>) entries);
            }

            this.data.entriesByKey = entriesByKey;
            JSONObject ranges = json.optJSONObject("ranges");
            // The response must also contain a "ranges" object. The CommerceType and Decoration
            // lists use an empty prefix, so their keys are the JSON member names unchanged.
            JSONObject range = ranges.optJSONObject("CommerceType");
            this.data.commerceTypeIds = parseIdLists(range, "");
            range = ranges.optJSONObject("Decoration");
            this.data.categoryIds = parseIdLists(range, "");
            range = ranges.optJSONObject("Options");
            this.data.optionIds = parseOptions(range);
            // These JSON keys are stored in differently named fields: ParentLocation in
            // defaultFlags, DefaultLocation in defaultExtFlags, and guest_access in loaded.
            this.data.defaultFlags = json.optString("ParentLocation");
            this.data.defaultExtFlags = json.optString("DefaultLocation");
            this.data.loaded = json.optBoolean("guest_access");
            this.data.captchaRequired = json.optBoolean("captchaRequired");
            this.data.defaultCityName = json.optString("defaultCityName");
        }
    }

    // Maps prefix + key to the list of ids in each non-empty array
    private static HashMap<String, List<Long>> parseIdLists(JSONObject json, String prefix) {
        HashMap result = new HashMap();
        // A null or empty object yields an empty map. With prefix "p", {"1":[3,4],"2":[],"x":5}
        // gives {"p1":[3,4]}: empty arrays and non-array values are skipped, and optLong turns a
        // non-numeric element into 0.
        if(json != null && json.length() > 0) {
            Iterator keys = json.keys();

            while(true) {
                String key;
                JSONArray ids;
                do {
                    if(!keys.hasNext()) {
                        return result;
                    }

                    key = (String)keys.next();
                    ids = json.optJSONArray(key);
                } while(ids == null);

                if(ids.length() != 0) {
                    ArrayList list = new ArrayList();

                    for(int i = 0; i < ids.length(); ++i) {
                        long id = ids.optLong(i);
                        list.add(Long.valueOf(id));
                    }

                    result.put(prefix + key, list);
                }
            }
        } else {
            return result;
        }
    }

    // Two nested levels; resulting keys look like "outer/inner/key"
    private static HashMap<String, List<Long>> parseOptions(JSONObject json) {
        HashMap result = new HashMap();
        // {"a":{"b":{"k":[5]}}} becomes {"a/b/k":[5]}. A level that is not an object, or is empty,
        // is skipped at either depth.
        if(json != null && json.length() > 0) {
            Iterator outerKeys = json.keys();

            while(true) {
                while(true) {
                    String outerKey;
                    JSONObject outer;
                    do {
                        if(!outerKeys.hasNext()) {
                            return result;
                        }

                        outerKey = (String)outerKeys.next();
                        outer = json.optJSONObject(outerKey);
                    } while(outer == null);

                    if(outer.length() != 0) {
                        Iterator innerKeys = outer.keys();

                        while(innerKeys.hasNext()) {
                            String innerKey = (String)innerKeys.next();
                            JSONObject inner = outer.optJSONObject(innerKey);
                            if(inner != null && inner.length() != 0) {
                                HashMap lists = parseIdLists(inner, outerKey + "/" + innerKey + "/");
                                result.putAll(lists);
                            }
                        }
                    }
                }
            }
        } else {
            return result;
        }
    }

    /**
     * Raw Comparator that casts both arguments to Long, so it only suits maps keyed by Long. The
     * byte constructor only forwards to the private one.
     */
    private final class LongComparator implements Comparator {
        private LongComparator() {
        }

        LongComparator(byte marker) {
            this();
        }

        @Override
        public final int compare(Object first, Object second) {
            Long left = (Long)first;
            Long right = (Long)second;
            // Compares ids through IdUtils.clampToInt of their long difference.
            return IdUtils.clampToInt(left.longValue() - right.longValue());
        }
    }
}
