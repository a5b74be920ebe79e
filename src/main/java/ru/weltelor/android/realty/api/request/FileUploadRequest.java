/*
 * Builds a POST request that uploads a file. The params pairs become URL query parameters through
 * RealtyRequest, the uploadParams pairs become POST body fields, and the file is attached under
 * the field name "file" with the given type.
 */
package ru.weltelor.android.realty.api.request;

import android.support.v4.util.Pair;

import java.io.File;

import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.utils.library.api.response.BaseResponse;

public final class FileUploadRequest extends RealtyRequest {
  public FileUploadRequest(String version, String method, Params params, Params uploadParams, File f, String type, Class<? extends BaseResponse> clazz, String cache) {
    this(version, method, params, uploadParams, clazz, cache);
    // The file is attached only after the delegated constructor has set the POST method and the
    // body fields.
    addFile("file", f, type);
  }

  public FileUploadRequest(String version, String method, Params params, Params uploadParams, Class<? extends BaseResponse> clazz, String cache) {
    super(version, method, params, clazz);
    // Method 1 makes this request a POST; with a file attached it is sent as multipart.
    this.method = 1;

    for (Pair<String, String> pair : uploadParams.pairs) {
      addPostParam(pair.first, pair.second);
    }

    responseClass = clazz;
    this.tag = cache;
  }
}
