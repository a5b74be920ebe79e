/*
 * Contract for a form's layout source. It provides keys for the three rubric levels, rubric
 * lookups by path, value maps, and per-section field layouts chosen by authorization status, plus
 * pruning against a new rubric tree.
 */
package ru.weltelor.android.realty.model.form.structure;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.weltelor.android.realty.model.search.SearchParams;
import ru.weltelor.android.realty.model.objects.RubricNode;
import ru.weltelor.android.realty.model.objects.SearchParamsSet;
import ru.weltelor.android.utils.library.forms.FormDataObject;

public interface FormStructure {

    // technical
    String getRubricKey();
    String getSubRubricKey();
    String getSubSubRubricKey();

    // data
    String buildPath(Map<String, String> values);
    RubricNode findRubric(String path);
    /**
     * In AbstractFormStructure, -1 returns every entry; any other value keeps entries whose
     * sortOrder equals it.
     */
    LinkedHashMap<String, SearchParams> getRubrics(int fieldType);
    LinkedHashMap<String, String> getValues(String rubric);
    LinkedHashMap<String, String> getNestedValues(String rubric, String subRubric);
    LinkedHashMap<String, SearchParams> getStructure(String section, boolean isAuthorized);
    LinkedHashMap<String, SearchParams> getFilteredStructure(String section, boolean isAuthorized, int fieldType);

    // data transitions and status
    void applyRubricTree(SearchParamsSet set);
    /**
     * FormController2.createForm rejects a status when this returns false.
     */
    boolean hasStructure(boolean isAuthorized);
    boolean isReady();

    FormDataObject createFormData();
}
