/*
 * Keeps the dictionaries and the rubric tree that screens read names from. Loaded dictionaries
 * wait in holder until applyDictionaries swaps them in and marks the session valid; the rubric
 * tree is replaced whenever the observed rubric holder reports a SearchParamsSet. Name lookups go
 * through the DictionaryStore by dictionary key and give an empty string for unknown ids, while
 * the static helpers flatten the tree into ordered code-to-name maps keyed by node title.
 */
package ru.weltelor.android.realty.app;

import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import ru.weltelor.android.realty.model.objects.DictionaryEntry;
import ru.weltelor.android.realty.model.objects.DictionaryStore;
import ru.weltelor.android.realty.model.objects.RubricNode;
import ru.weltelor.android.realty.model.objects.RubricPath;
import ru.weltelor.android.realty.model.objects.SearchParamsSet;

/**
 * Session data of the app: the server dictionaries (Config) and the rubric tree of the region;
 * turns dictionary ids and rubric codes into display names.
 */
public final class AppSettings implements Observer {

    /**
     * Size of each land area unit in square metres, by AreaUnit id: 1 square metre, 2 are
     * (сотка), 3 hectare.
     */
    private static final Map<Long, Float> AREA_UNIT_SIZES = new HashMap<>();

    static {
        // convertArea multiplies by the source size and divides by the target size, so a unit
        // missing here is left unconverted.
        AREA_UNIT_SIZES.put(1L, 1f);
        AREA_UNIT_SIZES.put(2L, 100f);
        AREA_UNIT_SIZES.put(3L, 10000f);
    }

    /**
     * Dictionaries loaded but not yet applied; App.initData writes them here.
     */
    public final Holder holder = new Holder();

    /**
     * Starts as a fresh DictionaryStore and is replaced, not merged, by applyDictionaries.
     */
    private DictionaryStore dictionary = new DictionaryStore();
    private ArrayList<RubricNode> rubrics = new ArrayList<>();
    /**
     * Becomes true on the first applyDictionaries with a loaded store and nothing here resets it.
     */
    private boolean valid = false;

    public static final class Holder {
        public DictionaryStore dictionary;
    }

    public DictionaryStore getDictionaryStore() {
        return dictionary;
    }

    /**
     * Makes the loaded dictionaries current; the session is valid from then on.
     */
    public void applyDictionaries() {
        // With nothing loaded the call does nothing: the old store stays and valid keeps its
        // value.
        if (holder.dictionary != null) {
            dictionary = holder.dictionary;
            valid = true;
        }
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Takes the rubric tree from each successful rubric load (RubricRepository's holder); a
     * failed load keeps the previous tree.
     */
    @Override
    public void update(Observable observable, Object data) {
        // The observable must be a RequestManager.ResultHolder, or the cast throws; the data
        // argument is ignored and the result is read from the holder itself.
        TimedResult result = ((RequestManager.ResultHolder) observable).result;
        // instanceof also rejects a null payload, so any holder whose result is not a
        // SearchParamsSet leaves rubrics as they were.
        if (result != null && result.result instanceof SearchParamsSet) {
            rubrics = ((SearchParamsSet) result.result).tree;
        }
    }

    /**
     * The rubric tree of the region; empty until rubrics are loaded.
     */
    public List<RubricNode> getRegion() {
        // Returns the current list itself; after the next rubric load, callers still holding it
        // keep the old tree.
        return rubrics;
    }

    /**
     * Deal codes (the first rubric level) to their names.
     */
    public Map<String, String> getDealNames() {
        // Rebuilt on every call from the current tree, so it follows rubric reloads.
        return getSectionNames(rubrics);
    }

    public Map<String, String> getAreaUnitNames() {
        return dictionary.getEntryNames("AreaUnit");
    }

    public Map<String, String> getModerationReasons() {
        return dictionary.getEntryNames("Moderate");
    }

    public Map<String, String> getFloorsExt() {
        return dictionary.getEntryNames("FloorExt");
    }

    public String getRooms(String id) {
        return getName("RoomCount", id);
    }

    public String getFloor(String id) {
        return getName("Floor", id);
    }

    public String getFloors(String id) {
        return getName("Floors", id);
    }

    public String getLifetimeName(String id) {
        return getName("Lifetime", id);
    }

    public String getBuildingStageName(String id) {
        return getName("BuildingStage", id);
    }

    public String getOwnershipName(String id) {
        return getName("Ownership", id);
    }

    public String getDateName(String id) {
        return getName("Date", id);
    }

    /**
     * Price unit choices, id to name, for a rubric path; one PriceUnit dictionary serves every
     * path.
     */
    public Map<String, String> buildPriceMap(String deal, String rubric, String subrubric) {
        return dictionary.getEntryNames("PriceUnit");
    }

    public String getPriceUnitName(String deal, String rubric, String subrubric, long unit) {
        // The unit id is looked up as its decimal text, e.g. 3 as "3"; an unknown unit gives an
        // empty string.
        String name = buildPriceMap(deal, rubric, subrubric).get(String.valueOf(unit));
        return name == null ? "" : name;
    }

    /**
     * Converts a land area between units; an unknown unit leaves the value as it is.
     */
    public float convertArea(float value, long fromUnit, long toUnit) {
        Float from = AREA_UNIT_SIZES.get(fromUnit);
        Float to = AREA_UNIT_SIZES.get(toUnit);
        if (from == null || to == null || fromUnit == toUnit) {
            return value;
        }
        // Example: 0.5 hectare to ares is 0.5 * 10000 / 100 = 50; 3 ares to square metres is 3 *
        // 100 / 1 = 300.
        return value * from / to;
    }

    /**
     * The first unit of the AreaUnit dictionary, or 0 when it has none.
     */
    public long getDefaultAreaUnit() {
        Map<Long, DictionaryEntry> units = dictionary.getEntries("AreaUnit");
        // The default is the first key in the map's iteration order; a null or empty map gives 0,
        // which has no size in AREA_UNIT_SIZES.
        return units == null || units.isEmpty() ? 0 : units.keySet().iterator().next();
    }

    private String getName(String key, String id) {
        // A missing id gives an empty string instead of null, so callers can show the result
        // directly.
        String name = dictionary.getEntryNames(key).get(id);
        return name == null ? "" : name;
    }

    /**
     * Section codes to names, e.g. "sell" to "Продажа".
     */
    public static LinkedHashMap<String, String> getSectionNames(List<RubricNode> rubrics) {
        LinkedHashMap<String, String> names = new LinkedHashMap<>();
        for (RubricNode section : rubrics) {
            // Keys are node titles (codes) and values node names; a repeated title keeps its first
            // position but takes the later name.
            names.put(section.title, section.name);
        }
        return names;
    }

    /**
     * Section code to (subsection code to name).
     */
    public static LinkedHashMap<String, LinkedHashMap<String, String>> getSubsectionNames(List<RubricNode> rubrics) {
        LinkedHashMap<String, LinkedHashMap<String, String>> names = new LinkedHashMap<>();
        for (RubricNode section : rubrics) {
            // Example: for a tree with sell, residential, secondary this maps "sell" to a map of
            // "residential" to "Жилая".
            names.put(section.title, getSectionNames(section.getChildren()));
        }
        return names;
    }

    /**
     * Section code to subsection code to (detail code to name).
     */
    public static LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, String>>> getDetailNames(
            List<RubricNode> rubrics) {
        LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, String>>> names = new LinkedHashMap<>();
        for (RubricNode section : rubrics) {
            // Reads children three levels down, so every section and each of its subsections needs
            // a child list.
            names.put(section.title, getSubsectionNames(section.getChildren()));
        }
        return names;
    }

    /**
     * The name of the rubric level of a path, or of its section when the path has no rubric.
     */
    public static String getRubricTitle(RubricPath path) {
        // resolveNames fills sectionName and subsectionName, so it has to run before either is
        // read.
        path.resolveNames();
        return TextUtils.isEmpty(path.subsectionName) ? path.sectionName : path.subsectionName;
    }

    public static boolean isNightMode() {
        // Only the forced app-wide night mode counts; modes that follow the system give false even
        // when the system is dark.
        return AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES;
    }

    /**
     * Lists do not show the views counter.
     */
    public static boolean isShowViews() {
        return false;
    }
}
