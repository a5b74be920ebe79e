/*
 * Serves the same Cyrillic text, encoded in the charset that the request query names, and reads it
 * back through BaseResponse.getText. windows-1251 is named in Content-Type. UTF-8 is sent as bare
 * text/plain with no charset, so the second call tests the default.
 */
package ru.weltelor.android.utils.library.api.response;

import static org.junit.Assert.assertEquals;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.ResponseBody;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.weltelor.android.utils.library.api.HttpClientFactory;

/** The body text is decoded in the charset the reply names, UTF-8 when it names none. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BaseResponseTest {
    private static final String TEXT = "Квартира, 2 комнаты";
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The raw query is the charset name itself, so "/?windows-1251" encodes in
            // windows-1251.
            final String charset = exchange.getRequestURI().getQuery();
            final byte[] bytes = TEXT.getBytes(Charset.forName(charset));
            exchange.getResponseHeaders().add("Content-Type",
                    charset.equals("UTF-8") ? "text/plain" : "text/plain; charset=" + charset);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String textOf(final String charset) throws Exception {
        final Request request = new Request.Builder()
                .url("http://127.0.0.1:" + server.getAddress().getPort() + "/?" + charset).build();
        final ResponseBody body = HttpClientFactory.create().newCall(request).execute().body();
        // An empty anonymous subclass, only so that BaseResponse can be instantiated. getText is
        // the inherited one.
        return new BaseResponse(body) {
        }.getText();
    }

    @Test
    public void bodyIsReadInTheCharsetOfTheReply() throws Exception {
        assertEquals(TEXT, textOf("windows-1251"));
        assertEquals(TEXT, textOf("UTF-8"));
    }
}
