/*
 * Sends one BaseRequest synchronously on the calling thread. The request builds the OkHttp
 * request; the client adds the User-Agent and, when a listener is given, wraps the body to report
 * upload progress. A 2xx reply is parsed by the request into a ResponseSettings object, which also
 * receives the status code and headers. Status replies then pass through the optional validator
 * before the result is cast to the requested class. Copies made with withHandler share one
 * OkHttpClient, so a cancel by tag reaches the calls of all of them.
 */
package ru.weltelor.android.utils.library.api;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

import ru.weltelor.android.utils.library.api.request.BaseRequest;
import ru.weltelor.android.utils.library.api.request.RequestListener;
import ru.weltelor.android.utils.library.api.response.BaseResponse;
import ru.weltelor.android.utils.library.api.response.ResponseException;
import ru.weltelor.android.utils.library.api.response.ResponseSettings;
import ru.weltelor.android.utils.library.api.response.StatusException;
import ru.weltelor.android.utils.library.api.response.StatusResponse;

/**
 * Runs requests on the HTTP client, builds their typed responses and checks them with the
 * validator. A failed transfer or a reply other than 2xx ends in {@link StatusException}, a
 * cancelled call in {@link ResponseException}.
 */
public final class ApiClient {
    public OkHttpClient httpClient;
    /**
     * Sent as the User-Agent when not empty.
     */
    public String appName;
    /**
     * null means replies are returned without any check.
     */
    private final ResponseValidator validator;


    public ApiClient(final ResponseValidator validator) {
        // Uses the factory's client, so the realty.server redirect applies, and sends no
        // User-Agent.
        this(HttpClientFactory.create(), validator, null);
    }


    public ApiClient(final OkHttpClient httpClient, final ResponseValidator validator, final String appName) {
        this.httpClient = httpClient;
        this.validator = validator;
        this.appName = appName;
    }


    /**
     * Returns a client on the same HTTP client and user agent with another validator; null checks
     * nothing.
     */
    public ApiClient withHandler(final ResponseValidator validator) {
        // Shares the same OkHttpClient, so its calls can be cancelled through either instance.
        return new ApiClient(httpClient, validator, appName);
    }


    public <T extends BaseResponse> T execute(final BaseRequest request, final Class<T> responseClass)
            throws Exception {
        return executeWithListener(request, responseClass, null);
    }


    /**
     * Like {@link #execute}, reporting to the listener how much of the body has been sent.
     */
    public <T extends BaseResponse> T executeWithListener(final BaseRequest request, final Class<T> responseClass,
                                                          final RequestListener listener) throws Exception {
        final Request httpRequest = request.buildRequest();
        // The built request is copied into a builder so headers and the body can be changed
        // without altering it.
        final Request.Builder builder = httpRequest.newBuilder();
        if (appName != null && appName.length() > 0) {
            // header() replaces any User-Agent the request already set.
            builder.header("User-Agent", appName);
        }
        // A GET has no body, so its listener is never called.
        if (listener != null && httpRequest.body() != null) {
            builder.method(httpRequest.method(), new ProgressBody(httpRequest.body(), listener));
        }
        final Call call = httpClient.newCall(builder.build());
        final ResponseSettings result;
        try {
            final Response response = call.execute();
            if (!response.isSuccessful()) {
                // Closing the unread body frees the connection. For example, a 404 reply ends as
                // StatusException(404, reason phrase).
                response.body().close();
                throw new StatusException(response.code(), response.message());
            }
            // The body is read by the request's parser and is not closed here.
            result = request.readResponse(response.body());
            result.setStatusCode(response.code());
            result.setHeaders(response.headers());
        } catch (final IOException e) {
            // A cancelled call also fails with an IOException; the call's flag separates it from a
            // network error, which gets status 0.
            if (call.isCanceled()) {
                throw new ResponseException("Cancelled");
            }
            throw new StatusException(0, e.getMessage());
        }
        // Only StatusResponse results are checked, and an exception thrown by the validator goes
        // straight to the caller.
        if (validator != null && result instanceof StatusResponse) {
            validator.validate((StatusResponse) result);
        }
        // Throws ClassCastException when the request parsed into a type other than responseClass.
        return responseClass.cast(result);
    }


    /**
     * Cancels the running calls whose request carries the tag.
     */
    public void cancel(final Object tag) {
        httpClient.cancel(tag);
    }


    /**
     * Checks a parsed reply; throws when the reply reports an error.
     */
    public interface ResponseValidator {
        boolean validate(StatusResponse response) throws Exception;
    }


    /**
     * Passes the body through, counting the bytes written.
     */
    private static final class ProgressBody extends RequestBody {
        private final RequestBody body;
        private final RequestListener listener;


        ProgressBody(final RequestBody body, final RequestListener listener) {
            this.body = body;
            this.listener = listener;
        }


        @Override
        public MediaType contentType() {
            return body.contentType();
        }


        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }


        @Override
        public void writeTo(final BufferedSink sink) throws IOException {
            // -1 when the wrapped body does not know its length, and that value is passed on as
            // total.
            final long total = contentLength();
            final BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                // Counts from 0 on every writeTo call, so a body written twice reports its bytes
                // twice.
                private long current = 0;

                @Override
                public void write(final Buffer source, final long byteCount) throws IOException {
                    // Bytes are counted after they have been passed on. For example, writes of
                    // 6000 and then 4000 bytes of a 10000-byte body report (6000, 10000) and then
                    // (10000, 10000).
                    super.write(source, byteCount);
                    current += byteCount;
                    listener.onProgress(current, total);
                }
            });
            body.writeTo(counting);
            // The buffer in front of the counting sink holds the last bytes. Without this flush
            // they would not reach the connection and the final progress would be missing.
            counting.flush();
        }
    }
}
