/*
 * Builds the search form from the same rubric table and tree as the add form, but with every field
 * on page -1 and the rubric fields optional. For each leaf path it puts the common filters first,
 * then an Expander field, then the less used filters; each of those names the expander as a
 * dependency while the expander lists them back.
 */
package ru.weltelor.android.realty.model.form.structure;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import ru.weltelor.android.realty.model.objects.DictionaryStore;
import ru.weltelor.android.realty.model.objects.RubricPath;
import ru.weltelor.android.realty.model.search.SearchParams;
import ru.weltelor.android.realty.ui.fields.binding.CityConverter;
import ru.weltelor.android.utils.library.forms.FormDataObject;

/**
 * The search form: one page (sortOrder -1) with the rubric fields and the filters of the chosen
 * leaf rubric; rarely used filters open under the expander.
 */
public final class SearchFormStructure extends AbstractFormStructure {

    private static final String ANY = "любой";

    @Override
    protected void init() {
        BaseFormStructure.fillRubricTree(this);
        // Page -1 and required false, where the add form uses page 0 and required rubric fields.
        BaseFormStructure.fillRubricFields(this, -1, false);
        for (boolean isAuthorized : new boolean[]{true, false}) {
            for (String[] rubric : BaseFormStructure.RUBRICS) {
                storeStructure(rubric[0], isAuthorized, buildStructure(new RubricPath(rubric[0], rootRubrics)));
            }
        }
    }

    private LinkedHashMap<String, SearchParams> buildStructure(RubricPath path) {
        DictionaryStore dictionary = settings.getDictionaryStore();
        // One shared list object is given to every field under the expander.
        ArrayList<String> expander = BaseFormStructure.list("Expander");
        LinkedHashMap<String, SearchParams> fields = new LinkedHashMap<>();
        BaseFormStructure.put(fields, new SearchParams(21, "Addresses", "Адрес", false, ANY, null, null, null, -1));
        BaseFormStructure.put(fields, new SearchParams(4, "Area", "Район", false, null, null, null, null, -1));
        BaseFormStructure.put(fields, new SearchParams(3, "Nearby", "Рядом со мной", false, null, null, null, null, -1));
        BaseFormStructure.put(fields, new SearchParams(22, "MapArea", "Область на карте", false, null, null, null, null, -1));
        if (path.subsection.equals("residential")) {
            BaseFormStructure.put(fields, new SearchParams(4, "RoomCount", "Комнат", false, null, null, null, dictionary.getEntryNames("RoomCount"), -1));
        }
        if (path.subsection.equals("commercial")) {
            BaseFormStructure.put(fields, new SearchParams(4, "CommerceType", "Тип помещения", false, null, null, null, dictionary.getCommerceTypes(path.path), -1));
        }
        BaseFormStructure.put(fields, new SearchParams(19, "Price", "Цена", false, null, null, null, null, -1));
        if (path.subsection.equals("land")) {
            BaseFormStructure.put(fields, new SearchParams(19, "LandArea", "Площадь участка", false, null, null, null, settings.getAreaUnitNames(), -1));
        } else {
            BaseFormStructure.put(fields, new SearchParams(14, "BuildingArea", "Площадь, м²", false, null, null, null, null, -1));
        }
        // hidden is filled only after more, so it lists exactly the filters added for this
        // subsection; residential, for example, gets Floor, Floors, BuildingType, Options, Owner,
        // Date and WithPhoto.
        ArrayList<String> hidden = new ArrayList<>();
        LinkedHashMap<String, SearchParams> more = new LinkedHashMap<>();
        if (path.subsection.equals("residential") || path.subsection.equals("commercial")) {
            BaseFormStructure.put(more, new SearchParams(14, "Floor", "Этаж", false, null, expander, null, null, -1));
            BaseFormStructure.put(more, new SearchParams(14, "Floors", "Этажей в доме", false, null, expander, null, null, -1));
        }
        if (path.subsection.equals("residential")) {
            BaseFormStructure.put(more, new SearchParams(4, "BuildingType", "Тип дома", false, null, expander, null, dictionary.getEntryNames("BuildingType"), -1));
        }
        BaseFormStructure.put(more, new SearchParams(4, "Options", "Удобства", false, null, expander, null, dictionary.getOptions(path.path), -1));
        BaseFormStructure.put(more, new SearchParams(4, "Owner", "Продавец", false, null, expander, null, dictionary.getEntryNames("Owner"), -1));
        BaseFormStructure.put(more, new SearchParams(1, "Date", "Подано", false, ANY, expander, null, dictionary.getEntryNames("Date"), -1));
        BaseFormStructure.put(more, new SearchParams(3, "WithPhoto", "Только с фото", false, null, expander, null, null, -1));
        hidden.addAll(more.keySet());
        // The expander is put before the hidden filters are appended, so it precedes them in field
        // order.
        BaseFormStructure.put(fields, new SearchParams(18, "Expander", "Дополнительно", false, null, null, hidden, null, -1));
        // putAll keeps the order of more after the expander.
        fields.putAll(more);
        return fields;
    }

    /**
     * A blank search in the current city.
     */
    @Override
    public FormDataObject createFormData() {
        FormDataObject data = new FormDataObject();
        data.setFormId("");
        // Unlike the add form, no period is set; only the city is pre-filled.
        data.setValue("CityCode", CityConverter.serializeCity(currentCity()));
        return data;
    }
}
