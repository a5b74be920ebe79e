package ru.weltelor.android.realty.ui.fields.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The price, area and floor ranges of the search form are kept through this converter. */
public class MinMaxConverterTest {
    private final MinMaxConverter converter = new MinMaxConverter();

    @Test
    public void rangeSurvivesRoundTripAndMissingBoundIsLeftOut() {
        Map<String, String> range = new HashMap<>();
        range.put("min", "1000");
        range.put("max", null);
        String text = converter.serialize(range);
        assertEquals("{\"min\":\"1000\"}", text);
        Map<String, String> back = converter.deserialize(text);
        assertEquals("1000", back.get("min"));
        assertNull(back.get("max"));
        assertTrue(converter.isValid(back));
        assertNull(converter.serialize(new HashMap<String, String>()));
    }

    @Test
    public void extraKeyMakesRangeInvalid() {
        Map<String, String> range = converter.deserialize("{\"min\":\"1\",\"max\":\"2\"}");
        range.put("_Type", "x");
        assertFalse(converter.isValid(range));
    }
}
