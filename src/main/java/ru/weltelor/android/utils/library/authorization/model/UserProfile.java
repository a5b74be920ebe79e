/*
 * Profile in the older stored format, as read and rewritten by the AuthStorage migration.
 */
package ru.weltelor.android.utils.library.authorization.model;

public final class UserProfile {
    public long userId = 0;
    public String firstName = "";
    public String lastName = "";
    public String midName = "";
    public String birthday = "";
    public long gender = 0;
}
