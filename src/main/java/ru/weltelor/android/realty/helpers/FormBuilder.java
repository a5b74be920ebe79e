/*
 * Builds a FormDataObject whose id is the deal, rubric and subrubric joined by RubricPath. Its
 * values are the given map plus those three keys under __rub, __srub and __ssrub.
 */
package ru.weltelor.android.realty.helpers;

import java.util.Map;

import ru.weltelor.android.realty.model.objects.RubricPath;
import ru.weltelor.android.utils.library.forms.FormDataObject;

public class FormBuilder {

    public static FormDataObject buildForm(String deal, String rubric, String subrubric, Map<String, String> values) {
	FormDataObject form = new FormDataObject();

	form.setFormId(RubricPath.join(deal, rubric, subrubric));
	form.setValues(values);

	form.setValue("__rub", deal);
	form.setValue("__srub", rubric);
	form.setValue("__ssrub", subrubric);

	return form;
    }

}
