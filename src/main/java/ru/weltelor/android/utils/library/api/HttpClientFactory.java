/*
 * Creates OkHttp clients and sets their cookie policy. When the realty.server property is set,
 * create adds an application interceptor that rewrites the scheme, host and port of every outgoing
 * request. Without the property the client is returned as OkHttp builds it.
 */
package ru.weltelor.android.utils.library.api;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Builds the HTTP clients of the app. When the system property {@code realty.server} is set
 * ({@code 127.0.0.1:PORT}), every request is sent to http://127.0.0.1:PORT with the same path and
 * query, and the Host header keeps the original host.
 */
public final class HttpClientFactory {
    public static final String SERVER_PROPERTY = "realty.server";


    private HttpClientFactory() {
    }


    public static OkHttpClient create() {
        final OkHttpClient client = new OkHttpClient();
        // The property is read once per client, so a value set later only affects clients created
        // afterwards.
        final String server = System.getProperty(SERVER_PROPERTY);
        // An empty value counts as unset.
        if (server != null && server.length() > 0) {
            client.interceptors().add(new ServerInterceptor(server));
        }
        return client;
    }


    /**
     * Keeps the cookies of the client under the given policy; an installed cookie manager keeps
     * its cookies.
     */
    public static void setCookiePolicy(final OkHttpClient client, final CookiePolicy policy) {
        final CookieHandler handler = client.getCookieHandler();
        if (handler instanceof CookieManager) {
            ((CookieManager) handler).setCookiePolicy(policy);
        } else {
            // Any other handler, or none, is replaced by a new CookieManager with its default
            // in-memory store, so cookies held by a replaced handler are lost.
            client.setCookieHandler(new CookieManager(null, policy));
        }
    }


    /**
     * Sends the request to the configured server instead of its own host.
     */
    private static final class ServerInterceptor implements Interceptor {
        private final String host;
        private final int port;


        ServerInterceptor(final String server) {
            final int colon = server.lastIndexOf(':');
            host = server.substring(0, colon);
            port = Integer.parseInt(server.substring(colon + 1));
        }


        @Override
        public Response intercept(final Chain chain) throws IOException {
            final Request request = chain.request();
            final HttpUrl original = request.httpUrl();
            // Path, query and fragment come from the original URL; only the scheme, host and port
            // change.
            final HttpUrl target = original.newBuilder().scheme("http").host(host).port(port).build();
            // The Host header holds only the original host name, without its port.
            return chain.proceed(request.newBuilder().url(target).header("Host", original.host()).build());
        }
    }
}
