/*
 * Runs the API classes end to end against a loopback HttpServer. setUp points HttpClientFactory at
 * the server through a system property. The handler records the host, method, path, query and body
 * of the last request. Each test sets replyStatus and replyBody before the call, then asserts on
 * what was sent and on the parsed result or exception. A latch lets one test hold the reply back,
 * so the call can be cancelled while it is in flight.
 */
package ru.weltelor.android.utils.library.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.weltelor.android.location.library.api.area.AreaApi;
import ru.weltelor.android.location.library.model.AddressInfo;
import ru.weltelor.android.utils.library.api.response.ResponseException;
import ru.weltelor.android.utils.library.api.response.StatusException;
import ru.weltelor.android.utils.library.authorization.api.AuthApi;
import ru.weltelor.android.utils.library.authorization.api.AuthException;
import ru.weltelor.android.utils.library.authorization.model.AuthResultValidator;
import ru.weltelor.android.utils.library.mcc.api.file.FileApi;
import ru.weltelor.android.utils.library.mcc.client.ResponseErrorChecker;

/**
 * Runs the client against a loopback server that stands in for the app's servers. Robolectric
 * because OkHttp picks its Android platform when it finds the Android classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApiClientTest {
    /**
     * Minimal success envelope: errorCode 0 and empty error fields. It is the reply whenever a
     * test sets no body of its own.
     */
    private static final String OK = "{\"errorCode\":0,\"errorType\":\"\",\"errorMessage\":\"\"}";

    private HttpServer server;
    /**
     * The handler writes these fields on the server's thread and the test reads them on its own
     * thread, hence volatile.
     */
    private volatile int replyStatus = 200;
    private volatile String replyBody = OK;
    /**
     * When set, the handler waits on this latch for up to 10 seconds after recording the request,
     * so the reply stays pending.
     */
    private volatile CountDownLatch hold;
    /**
     * Counted down once the request is recorded. Only the cancel test waits on it, so that cancel
     * comes after the request has reached the server.
     */
    private final CountDownLatch arrived = new CountDownLatch(1);
    private volatile String host;
    private volatile String method;
    private volatile String path;
    private volatile String query;
    private volatile byte[] body;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The Host header shows which service host the client names, even though it connects
            // to 127.0.0.1.
            host = exchange.getRequestHeaders().getFirst("Host");
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            body = readAll(exchange.getRequestBody());
            arrived.countDown();
            if (hold != null) {
                try {
                    hold.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            final byte[] bytes = replyBody.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            // The length passed here is the UTF-8 byte count, not the character count, because the
            // Cyrillic bodies take two bytes per letter.
            exchange.sendResponseHeaders(replyStatus, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            } catch (Exception ignored) {
            }
        });
        server.start();
        // Set only after start, once the bound port is known. tearDown clears it again.
        System.setProperty(HttpClientFactory.SERVER_PROPERTY, "127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        System.clearProperty(HttpClientFactory.SERVER_PROPERTY);
        if (hold != null) {
            // Releases a handler still waiting on hold before stop, so the server thread is not
            // left waiting.
            hold.countDown();
        }
        server.stop(0);
    }

    @Test
    public void serverSettingKeepsOriginalHostAndAreasAreParsed() throws Exception {
        // The bare 5 in the list is not an object. The test expects it to be skipped, which leaves
        // two areas.
        replyBody = "{\"errorCode\":0,\"errorType\":\"\",\"errorMessage\":\"\",\"count\":2,\"list\":["
                + "{\"id\":\"11\",\"name\":\"Центральный\",\"parent\":\"0010010220000010000000\"}, 5,"
                + "{\"id\":\"12\",\"name\":\"Ленинский\",\"parent\":\"0010010220000010000000\"}]}";

        final List<AddressInfo> areas = new AreaApi(new ApiClient(null)).fetchAreas("0010010220000010000000");

        assertEquals("location.example", host);
        assertEquals("/service/api/location/area", path);
        assertEquals("type=areas&parent=0010010220000010000000", query);
        assertEquals(2, areas.size());
        assertEquals("11", areas.get(0).getStreet());
        assertEquals("Центральный", areas.get(0).getCity());
        assertEquals("0010010220000010000000", areas.get(0).getPostalCode());
        assertEquals("Ленинский", areas.get(1).getCity());
    }

    @Test
    public void nonZeroErrorCodeEndsInValidatorErrorAndZeroInParsedResponse() throws Exception {
        // errorCode 3 is expected to surface as an AuthException whose message names the code.
        // After the reply is switched to errorCode 0, the same api returns the parsed profile.
        final AuthApi api = new AuthApi(new ApiClient(new AuthResultValidator()));
        replyBody = "{\"errorCode\":3,\"errorType\":\"\",\"errorMessage\":\"Токен устарел\"}";
        try {
            api.getExtendedProfile("t1");
            fail();
        } catch (AuthException e) {
            assertTrue(e.getMessage().contains("Error code 3"));
        }
        assertEquals("api-service.example", host);
        assertEquals("action=Profile&profile=general&token=t1", query);

        replyBody = "{\"errorCode\":0,\"errorType\":\"\",\"errorMessage\":\"\",\"profile\":"
                + "{\"FirstName\":\"Иван\",\"Gender\":1,\"Avatar\":{\"w\":100,\"url\":\"http://a.example/1.jpg\"}}}";
        assertEquals("Иван", api.getExtendedProfile("t1").firstName);
    }

    @Test
    public void httpFailureEndsInStatusException() throws Exception {
        // The body is still the OK envelope, so only the HTTP status can make this call fail.
        replyStatus = 503;
        try {
            new FileApi(new ApiClient(new ResponseErrorChecker())).deleteFile("k1", "u1");
            fail();
        } catch (StatusException e) {
            assertEquals(503, e.code);
        }
    }

    @Test
    public void postKeepsUrlParamsInQueryAndSendsFormBody() throws Exception {
        new FileApi(new ApiClient(new ResponseErrorChecker())).deleteFile("k1", "u1");

        assertEquals("POST", method);
        assertEquals("/api/files/delete", path);
        // v=1 stays in the URL query, while key and uuid go as a form-encoded POST body.
        assertEquals("v=1", query);
        assertEquals("key=k1&uuid=u1", new String(body, StandardCharsets.UTF_8));
    }

    @Test
    public void cancelByTagEndsInResponseException() throws Exception {
        hold = new CountDownLatch(1);
        final AreaApi api = new AreaApi(new ApiClient(null));
        // Cancels from a second thread once the handler signals that the request arrived.
        // Meanwhile the main thread is blocked in fetchAreas, because hold keeps the reply
        // pending.
        new Thread(() -> {
            try {
                arrived.await(10, TimeUnit.SECONDS);
                api.cancel("Location_Area_Areas");
            } catch (InterruptedException ignored) {
            }
        }).start();
        try {
            api.fetchAreas("0010010220000010000000");
            fail();
        } catch (ResponseException expected) {
        }
    }

    private static byte[] readAll(final InputStream in) throws java.io.IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
