/*
 * Variant of the base form for editing an existing ad. Only authorized users get a form, the
 * period fields are dropped from every section, and each section gets an edit-ad button whose last
 * argument is 3 for buy or rent sections and 4 otherwise. Its form data starts with "Period" set
 * to "0".
 */
package ru.weltelor.android.realty.model.form.structure;

import ru.weltelor.android.realty.model.search.SearchParams;
import ru.weltelor.android.realty.model.objects.RubricPath;
import ru.weltelor.android.utils.library.forms.FormDataObject;

public final class ActionFormStructure extends BaseFormStructure {

    public ActionFormStructure() {
        // no form for unauthorized users
        structuresByAuth.remove(false);
        // forcefully add special button to initiate ad editing
        for (String section : structuresByAuth.get(true).keySet()) {
            // clear extra fields
            structuresByAuth.get(true).get(section).remove("Period_header");
            structuresByAuth.get(true).get(section).remove("Period");
            // Removing before putting places the button at the end of the LinkedHashMap, even if
            // init had already added one at another position.
            structuresByAuth.get(true).get(section).remove("action_button");
            // button spacing depends on whether the section is "buy" or "rent"
            RubricPath rubric = new RubricPath(section, settings.getRegion());
            boolean isBuyOrRent = rubric.section.equals("buy") || rubric.section.equals("rent");
            structuresByAuth.get(true).get(section).put("action_button", new SearchParams(16, "action_button", "Редактировать объявление", false, null, null, null, null, isBuyOrRent ? 3 : 4));
        }
    }

    @Override
    public final FormDataObject createFormData() {
        FormDataObject object = super.createFormData();
        object.removeValue("Period");
        // "Period" is always "0" in new data, whatever value the base class gave it.
        object.setValue("Period", "0");
        return object;
    }
}
