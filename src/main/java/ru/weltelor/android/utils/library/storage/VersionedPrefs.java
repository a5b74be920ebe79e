/*
 * Wraps a private SharedPreferences file whose schema version is stored under "v". Construction
 * compares that value with the expected version. A missing or different value clears the file;
 * when migration is allowed, an optional upgrade hook first reads the old data, and afterwards the
 * subclass's and then the hook's onAfterReset run. DefaultStore keeps timestamps per host and
 * provider in the same file as Unix seconds. Only DefaultStore.put writes "v", so until then every
 * version check finds a mismatch and clears the file.
 */
package ru.weltelor.android.utils.library.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.GregorianCalendar;

import ru.weltelor.android.utils.library.Clock;

public abstract class VersionedPrefs {

    protected SharedPreferences prefs = null;
    protected String prefsName = "";
    protected boolean allowMigration = false;
    protected Context context;
    protected int version;
    protected Store store;
    private UpgradeHook upgradeHook;

    public VersionedPrefs(Context context, String prefsName) {
        this(context, prefsName, 1, false);
    }

    public VersionedPrefs(Context context, String prefsName, int version, boolean allowMigration) {
        this.context = context;
        this.prefsName = prefsName;
        this.version = version;
        this.allowMigration = allowMigration;

        // checkVersion runs from this constructor, so subclass overrides it calls execute before
        // subclass field initializers and constructor bodies.
        getPrefs();

        boolean versionAccurate = checkVersion();

        // The hook stays set from its creation in checkVersion until here; isVersionLocked reports
        // that window.
        if (allowMigration && !versionAccurate && upgradeHook != null) {
            upgradeHook.onAfterReset(getPrefs());
            upgradeHook = null;
        }
    }

    protected final static void commitEdits(SharedPreferences.Editor edit) {
        // apply, available from SDK 9, writes asynchronously; commit writes synchronously on older
        // versions.
        if (Build.VERSION.SDK_INT > 8) {
            edit.apply();
        } else {
            edit.commit();
        }
    }

    protected UpgradeHook createUpgradeHook(int oldVersion) {
        return null;
    }

    protected abstract void onBeforeReset();

    public final void setStore(Store store) {
        this.store = store;
    }

    protected abstract void onAfterReset();

    public Store getStore() {
        return store;
    }

    protected final boolean isVersionLocked() {
        return upgradeHook != null;
    }

    protected final SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }

        return prefs;
    }

    public final void reset() {
        onBeforeReset();

        if (Build.VERSION.SDK_INT > 8) {
            getPrefs().edit().clear().apply();
        } else {
            getPrefs().edit().clear().commit();
        }

        onAfterReset();
    }

    protected boolean checkVersion() {
        boolean versionAccurate;

        int oldVersion = getPrefs().getInt("v", 0);
        // Stored 0 means never stamped and never matches. Stored 2 with version 3 and migration on
        // builds a hook for 2, runs its onBeforeReset, then resets.
        if (oldVersion != 0 && oldVersion == version) {
            versionAccurate = true;
        } else {
            versionAccurate = false;

            if (allowMigration && oldVersion != 0) {
                upgradeHook = createUpgradeHook(oldVersion);

                if (upgradeHook != null) {
                    upgradeHook.onBeforeReset(getPrefs());
                }
            }

            reset();
        }

        return versionAccurate;
    }

    public static interface Store {
        public void put(String host, String provider, GregorianCalendar st);

        public boolean isCached(String host, String provider);

        public GregorianCalendar get(String host, String provider);
    }

    public abstract class UpgradeHook {
        protected int version;

        public UpgradeHook(int version) {
            this.version = version;
        }

        public void onBeforeReset(SharedPreferences prefs) {

        }

        public void onAfterReset(SharedPreferences prefs) {

        }
    }

    public class DefaultStore implements Store {
        protected final String prefix = "state";

        @Override
        public final void put(String host, String provider, GregorianCalendar st) {
            if (st == null) {
                throw new IllegalArgumentException("Date can not be null");
            }
            // A failed check has already cleared the file, so the version stamp is written with
            // the timestamp, and later checks pass.
            boolean needCommit = !checkVersion();

            SharedPreferences.Editor editor = getPrefs().edit();

            if (needCommit) {
                editor.putInt("v", version);
            }

            // The key is "state" + host + provider, so host "h" and provider "p" give "statehp".
            editor.putLong(prefix + host + provider, Clock.toUnixSeconds(st));

            commitEdits(editor);
        }

        @Override
        public boolean isCached(String host, String provider) {
            return false;
        }

        protected final boolean isFresh(String host, String category, int cacheTime) {
            // cacheTime is in milliseconds, added to the stored time. The read goes through
            // getStore(), so the store given to setStore is the one consulted.
            return getStore().get(host, category).getTimeInMillis() + cacheTime > Clock.now().getTimeInMillis();
        }

        @Override
        public final GregorianCalendar get(String host, String provider) {
            SharedPreferences prefs = getPrefs();

            // A failed version check, which also clears the file, or a missing key gives the
            // epoch, so the entry reads as very old.
            return !checkVersion() ? Clock.fromUnixSeconds(0) : Clock.fromUnixSeconds(prefs.getLong(prefix + host + provider, 0));
        }
    }
}
