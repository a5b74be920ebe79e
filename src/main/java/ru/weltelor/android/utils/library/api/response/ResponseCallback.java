/*
 * Receives a response of a BaseResponse subtype through onResult.
 */
package ru.weltelor.android.utils.library.api.response;

public interface ResponseCallback<T extends BaseResponse> {

    void onResult(T response);

}
