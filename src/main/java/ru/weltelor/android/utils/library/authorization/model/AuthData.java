/*
 * Authorization result: status, token and user id, defaulting to zero and empty.
 */
package ru.weltelor.android.utils.library.authorization.model;

public final class AuthData {
    public long status = 0;
    public String token = "";
    public String userId = "";
}
