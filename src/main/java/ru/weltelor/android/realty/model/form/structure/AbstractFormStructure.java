/*
 * Base for form structures. It holds field layouts (SearchParams) per section, kept apart for
 * authorized and unauthorized users, plus the rubric tree and the values chosen at three rubric
 * levels. Subclasses fill all of these in init, which the constructor calls once both auth maps
 * and the settings are set. applyRubricTree prunes stored selections against a newly received tree
 * and marks the structure ready. Rubric paths are up to three titles joined by "/", read from form
 * values under rubricKey, subRubricKey and subSubRubricKey.
 */
package ru.weltelor.android.realty.model.form.structure;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.app.AppSettings;
import ru.weltelor.android.realty.app.location.City;
import ru.weltelor.android.realty.model.search.SearchParams;
import ru.weltelor.android.realty.model.objects.RubricNode;
import ru.weltelor.android.realty.model.objects.SearchParamsSet;
import ru.weltelor.android.utils.library.mcc.api.info.AppInfo;

public abstract class AbstractFormStructure implements FormStructure {

    /**
     * Form value keys for the three rubric levels, read by buildPath.
     */
    protected String rubricKey = "__rub";
    protected String subRubricKey = "__srub";
    protected String subSubRubricKey = "__ssrub";

    /**
     * Top-level nodes that findRubric starts from; subclasses fill them.
     */
    protected ArrayList<RubricNode> rootRubrics = new ArrayList<>();
    /**
     * Rubric title to value; applyRubricTree prunes it and installs it as the values of the
     * rubricKey field.
     */
    protected Map<String, String> selected = new LinkedHashMap<>();

    /**
     * Rubric title to a map of sub-rubric values; nestedValues goes one level deeper, rubric to
     * sub-rubric to sub-sub-rubric values.
     */
    protected LinkedHashMap<String, LinkedHashMap<String, String>> rubricValues = new LinkedHashMap<>();
    protected LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, String>>> nestedValues = new LinkedHashMap<>();
    protected LinkedHashMap<String, SearchParams> structures = new LinkedHashMap<>();
    /**
     * hasStructure only tests whether a status key is present, so removing a key, as
     * ActionFormStructure does for false, turns forms off for that status.
     */
    protected HashMap<Boolean, HashMap<String, LinkedHashMap<String, SearchParams>>> structuresByAuth = new HashMap<>();
    protected boolean ready = false;
    protected AppSettings settings;

    /**
     * init runs inside this constructor, before any subclass constructor body, so subclass
     * constructors already see the maps that init filled.
     */
    public AbstractFormStructure() {
        structuresByAuth.put(true, new HashMap<>());
        structuresByAuth.put(false, new HashMap<>());
        settings = App.getAppSettings();
        init();
    }

    /**
     * Keeps entries whose sortOrder equals mask exactly, not bitwise, in their original order;
     * with mask 3, an entry with sortOrder 3 is kept and one with 1 is dropped.
     */
    private static LinkedHashMap<String, SearchParams> filterByType(LinkedHashMap<String, SearchParams> structures, int mask) {
        LinkedHashMap<String, SearchParams> filtered = new LinkedHashMap<>();
        for(Map.Entry<String, SearchParams> entry : structures.entrySet())
            if ( entry.getValue().sortOrder == mask) filtered.put(entry.getKey(), entry.getValue());
        return filtered;
    }

    /**
     * A null parent searches the root rubrics; when no child has the title, it throws, naming the
     * parent when there is one.
     */
    private RubricNode findChildRubric(RubricNode parent, String title) {
        for (RubricNode child : parent == null ? rootRubrics : parent.getChildren())
            if (child.title.equals(title))
                return child;
        if (parent == null)
            throw new IllegalArgumentException("Unknown \"" + title + "\"");
        throw new IllegalArgumentException("Unknown \"" + title + "\" path in \"" + parent.title + "\"");
    }


    protected static City currentCity() {
        AppInfo info = App.getParamInfo();
        City c = new City(info.getAuthor());
        c.name = info.getDate();
        return c;
    }

    @Override
    public final String getRubricKey() { return this.rubricKey; }

    @Override
    public final String buildPath(Map<String,String> formValues){
        String result ="";
        if (formValues.containsKey(rubricKey))
            result += formValues.get(rubricKey);
        else return result;
        if (formValues.containsKey(subRubricKey) && !TextUtils.isEmpty(formValues.get(subRubricKey)))
            result += "/" + formValues.get(subRubricKey);
        else return result;
        if ( formValues.containsKey(subSubRubricKey) && !TextUtils.isEmpty(formValues.get(subSubRubricKey)) )
            result += "/" + formValues.get(subSubRubricKey);
        else return result;
        return result;
    }
    @Override
    public final LinkedHashMap<String, SearchParams> getRubrics(int sortOrder) {
        // -1 returns the live map itself; any other value returns a new filtered map.
        return sortOrder == -1 ? structures : filterByType(structures, sortOrder);
    }

    @Override
    public final LinkedHashMap<String, String> getValues(String rubric) {
        // An unknown rubric gets a fresh empty map, so writes to it are not kept.
        return rubricValues.containsKey(rubric) ? rubricValues.get(rubric) : new LinkedHashMap<>();
    }

    @Override
    public final LinkedHashMap<String, String> getNestedValues(String rubric, String subRubric) {
        LinkedHashMap<String, LinkedHashMap<String, String>> subTree = nestedValues.get(rubric);
        return subTree != null && subTree.containsKey(subRubric) ? subTree.get(subRubric) : new LinkedHashMap<>();
    }

    @Override
    public LinkedHashMap<String, SearchParams> getStructure(String section, boolean isAuthorized) {
        // Null when there is no map for the status or the section is absent.
        return structuresByAuth.get(isAuthorized)!= null ? structuresByAuth.get(isAuthorized).get(section) : null;
    }

    @Override
    public final LinkedHashMap<String, SearchParams> getFilteredStructure(String section, boolean isAuthorized, int mask) {
        // With a mask other than -1 the section must exist, since filterByType iterates the
        // result.
        return mask == -1 ? getStructure(section, isAuthorized) : filterByType(getStructure(section, isAuthorized), mask);
    }

    protected final void storeStructure(String section, boolean isAuthorized, LinkedHashMap<String, SearchParams> structure) {
        // The status key must still be present; after a subclass removes it, storing for that
        // status has no map to go into.
        structuresByAuth.get(isAuthorized).put(section, structure);
    }

    @Override
    public final void applyRubricTree(SearchParamsSet set) {
        RubricNode root;
        LinkedHashMap<String, String> newSelection = new LinkedHashMap<>();
        for (String name : selected.keySet()) {
            root = null;
            for (RubricNode cat : set.tree) {
                if (name.equals(cat.title)) {
                    newSelection.put(name, selected.get(name));
                    root = cat;
                    break;
                }
            }
            if (root == null) {
                rubricValues.remove(name);
                nestedValues.remove(name);
            } else {
                LinkedHashMap<String, String> values = new LinkedHashMap<>();
                // Every selected rubric must have entries in rubricValues and nestedValues, since
                // both are dereferenced without checks.
                LinkedHashMap<String, String> wasValues = rubricValues.get(name);
                for (String key : wasValues.keySet()) {
                    RubricNode child = null;
                    for (RubricNode cat : root.getChildren()) {
                        if (key.equals(cat.title)) {
                            values.put(key, wasValues.get(key));
                            child = cat;
                            break;
                        }
                    }
                    if (child == null) {
                        // A sub-rubric gone from the new tree also loses its nested value map.
                        nestedValues.get(name).remove(key);
                    } else {
                        LinkedHashMap<String, String> newValues = new LinkedHashMap<>();
                        LinkedHashMap<String, String> wasNestedValues = nestedValues.get(name).get(key);
                        for (String subItem : wasNestedValues.keySet()) {
                            for (RubricNode cat : child.getChildren()) {
                                if (subItem.equals(cat.title)) {
                                    newValues.put(subItem, wasNestedValues.get(subItem));
                                    break;
                                }
                            }
                        }
                        nestedValues.get(name).put(key, newValues);
                    }
                }
                rubricValues.put(name, values);
            }
        }
        selected = newSelection;
        // The rubricKey field must exist in structures; its values become the pruned selection.
        structures.get(rubricKey).values = selected;
        ready = true;
    }

    @Override
    public final boolean hasStructure(boolean isAuthorized) {
        return structuresByAuth.get(isAuthorized) != null;
    }

    @Override
    public final String getSubRubricKey() { return this.subRubricKey; }

    @Override
    public final RubricNode findRubric(String path) {
        if (TextUtils.isEmpty(path)) throw new IllegalArgumentException("Path can not be empty");
        String[] items = Pattern.compile("/").split(path);
        RubricNode root = null;
        for (String item : items) {
            root = findChildRubric(root, item);
        }
        // Reached when the split gives no segments, as for the path "/", leaving root unset.
        if (root == null) throw new IllegalArgumentException("Unknown rubric \"" + path + "\"");
        return root;
    }

    @Override
    public final String getSubSubRubricKey() { return this.subSubRubricKey; }

    @Override
    public final boolean isReady() { return ready; }

    /**
     * Subclasses fill the field layouts, rubric values and roots here.
     */
    protected abstract void init();
}
