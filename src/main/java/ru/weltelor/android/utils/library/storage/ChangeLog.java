/*
 * Parses a change-log XML resource into entries, one per version element, holding its code and
 * name attributes and its text. The constructor consumes the whole parser. formatChanges then
 * formats stored entries for a range of version codes.
 */
package ru.weltelor.android.utils.library.storage;

import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public final class ChangeLog {
    private List<Entry> entries;

    protected boolean parsing = false;
    protected StringBuilder buffer = null;

    public ChangeLog(XmlResourceParser parser) {
        entries = new ArrayList<>();

        int code = 0;
        String name = "";
        String notes = "";
        boolean version = false;

        try {
            // Each event is tested, then next() advances. A parse or I/O error ends the loop and
            // keeps the entries already added.
            while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlResourceParser.START_TAG && parser.getName().equals("version")) {
                    // A missing code attribute gives 0; a missing name gives null.
                    code = parser.getAttributeIntValue(null, "code", 0);
                    name = parser.getAttributeValue(null, "name");
                    notes = "";

                    version = true;
                } else if (parser.getEventType() == XmlResourceParser.END_TAG && parser.getName().equals("version")) {
                    entries.add(new Entry(code, name, notes));

                    version = false;
                } else if (parser.getEventType() == XmlResourceParser.TEXT && version) {
                    // Each whitespace run becomes one space and the text is trimmed, so "  Fixed\n
                    // crash " adds "Fixed crash\n". Text in tags nested inside a version element
                    // counts too.
                    notes += parser.getText().replaceAll("[\\r\\n\\s\\t]+", " ").trim() + "\n";
                }

                parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final class Entry {
        int code;
        String name, notes;

        public Entry(int code, String name, String notes) {
            this.code = code;
            this.name = name;
            this.notes = notes;
        }
    }

    public final String formatChanges(int oldCode, int toCode) {
        buffer = new StringBuilder(5000);
        parsing = true;

        for (Entry e : entries) {
            // Excludes oldCode and includes toCode: entries 3, 4 and 5 with range 3 to 5 give 4
            // and 5, in document order.
            if (e.code > oldCode && e.code <= toCode) {
                buffer.append(String.format("В версии %s:\n%s\n\n", e.name, e.notes));
            }
        }

        parsing = false;

        return buffer.toString();
    }
}
