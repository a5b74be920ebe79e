/*
 * Turns advert data into display text: dates relative to the current clock, prices, highlighted
 * search matches, area, room and floor summaries, and lists or ranges of search parameters. One
 * SimpleDateFormat, built with the Russian locale and month names from resources, is reused for
 * every date, and one separator string from resources joins the parts of each summary or list.
 * Dictionary lookups for area units, rooms and floors go through the AppSettings given at
 * construction, and parameter names through a ParamsDesc passed per call.
 */
package ru.weltelor.android.realty.app.format;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.weltelor.android.realty.api.ApiUtils;
import ru.weltelor.android.realty.app.AppSettings;
import ru.weltelor.android.realty.helpers.FlurryLogger;
import ru.weltelor.android.realty.model.objects.AdvShort;
import ru.weltelor.android.realty.model.objects.ParamsDesc;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.utils.library.Clock;

public final class AdvFormatter {

    public Context context;
    public AppSettings dictionaries;

    /**
     * Shared by all date methods; formatWithPattern replaces its pattern on each call.
     */
    private SimpleDateFormat dateFormat;
    private String separator;

    public AdvFormatter(Context context, AppSettings dictionaries) {
        this.context = context;
        this.dictionaries = dictionaries;

        DateFormatSymbols symbols = new DateFormatSymbols(Clock.russianLocale);
        // Month names come from the resource array, so patterns that print month names use these
        // instead of the locale's defaults.
        symbols.setMonths(context.getResources().getStringArray(R.array.russian_months));

        dateFormat = new SimpleDateFormat(
                context.getString(R.string.format_date_default),
                Clock.russianLocale);
        dateFormat.setDateFormatSymbols(symbols);

        separator = context.getString(R.string.t_query_separator);
    }

    /**
     * Chooses a wording by comparing the date with Clock.now(). today and thatDay are both cut to
     * midnight so the day checks ignore the time of day. Dates over 30 days (2,592,000 s) ahead
     * get the full date and time; otherwise the same day gives the today text and the next
     * midnight (today plus 86,400,000 ms) gives tomorrow. Example: now 10:00 and date 14:00 the
     * same day gives delta 14,400 s and thatDay equals today, so sd_today is used.
     */
    public String formatRelativeDate(GregorianCalendar date) {
        final GregorianCalendar now = Clock.now();

        final GregorianCalendar today = new GregorianCalendar(
                now.get(GregorianCalendar.YEAR),
                now.get(GregorianCalendar.MONTH),
                now.get(GregorianCalendar.DAY_OF_MONTH),
                0, 0, 0);

        final GregorianCalendar thatDay = new GregorianCalendar(
                date.get(GregorianCalendar.YEAR),
                date.get(GregorianCalendar.MONTH),
                date.get(GregorianCalendar.DAY_OF_MONTH),
                0, 0, 0);

        // Seconds from now to date, positive for the future; a delta of zero falls into the past
        // branch.
        int deltaInSeconds = Math.round(
                ((date.getTimeInMillis() - now.getTimeInMillis()) / 1000));

        if (deltaInSeconds > 0) { // future
            if (deltaInSeconds > 3600*24*30) {
                return formatWithPattern(R.string.format_date_with_time, date);
            } else if (thatDay.equals(today)) {
                return context.getResources().getString(R.string.sd_today,
                        formatWithPattern(R.string.format_date_simple, date));
            } else if (thatDay.getTimeInMillis() == today.getTimeInMillis() + 3600 * 24 * 1000) {
                return context.getResources().getString(R.string.sd_tomorrow,
                        formatWithPattern(R.string.format_date_simple, date));
            } else {
                return formatWithPattern(R.string.format_date_with_time, date);
            }
        } else { // now or past
            // For past dates only today and yesterday get special wording; anything older gets
            // date and time. A date at 23:00 the evening before matches today minus one day and
            // gets the yesterday text.
            if (thatDay.equals(today)) {
                return context.getResources().getString(R.string.sd_today,
                        formatWithPattern(R.string.format_date_simple, date));
            } else if (thatDay.getTimeInMillis() == today.getTimeInMillis() - 3600 * 24 * 1000) {
                return context.getResources().getString(R.string.sd_yesterday,
                        formatWithPattern(R.string.format_date_simple, date));
            } else {
                return formatWithPattern(R.string.format_date_with_time, date);
            }
        }
    }

    /**
     * Replaces the shared formatter's pattern before formatting, so each call uses its own
     * resource pattern whatever was applied before.
     */
    public String formatWithPattern(int patternResId, GregorianCalendar date) {
        dateFormat.applyPattern(context.getString(patternResId));
        return dateFormat.format(date.getTime());
    }

    public String formatPrice(AdvShort advShort) {
        // An empty or null priceForTitle shows the undefined-price text instead.
        return TextUtils.isEmpty(advShort.priceForTitle)
                ? context.getString(R.string.price_undefined)
                : advShort.priceForTitle;
    }

    /**
     * Matches the query case-insensitively, but only the first occurrence gets the background
     * span; text "Flat in Moscow" with query "mos" finds index 8 and spans 8 to 11. An empty or
     * null query returns the text with no span.
     */
    public static Spannable highlight(String text, String query, int highlightColorArg) {
        final Spannable h = new SpannableString(text);

        if (!TextUtils.isEmpty(query)) {
            final String queryLc = query.toLowerCase();
            final String textLc = text.toLowerCase();

            int start = textLc.indexOf(queryLc);
            if (start != -1) {
                h.setSpan(new BackgroundColorSpan(highlightColorArg),
                        start, start + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return h;
    }

    /**
     * Formats to one decimal place, then any comma from the default locale becomes a dot and the
     * regex drops a trailing ".0": 12.0 gives "12", 12.5 stays "12.5".
     */
    private static String formatFloat(float value) {
        return String.format("%.1f", value)
                .replace(",", ".")
                .replaceAll("\\.?0*$", "");
    }

    /**
     * Puts a space before each group of three digits counted back from the dot, or from the end if
     * there is no dot or it stands first. "1234567.5" has dotAt 7, so spaces go before indexes 1
     * and 4, giving "1 234 567.5".
     */
    private static String groupDigits(String textArg) {
        int dotAt = textArg.indexOf(".");
        if (dotAt <= 0) {
            dotAt = textArg.length();
        }

        StringBuilder sb = new StringBuilder();
        for (int step = 0; step < textArg.length(); step++) {
            if (step < dotAt && step != 0 && (dotAt - step) % 3 == 0) {
                sb.append(" ");
            }

            sb.append(textArg.charAt(step));
        }

        return sb.toString();
    }

    /**
     * Gives the separator only when the builder already holds text, so parts are joined without a
     * leading separator.
     */
    public String separatorIfNotEmpty(StringBuilder builder) {
        return builder.length() > 0 ? separator : "";
    }

    /**
     * Appends building area, land area, rooms and floors in that order, each only when its value
     * is above zero, joined by the separator. The building text switches to its details form when
     * land area is also set, and the land text is wrapped in its details form only when building
     * area is set.
     */
    public String describeDetails(String dealId, AdvShort advShort, long areaUnitId) {
        StringBuilder details = new StringBuilder();

        if (advShort.buildingArea > 0.0f) {
            details.append(separatorIfNotEmpty(details));
            details.append(
                    context.getString(
                            advShort.landArea > 0.0f
                                    ? R.string.sr_building_area_details
                                    : R.string.sr_building_area,
                            groupDigits(formatFloat(advShort.buildingArea))));
        }

        if (advShort.landArea > 0.0f) {
            details.append(separatorIfNotEmpty(details));

            String areaUnit = "";
            // A unit id of zero or less leaves the land area without a unit. Otherwise the
            // dictionary name is looked up, passed to FlurryLogger with its key, and added after a
            // space.
            if (areaUnitId > 0) {
                String key = String.valueOf(areaUnitId);
                areaUnit = dictionaries.getAreaUnitNames().get(key);
                FlurryLogger.logEmptyValue("AreaUnit", key, areaUnit);
                areaUnit = ' ' + areaUnit;
            }

            String landArea = groupDigits(formatFloat(advShort.landArea)) + areaUnit;
            details.append(
                    advShort.buildingArea > 0.0f
                            ? context.getString(R.string.sr_landing_area_details, landArea)
                            : landArea);
        }

        if (advShort.roomCount > 0) {
            details.append(separatorIfNotEmpty(details));
            details.append(dictionaries.getRooms(String.valueOf(advShort.roomCount)));
        }

        // Shown when either floor or total floors is known; floor 0 with floors set prints the
        // any-floor text.
        if (advShort.floor > 0 || advShort.floors > 0) {
            details.append(separatorIfNotEmpty(details));

            StringBuilder floorLabel = new StringBuilder();

            String floorValue;
            if (advShort.floor == 0) {
                floorValue = context.getString(R.string.sr_floor_any);
            } else if ("dailyleasell".contains(dealId)) {
                // these deal types take floor labels from the extended dictionary
                String key = String.valueOf(advShort.floor);
                floorValue = (String) dictionaries.getFloorsExt().get(key);
                FlurryLogger.logEmptyValue("FloorExt", key, floorValue);
            } else {
                floorValue = dictionaries.getFloor(String.valueOf(advShort.floor));
            }

            floorLabel.append(context.getString(R.string.sr_floor, floorValue));

            // Total floors are appended after the floor label, only when non-zero.
            if (advShort.floors != 0) {
                floorLabel.append(context.getString(
                        R.string.sr_floors, dictionaries.getFloors(String.valueOf(advShort.floors))));
            }

            details.append(floorLabel.toString());
        }

        return details.toString();
    }

    /**
     * Looks up each array element's key field in paramsDesc for the region and joins the names
     * with the separator, none before the first.
     */
    public String joinParams(final String regId, JSONArray array, ParamsDesc paramsDesc) {
        StringBuilder joined = new StringBuilder();

        for (int step = 0; step < array.length(); step++) {
            JSONObject each = array.optJSONObject(step);

            if (joined.length() > 0) {
                joined.append(separator);
            }

            String value = paramsDesc.getParam(regId, each.optString("key"));
            joined.append(value);
        }

        return joined.toString();
    }

    public String joinParamsById(final String regId, JSONArray array, ParamsDesc paramsDesc) {
        StringBuilder joined = new StringBuilder();

        for (int step = 0; step < array.length(); step++) {
            JSONObject each = array.optJSONObject(step);

            if (joined.length() > 0) {
                joined.append(separator);
            }

            // Same as joinParams except the lookup key comes from ApiUtils.addressKey on the
            // element.
            String value = paramsDesc.getParam(regId, ApiUtils.addressKey(each));
            joined.append(value);
        }

        return joined.toString();
    }

    /**
     * Builds the label, then " от min" and " до max" where the param object has them, then the
     * unit. With params {"price":{"min":"1","max":"5"}} and key price it gives "label от 1 до 5
     * unit". A missing key yields just the label, and unitId 0 means no unit.
     */
    public String formatRange(int labelId, int unitId, String key, JSONObject params) {
        StringBuilder builder = new StringBuilder();

        String label = context.getString(labelId);
        String unit = unitId == 0
                ? ""
                : context.getString(unitId);

        builder.append(label);

        JSONObject param = params.optJSONObject(key);

        if (param != null && param.has("min")) {
            builder.append(" от ").append(param.optString("min"));
        }

        if (param != null && param.has("max")) {
            builder.append(" до ").append(param.optString("max"));
        }

        if (unit.length() > 0) {
            builder.append(" ").append(unit);
        }

        return builder.toString();
    }

}
