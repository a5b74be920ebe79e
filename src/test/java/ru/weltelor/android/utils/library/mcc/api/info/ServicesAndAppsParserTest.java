/*
 * Feeds ServicesAndAppsParser JSON replies and checks what it leaves in its public info and
 * errorCode fields. Tiles go to getItems, apps go to getServices, and an error reply leaves no
 * info at all.
 */
package ru.weltelor.android.utils.library.mcc.api.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

import ru.weltelor.android.utils.library.mcc.api.info.parser.ServicesAndAppsParser;

/**
 * The mcc services reply: "services" become tiles, "applications" become apps to launch, and each
 * keeps its key, which names its icon.
 */
public class ServicesAndAppsParserTest {

    @Test
    public void servicesAndApplicationsAreReadWithTheirKeys() throws Exception {
        ServicesAndAppsParser parser = new ServicesAndAppsParser();
        // The string "broken" among the services is expected to be skipped and the null title to
        // read as an empty string, so two tiles remain.
        parser.parse(new JSONObject("{\"errorCode\":0,"
                + "\"services\":[{\"key\":\"news\",\"title\":\"Новости\",\"url\":\"https://news.example\"},"
                + "\"broken\",{\"key\":\"job\",\"title\":null}],"
                + "\"applications\":[{\"key\":\"auto\",\"title\":\"Авто\",\"url\":\"ru.example.auto\","
                + "\"shop_url\":\"market://details?id=ru.example.auto\",\"reference\":\"Main\"}]}"));

        assertEquals(2, parser.info.getItems().size());
        InfoItem news = parser.info.getItems().get(0);
        assertEquals("news", news.getKey());
        assertEquals("Новости", news.getTitle());
        assertEquals("https://news.example", news.getUrl());
        assertEquals("", parser.info.getItems().get(1).getTitle());

        ServiceInfo app = parser.info.getServices().get(0);
        assertEquals("auto", app.getKey());
        // For an app, url is the package name, shop_url becomes getUrl and reference becomes
        // getUrl2.
        assertEquals("ru.example.auto", app.getName());
        assertEquals("market://details?id=ru.example.auto", app.getUrl());
        assertEquals("Main", app.getUrl2());
    }

    @Test
    public void errorReplyLeavesNoBundle() throws Exception {
        ServicesAndAppsParser parser = new ServicesAndAppsParser();
        // errorCode 3 leaves info null even though the reply also carries a valid services list.
        parser.parse(new JSONObject("{\"errorCode\":3,\"services\":[{\"key\":\"news\"}]}"));

        assertEquals(3, parser.errorCode);
        assertNull(parser.info);
    }
}
