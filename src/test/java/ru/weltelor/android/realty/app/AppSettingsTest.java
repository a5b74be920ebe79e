/*
 * Tests how AppSettings builds its rubric tree and dictionaries. The first test parses a rubrics
 * reply and feeds it through an observed ResultHolder, as a finished load would. It then checks
 * deal names, rubric titles and which leaves survive, and that a later failed result keeps the
 * tree. The second test applies parsed dictionaries directly and checks the validity flag, the
 * lookups and the area-unit conversion.
 */
package ru.weltelor.android.realty.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import ru.weltelor.android.realty.api.parsers.DictionaryParser;
import ru.weltelor.android.realty.api.parsers.RubricsResponse;
import ru.weltelor.android.realty.model.objects.RubricPath;
import ru.weltelor.android.realty.model.objects.SearchParamsSet;

public class AppSettingsTest {

    /**
     * stat lists leaf paths with advert counts; rubrics is the titled tree. Houses is in the tree
     * but absent from stat, and rent's only leaf has count 0.
     */
    private static final String RUBRICS = "{\"stat\":["
            + "{\"p\":\"sell/residential/secondary\",\"c\":12},"
            + "{\"p\":\"sell/residential/new\",\"c\":3},"
            + "{\"p\":\"rent/residential/secondary\",\"c\":0}],"
            + "\"rubrics\":{\"default\":\"sell\",\"subrubrics\":["
            + "{\"title\":\"Продажа\",\"default\":\"residential\",\"subrubrics\":["
            + "{\"title\":\"Жилая\",\"subrubrics\":["
            + "{\"title\":\"Вторичное\",\"path\":\"sell/residential/secondary\"},"
            + "{\"title\":\"Новостройки\",\"path\":\"sell/residential/new\"},"
            + "{\"title\":\"Дома\",\"path\":\"sell/residential/houses\"}]}]},"
            + "{\"title\":\"Аренда\",\"subrubrics\":["
            + "{\"title\":\"Жилая\",\"subrubrics\":["
            + "{\"title\":\"Вторичное\",\"path\":\"rent/residential/secondary\"}]}]}]}}";

    /**
     * AppSettings is added as an observer, so each setResult reaches settings through its observer
     * callback.
     */
    private static RequestManager.ResultHolder<Void, SearchParamsSet> observedHolder(AppSettings settings) {
        RequestManager.ResultHolder<Void, SearchParamsSet> holder =
                new RequestManager.ResultHolder<Void, SearchParamsSet>() {};
        holder.addObserver(settings);
        return holder;
    }

    @Test
    public void rubricTreeComesFromRubricsReplyAndSurvivesFailedLoad() throws Exception {
        RubricsResponse response = new RubricsResponse();
        response.parse(new JSONObject(RUBRICS));
        AppSettings settings = new AppSettings();
        RequestManager.ResultHolder<Void, SearchParamsSet> holder = observedHolder(settings);

        // The second call, with 1, "error" and no rubrics, stands for the failed load.
        holder.setResult(new TimedResult<Void, SearchParamsSet>(response.rubrics, null, 0, ""));

        // Two top-level deals, sell and rent. Rent stays although its only leaf has count 0, so
        // presence in stat, not the count, decides.
        assertEquals(2, settings.getRegion().size());
        assertEquals("{sell=Продажа, rent=Аренда}", settings.getDealNames().toString());
        RubricPath path = new RubricPath("sell/residential/new", settings.getRegion(), true);
        assertEquals("Продажа", path.sectionName);
        assertEquals("Жилая", path.subsectionName);
        assertEquals("Новостройки", path.detailName);
        // A two-level path gives the title of its second level.
        assertEquals("Жилая", AppSettings.getRubricTitle(new RubricPath("rent/residential", settings.getRegion())));
        // a leaf missing from "stat" is left out of the tree
        assertEquals("{secondary=Вторичное, new=Новостройки}",
                AppSettings.getDetailNames(settings.getRegion()).get("sell").get("residential").toString());

        holder.setResult(new TimedResult<Void, SearchParamsSet>(null, null, 1, "error"));
        // The failed result leaves the tree from the previous success in place.
        assertEquals(2, settings.getRegion().size());
    }

    @Test
    public void dictionariesApplyAndConvertUnits() throws Exception {
        DictionaryParser parser = new DictionaryParser();
        // Each dictionary maps a code to an entry whose "b" is the label.
        parser.parse(new JSONObject("{\"arrays\":{"
                + "\"AreaUnit\":{\"3\":{\"b\":\"га\"},\"2\":{\"b\":\"сот.\"}},"
                + "\"RoomCount\":{\"2\":{\"b\":\"2-комн.\"}}},"
                + "\"ranges\":{}}"));
        AppSettings settings = new AppSettings();
        // Not valid until dictionaries are applied.
        assertFalse(settings.isValid());

        // The dictionary is set on the holder directly, so applyDictionaries is the only step that
        // applies it.
        settings.holder.dictionary = parser.data;
        settings.applyDictionaries();

        assertTrue(settings.isValid());
        assertEquals(2, settings.getDefaultAreaUnit());
        assertEquals("га", settings.getAreaUnitNames().get("3"));
        assertEquals("2-комн.", settings.getRooms("2"));
        // An unknown room code gives an empty string, not null.
        assertEquals("", settings.getRooms("9"));
        // 5 in unit 3 (га) becomes 500 in unit 2 (сот.), a factor of 100.
        assertEquals(500f, settings.convertArea(5f, 3, 2), 0f);
        // Converting to unit 7, which the dictionary lacks, returns the value unchanged.
        assertEquals(5f, settings.convertArea(5f, 3, 7), 0f);
    }
}
