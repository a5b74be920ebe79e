/*
 * Stores a map bounding box as a JSON object of its edges in millionths of a degree, with X for
 * longitude and Y for latitude. Errors are printed and give null.
 */
package ru.weltelor.android.realty.ui.fields.binding;

import android.text.TextUtils;

import org.json.JSONObject;
import org.osmdroid.util.BoundingBoxE6;

public final class BoundingBoxConverter extends BaseConverter<BoundingBoxE6> {
    public static String serializeBox(BoundingBoxE6 value) {
        String box = null;
        if (value != null) {
            try {
                JSONObject boxJson = new JSONObject();
                boxJson.put("MapXMax", value.getLonEastE6());
                boxJson.put("MapXMin", value.getLonWestE6());
                boxJson.put("MapYMax", value.getLatNorthE6());
                boxJson.put("MapYMin", value.getLatSouthE6());
                box = boxJson.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return box;
    }

    public static BoundingBoxE6 parseBox(String box) {
        BoundingBoxE6 result = null;
        if (!TextUtils.isEmpty(box)) {
            try {
                JSONObject typed = new JSONObject(box);
                // The constructor takes north, east, south and west, hence the order YMax, XMax,
                // YMin, XMin. A missing key reads as 0 through optInt, so {"MapYMax":1} yields a
                // box with 0 for the other three edges.
                result = new BoundingBoxE6(typed.optInt("MapYMax"),
                        typed.optInt("MapXMax"), typed.optInt("MapYMin"),
                        typed.optInt("MapXMin"));
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
        }
        return result;
    }

    @Override
    public final String serialize(BoundingBoxE6 value) {
        return serializeBox(value);
    }

    @Override
    public final BoundingBoxE6 deserialize(String value) {
        return parseBox(value);
    }
}
