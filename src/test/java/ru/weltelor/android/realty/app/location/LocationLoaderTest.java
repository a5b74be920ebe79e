/*
 * Tests the merging of 22-digit address codes. Two codes differing only in their last four digits
 * merge into one code with those digits zeroed. Codes differing earlier give an empty string, and
 * so does a code too short to trim.
 */
package ru.weltelor.android.realty.app.location;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class LocationLoaderTest {

    @Test
    public void commonCodeKeepsSharedStreetOrNothing() {
        AddressOption first = new AddressOption("0010010220000010010012");
        AddressOption second = new AddressOption("0010010220000010010099");
        AddressOption other = new AddressOption("0010010220000010020001");

        // first and second differ only in 0012 versus 0099, so the common code ends in 0000. other
        // differs earlier, at 002, so there is none.
        assertEquals("0010010220000010010000", LocationLoader.getCommonCode(Arrays.asList(first, second)));
        assertEquals("", LocationLoader.getCommonCode(Arrays.asList(first, other)));
        assertEquals("", LocationLoader.trimCode("123"));
    }
}
