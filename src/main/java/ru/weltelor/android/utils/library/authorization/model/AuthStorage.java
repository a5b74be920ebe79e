/*
 * Persists the authorization result, the last login email and the extended profile in a versioned
 * shared-preferences file, and tells registered listeners when the stored login state flips.
 * Writes go through the base class's commitEdits, and each save also stamps the version key unless
 * the version is locked. For versions below 2, the Migration hook reads the old int-typed values
 * in onBeforeReset and writes them back as longs in onAfterReset. A preference-change observer
 * stays registered only while the listener list is non-empty.
 */
package ru.weltelor.android.utils.library.authorization.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;

import ru.weltelor.android.utils.library.IdUtils;
import ru.weltelor.android.utils.library.storage.VersionedPrefs;

public final class AuthStorage extends VersionedPrefs {
    /**
     * Single shared instance, created by the first AuthorizationManager and reused by later ones.
     */
    static AuthStorage instance;
    /**
     * Kept in insertion order; duplicates are allowed, and each entry is notified separately.
     */
    ArrayList<AuthListener> listeners;
    /**
     * Created by the first addListener; cleared when removeListener leaves the list empty.
     */
    private PreferenceObserver observer;


    /**
     * Writes the version key right away and unconditionally, unlike putVersion, which skips it
     * when the version is locked.
     */
    public AuthStorage(final Context context, final String name) {
        super(context, name, 2, true);
        commitEdits(getPrefs().edit().putInt("v", version));
        listeners = new ArrayList<>();
    }


    /**
     * Reads one photo from keys suffixed with name; for example, "_avatar" reads
     * "photoWidth_avatar". Missing keys give zero sizes and empty strings, and a value stored as
     * an int throws ClassCastException, which loadProfile catches.
     */
    private static Photo2 readPhoto(final SharedPreferences prefs, final String name) {
        final Photo2 photo = new Photo2();
        photo.width = prefs.getLong("photoWidth" + name, 0);
        photo.height = prefs.getLong("photoHeight" + name, 0);
        photo.size = prefs.getLong("photoSize" + name, 0);
        photo.mime = prefs.getString("photoMime" + name, "");
        photo.url = prefs.getString("photoUrl" + name, "");
        return photo;
    }


    /**
     * A null photo writes nothing, so keys left from an earlier photo stay in the file.
     */
    static void writePhoto(final Editor editor, final Photo2 photo, final String name) {
        if (photo != null) {
            editor.putLong("photoWidth" + name, photo.width);
            editor.putLong("photoHeight" + name, photo.height);
            editor.putLong("photoSize" + name, photo.size);
            editor.putString("photoMime" + name, photo.mime);
            editor.putString("photoUrl" + name, photo.url);
        }
    }


    // apply() is used where the platform provides it, commit() otherwise
    private static void clearEditor(final Editor editor) {
        // The clear is written here as its own apply or commit; puts the caller adds afterwards on
        // the same editor are persisted by the caller's later commitEdits.
        if (Build.VERSION.SDK_INT > 8) {
            editor.clear().apply();
        } else {
            editor.clear().commit();
        }
    }


    /**
     * Skips the version key when the base class reports the version as locked; otherwise each save
     * restamps it, which matters after clearEditor has wiped it.
     */
    private void putVersion(final Editor editor) {
        if (!isVersionLocked()) {
            editor.putInt("v", version);
        }
    }


    @Override
    protected final UpgradeHook createUpgradeHook(final int version) {
        return new Migration(version);
    }


    @Override
    protected final void onBeforeReset() {
    }


    /**
     * Replaces the whole file: every key, including the saved profile, is cleared first, then the
     * version, the auth fields and the email are written. Throws IllegalArgumentException for null
     * data or a null or empty email.
     */
    public final void saveAuth(final AuthData authData, final String email) {
        if (authData == null) {
            throw new IllegalArgumentException("Authorization data can not be null");
        }
        if (email == null || email.length() == 0) {
            throw new IllegalArgumentException("Incorrect email");
        }
        final Editor editor = getPrefs().edit();
        clearEditor(editor);
        putVersion(editor);
        editor.putLong("authStatus", authData.status);
        editor.putString("authToken", authData.token);
        editor.putString("authUserId", authData.userId);
        editor.putString("authLastEmail", email);
        commitEdits(editor);
    }


    /**
     * The observer is registered once, on the first add, and starts from the login state stored at
     * that moment.
     */
    public final void addListener(final AuthListener listener) {
        listeners.add(listener);
        if (observer == null) {
            observer = new PreferenceObserver();
            getPrefs().registerOnSharedPreferenceChangeListener(observer);
        }
    }


    /**
     * Updates the profile keys without clearing, so the saved auth data stays in place; throws
     * IllegalArgumentException for null.
     */
    public final void saveProfile(final ExtendedProfile extProfile) {
        if (extProfile == null) {
            throw new IllegalArgumentException("Profile data can not be null");
        }
        final Editor editor = getPrefs().edit();
        putVersion(editor);
        editor.putLong("extProfileGender", extProfile.gender);
        editor.putString("extProfileFirstName", extProfile.firstName);
        editor.putString("extProfileLastName", extProfile.lastName);
        editor.putString("extProfileBirthday", extProfile.birthday);
        editor.putString("extProfileMidName", extProfile.midName);
        writePhoto(editor, extProfile.avatar, "_avatar");
        writePhoto(editor, extProfile.smallAvatar, "_smallAvatar");
        writePhoto(editor, extProfile.photo, "_photo");
        commitEdits(editor);
    }


    @Override
    protected final void onAfterReset() {
    }


    /**
     * Once the list is empty, the observer is unregistered and dropped, so the next addListener
     * creates a fresh one with a freshly read login state.
     */
    public final void removeListener(final AuthListener listener) {
        listeners.remove(listener);
        if (listeners.size() == 0) {
            getPrefs().unregisterOnSharedPreferenceChangeListener(observer);
            observer = null;
        }
    }


    /**
     * Absent keys give status 0 and empty strings, so the result is non-null even when nothing is
     * stored. It is null only when a key holds another type, such as an int left from the older
     * format.
     */
    public final AuthData loadAuth() {
        AuthData authData = new AuthData();
        final SharedPreferences prefs = getPrefs();
        try {
            authData.status = prefs.getLong("authStatus", 0);
            authData.token = prefs.getString("authToken", "");
            authData.userId = prefs.getString("authUserId", "");
        } catch (ClassCastException e) {
            authData = null;
        }
        return authData;
    }


    /**
     * Wipes every key, profile included, then writes back the version and the email, which was
     * read before the clear.
     */
    public final void clearAuth() {
        final String email = getLastEmail();
        final Editor editor = getPrefs().edit();
        clearEditor(editor);
        putVersion(editor);
        editor.putString("authLastEmail", email);
        commitEdits(editor);
    }


    /**
     * Empty when the key is absent or holds a value of another type.
     */
    public final String getLastEmail() {
        String email = "";
        try {
            email = getPrefs().getString("authLastEmail", "");
        } catch (ClassCastException e) {
            // ignore
        }
        return email;
    }


    /**
     * Missing keys give defaults and a type mismatch gives null, as in loadAuth. The three photos
     * are always non-null objects here, with zero sizes and empty strings when nothing is stored.
     */
    public final ExtendedProfile loadProfile() {
        ExtendedProfile profile = new ExtendedProfile();
        final SharedPreferences prefs = getPrefs();
        try {
            profile.firstName = prefs.getString("extProfileFirstName", "");
            profile.midName = prefs.getString("extProfileMidName", "");
            profile.lastName = prefs.getString("extProfileLastName", "");
            profile.birthday = prefs.getString("extProfileBirthday", "");
            profile.gender = prefs.getLong("extProfileGender", 0);
            profile.avatar = readPhoto(prefs, "_avatar");
            profile.smallAvatar = readPhoto(prefs, "_smallAvatar");
            profile.photo = readPhoto(prefs, "_photo");
        } catch (ClassCastException e) {
            profile = null;
        }
        return profile;
    }


    /**
     * True only when all four auth keys exist; the values are not checked, so an empty token still
     * counts.
     */
    public final boolean hasAuth() {
        final SharedPreferences prefs = getPrefs();
        return prefs.contains("authUserId") && prefs.contains("authToken") && prefs.contains("authLastEmail")
                && prefs.contains("authStatus");
    }


    /**
     * Needs all five name, birthday and gender keys; photo keys are not required.
     */
    public final boolean hasProfile() {
        final SharedPreferences prefs = getPrefs();
        return prefs.contains("extProfileGender") && prefs.contains("extProfileBirthday")
                && prefs.contains("extProfileFirstName") && prefs.contains("extProfileMidName")
                && prefs.contains("extProfileLastName");
    }


    public interface AuthListener {
        void onAuthorized();

        void onUnauthorized();
    }


    /**
     * Carries auth and profile data across a reset for versions below 2, whose numbers were stored
     * as ints.
     */
    private final class Migration extends UpgradeHook {
        /**
         * Filled by onBeforeReset and read by onAfterReset; all four are null if the old values
         * could not be read.
         */
        private String lastEmail;
        private AuthData authData;
        private UserProfile profile;
        private ExtendedProfile extProfile;


        public Migration(final int version) {
            super(version);
        }


        /**
         * Uses the same keys as readPhoto but reads them with getInt, matching the older format;
         * the ints widen into the long fields.
         */
        private Photo2 readLegacyPhoto(final SharedPreferences prefs, final String name) {
            final Photo2 photo = new Photo2();
            photo.width = prefs.getInt("photoWidth" + name, 0);
            photo.height = prefs.getInt("photoHeight" + name, 0);
            photo.size = prefs.getInt("photoSize" + name, 0);
            photo.mime = prefs.getString("photoMime" + name, "");
            photo.url = prefs.getString("photoUrl" + name, "");
            return photo;
        }


        @SuppressWarnings("deprecation")
        @Override
        public final void onBeforeReset(final SharedPreferences prefs) {
            // A key of the wrong type aborts the whole read and nulls every captured value, so
            // nothing is restored.
            if (version < 2) {
                try {
                    lastEmail = prefs.getString("authLastEmail", "");
                    authData = new AuthData();
                    authData.status = prefs.getInt("authStatus", 0);
                    authData.token = prefs.getString("authToken", "");
                    authData.userId = prefs.getString("authUserId", "");
                    profile = new UserProfile();
                    profile.firstName = prefs.getString("profileFirstName", "");
                    profile.midName = prefs.getString("profileMidName", "");
                    profile.lastName = prefs.getString("profileLastName", "");
                    profile.birthday = prefs.getString("profileBirthday", "");
                    profile.gender = prefs.getInt("profileGender", 0);
                    profile.userId = prefs.getInt("profileUserID", 0);
                    extProfile = new ExtendedProfile();
                    extProfile.firstName = prefs.getString("extProfileFirstName", "");
                    extProfile.midName = prefs.getString("extProfileMidName", "");
                    extProfile.lastName = prefs.getString("extProfileLastName", "");
                    extProfile.birthday = prefs.getString("extProfileBirthday", "");
                    extProfile.gender = prefs.getInt("extProfileGender", IdUtils.clampToInt(0L));
                    extProfile.avatar = readLegacyPhoto(prefs, "_avatar");
                    extProfile.smallAvatar = readLegacyPhoto(prefs, "_smallAvatar");
                    extProfile.photo = readLegacyPhoto(prefs, "_photo");
                } catch (ClassCastException e) {
                    lastEmail = null;
                    authData = null;
                    profile = null;
                    extProfile = null;
                }
            }
        }


        @SuppressWarnings("deprecation")
        @Override
        public final void onAfterReset(final SharedPreferences prefs) {
            // Each group is written back only if it holds some non-default value, so an empty old
            // file stays empty. Numbers are now written with putLong, the type loadAuth and
            // loadProfile expect.
            if (version < 2) {
                final Editor editor = prefs.edit();
                if (!TextUtils.isEmpty(lastEmail)) {
                    editor.putString("authLastEmail", lastEmail);
                }
                if (authData != null) {
                    // For example, status 0 with an empty token and an empty user id counts as
                    // empty, and no auth keys are restored.
                    final boolean isEmpty = authData.status == 0 && TextUtils.isEmpty(authData.token) &&
                            TextUtils.isEmpty(authData.userId);
                    if (!isEmpty) {
                        editor.putLong("authStatus", authData.status);
                        editor.putString("authToken", authData.token);
                        editor.putString("authUserId", authData.userId);
                    }
                }
                if (profile != null) {
                    final boolean isEmpty = profile.userId == 0 && TextUtils.isEmpty(profile.firstName)
                            && TextUtils.isEmpty(profile.lastName) && TextUtils.isEmpty(profile.midName)
                            && TextUtils.isEmpty(profile.birthday) && profile.gender == 0;
                    if (!isEmpty) {
                        editor.putLong("profileGender", profile.gender);
                        editor.putLong("profileUserID", profile.userId);
                        editor.putString("profileFirstName", profile.firstName);
                        editor.putString("profileLastName", profile.lastName);
                        editor.putString("profileBirthday", profile.birthday);
                        editor.putString("profileMidName", profile.midName);
                    }
                }
                if (extProfile != null) {
                    // Photos do not count here: a profile that holds only photo data is dropped
                    // together with its photos.
                    final boolean isEmpty = TextUtils.isEmpty(extProfile.firstName) && TextUtils.isEmpty(extProfile
                            .lastName) && TextUtils.isEmpty(extProfile.midName) && TextUtils.isEmpty
                            (extProfile.birthday) && extProfile.gender == 0;
                    if (!isEmpty) {
                        editor.putLong("extProfileGender", extProfile.gender);
                        editor.putString("extProfileFirstName", extProfile.firstName);
                        editor.putString("extProfileLastName", extProfile.lastName);
                        editor.putString("extProfileBirthday", extProfile.birthday);
                        editor.putString("extProfileMidName", extProfile.midName);
                        writePhoto(editor, extProfile.avatar, "_avatar");
                        writePhoto(editor, extProfile.smallAvatar, "_smallAvatar");
                        writePhoto(editor, extProfile.photo, "_photo");
                    }
                }
                // Runs through commitEdits even when nothing was put.
                commitEdits(editor);
            }
        }
    }


    /**
     * Calls the listeners when the stored auth state changes. A login is reported only once the
     * profile is stored as well; a logout is reported as soon as an auth key disappears.
     */
    private final class PreferenceObserver implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Snapshot taken when the observer is created, on the first addListener after the list was
         * empty.
         */
        private boolean loggedIn = hasAuth();


        /**
         * Calls each listener with the one callback that matches the given state.
         */
        private void notifyListeners(final boolean loggedIn) {
            for (final AuthListener listener : listeners) {
                if (loggedIn) {
                    listener.onAuthorized();
                } else {
                    listener.onUnauthorized();
                }
            }
        }


        @Override
        public final void onSharedPreferenceChanged(final SharedPreferences sharedPrefs, final String key) {
            // Example: after a login, saveAuth has written the auth keys but cleared the profile,
            // so hasAuth is true and hasProfile is false. Nothing fires and loggedIn stays false;
            // the later saveProfile change passes both checks and fires onAuthorized. Removing any
            // auth key fires onUnauthorized at once.
            if (loggedIn != hasAuth()) {
                // Log in
                if (hasAuth() && hasProfile()) {
                    loggedIn = hasAuth();
                    notifyListeners(loggedIn);
                }
                // Log out
                if (!hasAuth()) {
                    loggedIn = hasAuth();
                    notifyListeners(loggedIn);
                }
            }
        }
    }
}
