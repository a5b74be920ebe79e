package ru.weltelor.android.realty.api.request;

import android.support.v4.util.Pair;

import java.io.File;

import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.utils.library.api.response.BaseApiResponse;

public final class FileUploadRequest extends RealtyRequest {
  /**
   * The file is attached only after the full parameter setup in the other constructor has run.
   */
  public FileUploadRequest(String version, String method, Params params, Params uploadParams, File f, String type, Class<? extends BaseApiResponse> clazz, String cache) {
    this(version, method, params, uploadParams, clazz, cache);
    addFile("file", f, type);
  }

  public FileUploadRequest(String version, String method, Params params, Params uploadParams, Class<? extends BaseApiResponse> clazz, String cache) {
    super(version, method, params, clazz);
    // Marks this request with type 1; the meaning of the value is decided by ApiRequest.
    this.requestType = 1;

    for (Pair<String, String> pair : uploadParams.pairs) {
      addUploadPair(pair);
    }

    // The superclass already stored clazz; the cache is set here because the four-argument
    // superclass constructor leaves it null.
    responseClass = clazz;
    this.cache = cache;
  }
}
