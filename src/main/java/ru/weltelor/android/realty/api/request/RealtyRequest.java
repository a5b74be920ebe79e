/*
 * Builds a request to the realty API endpoint. The method name and version go in as the "action"
 * and "v" query parameters, then every pair from params follows in list order, and the response
 * class and cache tag are stored for parsing.
 */
package ru.weltelor.android.realty.api.request;

import android.support.v4.util.Pair;

import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.utils.library.api.response.BaseResponse;

public class RealtyRequest extends ReflectiveRequest {
  public RealtyRequest(String version, String method, Params params, Class<? extends BaseResponse> clazz) {
    this(version, method, params, clazz, null);
  }

  public RealtyRequest(String version, String method, Params params, Class<? extends BaseResponse> clazz, String cache) {
    url = "https://api.example/service/api/realty/";

    addParam("action", method);
    addParam("v", version);

    for (Pair<String, String> pair : params.pairs) {
      addParam(pair.first, pair.second);
    }

    responseClass = clazz;
    this.tag = cache;
  }
}
