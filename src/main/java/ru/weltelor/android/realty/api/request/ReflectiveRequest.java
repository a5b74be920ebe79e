package ru.weltelor.android.realty.api.request;

import com.b.a.z;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import ru.weltelor.android.utils.library.api.request.ApiRequest;
import ru.weltelor.android.utils.library.api.response.ApiResponse;
import ru.weltelor.android.utils.library.api.response.BaseApiResponse;

/**
 * Base for requests whose response type is chosen at run time; subclasses must set responseClass
 * before a response is created, or createResponse fails with a NullPointerException.
 */
public abstract class ReflectiveRequest extends ApiRequest {
  Class<? extends BaseApiResponse> responseClass;

  /**
   * Instantiates the response class through its constructor that takes the raw response.
   */
  @Override
  protected final ApiResponse createResponse(z data) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
    Class<?>[] params = new Class<?>[] { z.class };

    // The response class must declare a public constructor taking exactly a z, otherwise
    // NoSuchMethodException is thrown.
    Constructor<? extends BaseApiResponse> constructor = responseClass.getConstructor(params);
    return (ApiResponse) constructor.newInstance(data);
  }
}
