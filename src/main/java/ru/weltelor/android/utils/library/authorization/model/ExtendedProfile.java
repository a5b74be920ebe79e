/*
 * Profile data kept by AuthStorage; strings default to empty, gender to 0 and the photos to null.
 */
package ru.weltelor.android.utils.library.authorization.model;

public final class ExtendedProfile {
    public String firstName = "";
    public String lastName = "";
    public String midName = "";
    public String birthday = "";
    public long gender = 0;
    public Photo2 avatar;
    public Photo2 smallAvatar;
    public Photo2 photo;
}
