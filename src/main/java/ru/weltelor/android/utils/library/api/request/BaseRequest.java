/*
 * Collects the parts of one HTTP call in fields that subclasses fill, then turns them into an
 * OkHttp request in buildRequest. ApiClient runs that request and hands the reply body back
 * through readResponse to the subclass's parseResponse. Address parameters always go into the
 * query string. Body parameters and files go only into a POST body. The lists keep insertion order
 * and duplicates, so one name can be sent several times.
 */
package ru.weltelor.android.utils.library.api.request;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.weltelor.android.utils.library.api.response.ResponseSettings;

/**
 * One HTTP call: address, parameters, files, method and the tag it is cancelled by. The subclass
 * builds the typed response out of the reply body.
 */
public abstract class BaseRequest {
    /**
     * Method 0 is GET, 1 is POST.
     */
    protected int method = 0;
    protected String url;
    protected Object tag;
    /**
     * Parameters of the address, in the order added; a name may repeat.
     */
    protected final List<String[]> params = new ArrayList<String[]>();
    /**
     * Parameters of the POST body, in the order added; a name may repeat.
     */
    protected final List<String[]> postParams = new ArrayList<String[]>();
    /**
     * Only sent by a POST; a GET ignores them.
     */
    protected final List<FilePart> files = new ArrayList<FilePart>();


    protected final void addParam(final String name, final String value) {
        params.add(new String[]{name, value});
    }


    /**
     * A null value is sent as an empty string.
     */
    protected final void addPostParam(final String name, final String value) {
        postParams.add(new String[]{name, value});
    }


    /**
     * The mime type is parsed when the body is built, and the file is read only when the body is
     * written.
     */
    protected final void addFile(final String name, final File file, final String mimeType) {
        files.add(new FilePart(name, file, mimeType));
    }


    /**
     * Builds the typed response; the response reads the body itself.
     */
    protected abstract ResponseSettings parseResponse(ResponseBody body) throws Exception;


    /**
     * The public entry point for ApiClient, which lives in another package and cannot call the
     * protected parseResponse.
     */
    public final ResponseSettings readResponse(final ResponseBody body) throws Exception {
        return parseResponse(body);
    }


    /**
     * The address parameters always go into the query. A POST sends the body parameters as a form,
     * or as multipart form data when files are attached.
     */
    public final Request buildRequest() {
        // HttpUrl.parse gives null for a malformed or non-http(s) address, such as a relative
        // /search. That case is reported here and not at send time.
        final HttpUrl base = HttpUrl.parse(url);
        if (base == null) {
            throw new IllegalArgumentException("Bad url: " + url);
        }
        final HttpUrl.Builder address = base.newBuilder();
        for (String[] param : params) {
            // The builder percent-encodes each pair and appends it after any query already present
            // in url.
            address.addQueryParameter(param[0], param[1]);
        }
        final Request.Builder builder = new Request.Builder().url(address.build()).tag(tag);
        // Any method value other than 1 leaves the builder's default GET, with no body.
        if (method == 1) {
            builder.post(buildBody());
        }
        return builder.build();
    }


    private RequestBody buildBody() {
        // Files turn the whole body into multipart. The text fields go first, then one part per
        // file under the file's own name.
        if (!files.isEmpty()) {
            final MultipartBuilder multipart = new MultipartBuilder().type(MultipartBuilder.FORM);
            for (String[] param : postParams) {
                multipart.addFormDataPart(param[0], param[1] == null ? "" : param[1]);
            }
            for (FilePart part : files) {
                multipart.addFormDataPart(part.name, part.file.getName(),
                        RequestBody.create(MediaType.parse(part.mimeType), part.file));
            }
            return multipart.build();
        }
        if (postParams.isEmpty()) {
            // A POST with nothing to send still needs a body, so an empty one with no content type
            // is sent.
            return RequestBody.create(null, new byte[0]);
        }
        // Without files the fields are sent URL-encoded in the order they were added.
        final FormEncodingBuilder form = new FormEncodingBuilder();
        for (String[] param : postParams) {
            form.add(param[0], param[1] == null ? "" : param[1]);
        }
        return form.build();
    }


    /**
     * A file sent as a multipart form field.
     */
    protected static final class FilePart {
        final String name;
        final File file;
        final String mimeType;


        FilePart(final String name, final File file, final String mimeType) {
            this.name = name;
            this.file = file;
            this.mimeType = mimeType;
        }
    }
}
