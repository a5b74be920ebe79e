/*
 * Keeps dictionaries, each a map from entry id to entry under a dictionary name, plus per-type id
 * lists that pick which entries apply; callers fill all of it through the public fields. Lookups
 * build new ordered maps from id text to entry value. getEntryNames returns a whole dictionary,
 * while getCommerceTypes and getOptions keep only the ids listed for a type, in that list's order.
 */
package ru.weltelor.android.realty.model.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DictionaryStore
{
    /**
     * Outer key is the dictionary name, such as "CommerceType" or "Options"; inner key is the
     * entry id.
     */
    public HashMap<String, Map<Long, DictionaryEntry>> entriesByKey = new HashMap<>();
    public HashMap<String, List<Long>> commerceTypeIds = new HashMap<>();
    public HashMap<String, List<Long>> categoryIds = new HashMap<>();
    public HashMap<String, List<Long>> optionIds = new HashMap<>();
    public boolean loaded = false;
    public String defaultFlags = "0010010220000000000000";
    public String defaultExtFlags = "0010010220000010000000";
    public boolean captchaRequired = false;
    public String defaultCityName = "";

    // Picks the id list for the given type, falling back to the "*" list
    private Map<String, String> resolveEntries(String key, String type, HashMap<String, List<Long>> idsByType)
    {
        // Starts empty, so a type with neither its own list nor a "*" list yields an empty map.
        List<Long> ids = new ArrayList<>();
        if (idsByType.containsKey(type))
            ids = idsByType.get(type);
        else if (idsByType.containsKey("*"))
            ids = idsByType.get("*");
        return buildEntries(key, ids);
    }

    private Map<String, String> buildEntries(String key, List<Long> ids)
    {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        if (hasEntries(key))
        {
            Map<Long, DictionaryEntry> entries = getEntries(key);
            // Ids absent from the dictionary are skipped, and the result keeps the id list's
            // order: ids [5, 2] give keys "5" then "2".
            for (Long id : ids)
            {
                DictionaryEntry entry = entries.get(id);
                if (entry != null)
                    result.put(String.valueOf(id), entry.value);
            }
        }
        return result;
    }

    private boolean hasEntries(String key)
    {
        return this.entriesByKey.containsKey(key);
    }

    /**
     * Returns null for an unknown name, which is why the other lookups call hasEntries first.
     */
    public final Map<Long, DictionaryEntry> getEntries(String key)
    {
        return this.entriesByKey.get(key);
    }

    public final Map<String, String> getEntryNames(String key)
    {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        if (hasEntries(key))
        {
            for (Map.Entry<Long, DictionaryEntry> entry : getEntries(key).entrySet())
                result.put(String.valueOf(entry.getKey()), entry.getValue().value);
        }
        return result;
    }

    public final Map<String, String> getCommerceTypes(String type)
    {
        return resolveEntries("CommerceType", type, this.commerceTypeIds);
    }

    public final Map<String, String> getOptions(String type)
    {
        return resolveEntries("Options", type, this.optionIds);
    }
}
