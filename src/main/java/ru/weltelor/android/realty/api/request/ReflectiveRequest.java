package ru.weltelor.android.realty.api.request;

import com.squareup.okhttp.ResponseBody;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import ru.weltelor.android.utils.library.api.request.BaseRequest;
import ru.weltelor.android.utils.library.api.response.BaseResponse;

/**
 * Base for requests whose response type is chosen at run time; subclasses must set responseClass
 * before a response is created, or parseResponse fails with a NullPointerException.
 */
public abstract class ReflectiveRequest extends BaseRequest {
  Class<? extends BaseResponse> responseClass;

  /**
   * Instantiates the response class through its constructor that takes the raw response.
   */
  @Override
  protected final BaseResponse parseResponse(ResponseBody data) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
    Class<?>[] params = new Class<?>[] { ResponseBody.class };

    // The response class must declare a public constructor taking exactly a ResponseBody, otherwise
    // NoSuchMethodException is thrown.
    Constructor<? extends BaseResponse> constructor = responseClass.getConstructor(params);
    return constructor.newInstance(data);
  }
}
