/*
 * Holds fixed numeric ids for related sites and three lookup tables keyed by them: a URL for every
 * id, an Android package for the sites that have a separate app, and a section name for the three
 * sites that share the news package.
 */
package ru.weltelor.android.realty;

import java.util.HashMap;
import java.util.Map;

import org.osmdroid.util.BoundingBoxE6;

public final class SiteConstants {
    /**
     * osmdroid's BoundingBoxE6 takes north, east, south and west in that order, so this box spans
     * latitudes 51.99073 to 56.36632 and longitudes 57.14087 to 63.35159.
     */
    public static final BoundingBoxE6 REGION_BOUNDS = new BoundingBoxE6(56.36632, 63.35159, 51.99073, 57.14087);
    /**
     * The maps below copy these values when the class initializes, so reassigning an id later does
     * not re-key them.
     */
    public static int SITE_MAIN = 1;
    public static int SITE_NEWS = 2;
    public static int SITE_WEATHER = 3;
    public static int SITE_EXCHANGE = 4;
    public static int SITE_JOB = 5;
    public static int SITE_AUTO = 6;
    public static int SITE_REALTY = 7;
    public static int SITE_BOARD = 8;
    public static int SITE_AFISHA = 9;
    public static final Map<Integer, String> SITE_URLS = new HashMap<Integer, String>() {
        {
            put(SITE_MAIN, "http://portal.example/");
            put(SITE_NEWS, "http://citynews.example/text/newsline/");
            put(SITE_WEATHER, "http://portal.example/weather/");
            put(SITE_EXCHANGE, "http://finance.example/exchange/");
            put(SITE_JOB, "http://portal.example/job/");
            put(SITE_AUTO, "http://cars.example/car/");
            put(SITE_REALTY, "http://homes.example/realty/");
            put(SITE_BOARD, "http://portal.example/baraholka/");
            put(SITE_AFISHA, "http://events.example/afisha/");
        }
    };
    /**
     * SITE_MAIN and SITE_REALTY have no entry, so get returns null for them. News, weather and
     * exchange share one package, and SITE_SECTIONS tells them apart.
     */
    public static final Map<Integer, String> SITE_PACKAGES = new HashMap<Integer, String>() {
        {
            put(SITE_NEWS, "ru.weltelor.android.news.r74");
            put(SITE_WEATHER, "ru.weltelor.android.news.r74");
            put(SITE_EXCHANGE, "ru.weltelor.android.news.r74");
            put(SITE_JOB, "ru.weltelor.android.job.r74");
            put(SITE_AUTO, "ru.weltelor.android.auto.r74");
            put(SITE_BOARD, "ru.weltelor.android.board.r74");
            put(SITE_AFISHA, "ru.weltelor.android.afisha.r74");
        }
    };
    public static final Map<Integer, String> SITE_SECTIONS = new HashMap<Integer, String>() {
        {
            put(SITE_NEWS, "news");
            put(SITE_WEATHER, "weather");
            put(SITE_EXCHANGE, "exchange");
        }
    };
}
