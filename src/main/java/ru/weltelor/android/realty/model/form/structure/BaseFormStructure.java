/*
 * Builds the add advert form from the fixed RUBRICS table. init first fills the three-level rubric
 * tree and the per-level choice maps, then the three rubric fields on page 0, then, for each leaf
 * path and for both user states, a field map chosen by the path's subsection and filled from the
 * current dictionaries. The helpers are package-level so SearchFormStructure builds the same tree
 * and rubric fields with its own page and required flag.
 */
package ru.weltelor.android.realty.model.form.structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.model.objects.DictionaryStore;
import ru.weltelor.android.realty.model.objects.RubricNode;
import ru.weltelor.android.realty.model.objects.RubricPath;
import ru.weltelor.android.realty.model.search.SearchParams;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.fields.binding.CityConverter;
import ru.weltelor.android.utils.library.forms.FormDataObject;

/**
 * The add advert form: the rubric fields on page 0, then the fields of each leaf rubric spread
 * over the following pages, the last page ending with the action button. Its sortOrder is the
 * last page, so the form has sortOrder + 1 pages.
 */
public class BaseFormStructure extends AbstractFormStructure {

    /**
     * Leaf rubric paths of the region and the names of their three levels.
     */
    static final String[][] RUBRICS = {
            {"sell/residential/secondary", "Продажа", "Жилая", "Вторичное жильё"},
            {"sell/residential/new", "Продажа", "Жилая", "Новостройки"},
            {"sell/land/gardens", "Продажа", "Земля", "Сады"},
            {"sell/garage/parking", "Продажа", "Гаражи", "Парковки"},
            {"rent/residential/secondary", "Аренда", "Жилая", "Квартиры"},
            {"rent/commercial/single", "Аренда", "Коммерческая", "Офисы"},
    };

    @Override
    protected void init() {
        // The tree must exist before buildStructure, since each RubricPath is resolved against
        // rootRubrics.
        fillRubricTree(this);
        fillRubricFields(this, 0, true);
        // Both user states get the same fields built from the same path; the flag is only passed
        // on to storeStructure.
        for (boolean isAuthorized : new boolean[]{true, false}) {
            for (String[] rubric : RUBRICS) {
                // buildStructure reads the dictionary store while building, so the choices come
                // from whatever store is current when init runs.
                storeStructure(rubric[0], isAuthorized, buildStructure(new RubricPath(rubric[0], rootRubrics)));
            }
        }
    }

    /**
     * Builds the rubric tree and the choices of each level (node title = path segment, name =
     * display name), for applyRubricTree to trim to what the server has.
     */
    static void fillRubricTree(AbstractFormStructure s) {
        for (String[] rubric : RUBRICS) {
            // Every path must have three segments: the code below reads titles[1] and titles[2]
            // and the table's name columns 1 to 3.
            String[] titles = rubric[0].split("/");
            ArrayList<RubricNode> level = s.rootRubrics;
            for (int i = 0; i < titles.length; i++) {
                RubricNode node = null;
                // Looks for an existing node with the same segment, so paths sharing a section or
                // rubric share nodes; with no break, the last match wins.
                for (RubricNode child : level) {
                    if (child.title.equals(titles[i])) {
                        node = child;
                    }
                }
                if (node == null) {
                    // The node's code joins the path up to this level: for
                    // sell/residential/secondary, level 0 gets join("sell", "", ""), level 1
                    // join("sell", "residential", "") and level 2 all three parts.
                    String code = RubricPath.join(titles[0], i > 0 ? titles[1] : "", i > 1 ? titles[2] : "");
                    // Only the last segment gets null children, marking it a leaf; upper levels
                    // get an empty list to fill.
                    node = new RubricNode(titles[i], rubric[i + 1], code, i < titles.length - 1 ? new ArrayList<RubricNode>() : null);
                    level.add(node);
                }
                // Moves one level down for the next segment; at the leaf this is null, but the
                // loop ends there.
                level = node.getChildren();
            }
            // selected maps section code to name, e.g. "sell" to "Продажа"; a repeated section
            // just writes the same name again.
            s.selected.put(titles[0], rubric[1]);
            // The two per-section maps are created together, so a section present in rubricValues
            // is always present in nestedValues too.
            if (!s.rubricValues.containsKey(titles[0])) {
                s.rubricValues.put(titles[0], new LinkedHashMap<String, String>());
                s.nestedValues.put(titles[0], new LinkedHashMap<String, LinkedHashMap<String, String>>());
            }
            s.rubricValues.get(titles[0]).put(titles[1], rubric[2]);
            if (!s.nestedValues.get(titles[0]).containsKey(titles[1])) {
                s.nestedValues.get(titles[0]).put(titles[1], new LinkedHashMap<String, String>());
            }
            // nestedValues ends as section to rubric to (leaf code to leaf name), e.g. sell,
            // residential, secondary to "Вторичное жильё".
            s.nestedValues.get(titles[0]).get(titles[1]).put(titles[2], rubric[3]);
        }
    }

    /**
     * The three rubric fields, shown on the given page; each one clears the levels below it and
     * waits for the level above.
     */
    static void fillRubricFields(AbstractFormStructure s, int page, boolean required) {
        // Only the section field takes choices, from selected, and lists both lower keys; the
        // rubric field names the section key and the subrubric key, and the subrubric field names
        // only the rubric key.
        SearchParams deal = new SearchParams(1, s.rubricKey, "Раздел", required, null, null, list(s.subRubricKey, s.subSubRubricKey), s.selected, page);
        SearchParams rubric = new SearchParams(1, s.subRubricKey, "Рубрика", required, null, list(s.rubricKey), list(s.subSubRubricKey), null, page);
        SearchParams subRubric = new SearchParams(1, s.subSubRubricKey, "Подрубрика", required, null, list(s.subRubricKey), null, null, page);
        deal.required = rubric.required = subRubric.required = required;
        s.structures.put(s.rubricKey, deal);
        s.structures.put(s.subRubricKey, rubric);
        s.structures.put(s.subSubRubricKey, subRubric);
    }

    /**
     * The fields of one leaf rubric. Sales get five pages; rent gets four, with the address and the
     * object on one page.
     */
    private LinkedHashMap<String, SearchParams> buildStructure(RubricPath path) {
        DictionaryStore dictionary = settings.getDictionaryStore();
        boolean isSale = path.section.equals("sell");
        // Worked pages: a sale gets address 1, object 2, price 3, contacts 4; any other section
        // gets address 1, object 1, price 2, contacts 3.
        int addressPage = 1;
        int objectPage = isSale ? 2 : 1;
        int pricePage = objectPage + 1;
        int lastPage = pricePage + 1;

        LinkedHashMap<String, SearchParams> fields = new LinkedHashMap<>();
        // Address and district open the first field page of every rubric.
        put(fields, new SearchParams(20, "Address", "Адрес", true, null, null, null, null, addressPage));
        put(fields, new SearchParams(1, "Area", "Район", false, null, null, null, null, addressPage));

        // Rubric-specific fields are chosen by the middle path segment, so a new table row with an
        // unknown subsection gets only the common fields.
        if (path.subsection.equals("residential")) {
            SearchParams rooms = new SearchParams(1, "RoomCount", "Количество комнат", true, null, null, null, dictionary.getEntryNames("RoomCount"), objectPage);
            rooms.required = true;
            put(fields, rooms);
        }
        if (path.subsection.equals("commercial")) {
            // Commerce types are looked up by the full path, so each commercial leaf can have its
            // own list.
            put(fields, new SearchParams(1, "CommerceType", "Тип помещения", false, null, null, null, dictionary.getCommerceTypes(path.path), objectPage));
        }
        if (path.subsection.equals("land")) {
            // Land gets an area with a unit choice from the AreaUnit dictionary; every other
            // subsection a plain area in square metres.
            put(fields, new SearchParams(9, "LandArea", "Площадь участка", false, null, null, null, settings.getAreaUnitNames(), objectPage));
        } else {
            put(fields, new SearchParams(15, "BuildingArea", "Общая площадь, м²", false, null, null, null, null, objectPage));
        }
        if (path.subsection.equals("residential") || path.subsection.equals("commercial")) {
            put(fields, new SearchParams(15, "Floor", "Этаж", false, null, null, null, null, objectPage));
            put(fields, new SearchParams(15, "Floors", "Этажей в доме", false, null, null, null, null, objectPage));
        }
        if (path.subsection.equals("residential")) {
            put(fields, new SearchParams(1, "BuildingType", "Тип дома", false, null, null, null, dictionary.getEntryNames("BuildingType"), objectPage));
        }
        // Options are looked up by the full path for every rubric.
        put(fields, new SearchParams(4, "Options", "Удобства", false, null, null, null, dictionary.getOptions(path.path), objectPage));

        put(fields, new SearchParams(9, "Price", "Цена", true, null, null, null, null, pricePage));
        put(fields, new SearchParams(5, "Details", "Описание", false, null, null, null, null, pricePage));
        // Price, description and photos share the page after the object.
        put(fields, new SearchParams(10, "Photo", "Фотографии", false, null, null, null, null, pricePage));

        SearchParams phone = new SearchParams(6, "Phone", "Телефон", true, null, null, null, null, lastPage);
        phone.required = true;
        put(fields, phone);
        put(fields, new SearchParams(7, "Email", "E-mail", false, null, null, null, null, lastPage));
        put(fields, new SearchParams(0, "Contacts", "Контактное лицо", false, null, null, null, null, lastPage));
        put(fields, new SearchParams(1, "Owner", "Продавец", false, null, null, null, dictionary.getEntryNames("Owner"), lastPage));
        put(fields, new SearchParams(2, "Period_header", "Срок публикации", false, null, null, null, null, lastPage));
        put(fields, new SearchParams(1, "Period", "Срок", false, null, null, null, getPeriods(), lastPage));
        // The action button is added last, so it ends the last page in map order.
        put(fields, new SearchParams(17, "action_button", "Подать объявление", false, null, null, null, null, lastPage));
        return fields;
    }

    /**
     * Publication periods, 1-based as the server takes them.
     */
    private static Map<String, String> getPeriods() {
        LinkedHashMap<String, String> periods = new LinkedHashMap<>();
        String[] titles = App.getInstance().getResources().getStringArray(R.array.prolong_titles);
        for (int i = 0; i < titles.length; i++) {
            // Keys start at 1: the first title gets "1", the value createFormData sets as the
            // default period.
            periods.put(String.valueOf(i + 1), titles[i]);
        }
        return periods;
    }

    static void put(LinkedHashMap<String, SearchParams> fields, SearchParams field) {
        // Fields are keyed by name; a second field with the same name replaces the first but keeps
        // its position.
        fields.put(field.name, field);
    }

    static ArrayList<String> list(String... names) {
        // Returns a modifiable ArrayList, unlike the fixed-size list Arrays.asList gives.
        return new ArrayList<>(Arrays.asList(names));
    }

    /**
     * A blank form in the current city, published for the first period.
     */
    @Override
    public FormDataObject createFormData() {
        FormDataObject data = new FormDataObject();
        data.setFormId("");
        // Only the city and the period are pre-filled; the city comes from currentCity, serialized
        // through CityConverter.
        data.setValue("CityCode", CityConverter.serializeCity(currentCity()));
        data.setValue("Period", "1");
        return data;
    }
}
