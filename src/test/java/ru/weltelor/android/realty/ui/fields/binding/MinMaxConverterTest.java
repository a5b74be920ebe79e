/*
 * Pins down how MinMaxConverter turns a map with "min" and "max" into a JSON string and back, and
 * how TypedMapConverter also carries a "_Type" unit. Serialising drops null bounds and gives null
 * once nothing is left. Deserialising gives both keys, even from text that is not JSON. isValid
 * rejects a map with any key beyond min and max.
 */
package ru.weltelor.android.realty.ui.fields.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The range filter value of the search form ("min"/"max" as JSON).
 */
public class MinMaxConverterTest {

    /**
     * JUnit makes a new test instance for each test method, so no test sees another test's
     * converter.
     */
    private final MinMaxConverter converter = new MinMaxConverter();

    @Test
    public void serializeLeavesOutMissingBoundsAndEmptyRange() throws Exception {
        Map<String, String> range = new HashMap<>();
        range.put("min", "10");
        // A null max counts as a missing bound, so the JSON has no "max" key at all rather than a
        // null value.
        range.put("max", null);
        JSONObject json = new JSONObject(converter.serialize(range));
        assertEquals("10", json.getString("min"));
        assertFalse(json.has("max"));

        // With both bounds now null the range is empty, and it serialises to null just as a null
        // map does.
        range.put("min", null);
        assertNull(converter.serialize(range));
        assertNull(converter.serialize(null));
    }

    @Test
    public void deserializeGivesBothKeysEvenOnBadInput() {
        Map<String, String> range = converter.deserialize("{\"max\":\"5\"}");
        assertNull(range.get("min"));
        assertEquals("5", range.get("max"));

        // Text that cannot be parsed still gives a map of size 2 with both values null, and
        // isValidSerialized accepts that same text, so a bad stored string is not rejected.
        Map<String, String> broken = converter.deserialize("not json");
        assertEquals(2, broken.size());
        assertNull(broken.get("min"));
        assertNull(broken.get("max"));
        assertTrue(converter.isValidSerialized("not json"));
    }

    @Test
    public void validOnlyWithExactlyMinAndMax() {
        Map<String, String> range = converter.deserialize("{\"min\":\"1\",\"max\":\"2\"}");
        assertTrue(converter.isValid(range));
        // The extra "_Type" key alone is enough for the plain converter to refuse the map.
        range.put("_Type", "x");
        assertFalse(converter.isValid(range));
    }

    /**
     * A range with its unit (the price): checking it leaves "_Type" in the map, so a second check
     * and the serialized value still have the unit.
     */
    @Test
    public void typedRangeKeepsItsUnitWhenChecked() {
        TypedMapConverter typed = new TypedMapConverter();
        Map<String, String> range = typed.deserialize("{\"min\":\"1\",\"max\":\"2\",\"_Type\":\"rub\"}");
        assertTrue(typed.isValid(range));
        assertTrue(typed.isValid(range));
        // extractType reads the unit back out of the serialised string, so "rub" here shows
        // serialize still wrote "_Type" after both checks.
        assertEquals("rub", typed.extractType(typed.serialize(range)));
    }
}
