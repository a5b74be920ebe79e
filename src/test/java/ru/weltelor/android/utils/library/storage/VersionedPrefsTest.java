/*
 * Seeds SharedPreferences with a stored version "v", then constructs AddressCache or AuthStorage
 * and checks what they read and what ends up stored. AddressCache must drop data written under
 * version 3 and stamp version 1. AuthStorage must read version-1 data, which held the status as an
 * int, and keep the login across a later save and a reopen.
 */
package ru.weltelor.android.utils.library.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.weltelor.android.utils.library.authorization.model.AuthData;
import ru.weltelor.android.utils.library.authorization.model.AuthStorage;
import ru.weltelor.android.utils.mcc.address.AddressCache;

/**
 * The stored version "v" decides what survives opening the preferences: a mismatch clears them,
 * and with migration an upgrade hook carries the old data over.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VersionedPrefsTest {

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void versionMismatchClearsStoredData() {
        // commit writes synchronously, so the seeded values are in place before the cache opens
        // the same preferences.
        prefs("address").edit().putInt("v", 3).putString("response_sell/flatsearch", "{}").commit();

        AddressCache cache = new AddressCache(RuntimeEnvironment.getApplication(), "address");

        assertNull(cache.getResponse("sell/flat", "search"));
        // After the clear the cache still works: a new put reads back, and the stored version is
        // now 1.
        cache.putResponse("sell/flat", "search", "{\"city\":2}");
        assertEquals("{\"city\":2}", cache.getResponse("sell/flat", "search"));
        assertEquals(1, prefs("address").getInt("v", 0));
    }

    @Test
    public void migratedDataSurvivesLaterWritesAndRestart() {
        // Version 1 kept the status as an int.
        prefs("auth").edit().putInt("v", 1).putInt("authStatus", 1).putString("authToken", "t1")
                .putString("authUserId", "7").putString("authLastEmail", "a@b.ru").commit();

        AuthStorage storage = new AuthStorage(RuntimeEnvironment.getApplication(), "auth");
        assertTrue(storage.hasAuth());
        // The old int status 1 is expected to come back as the long 1L.
        assertEquals(1L, storage.loadAuth().status);

        AuthData data = new AuthData();
        data.status = 1;
        data.token = "t2";
        data.userId = "7";
        storage.saveAuth(data, "a@b.ru");

        // The write after the migration stamps the version, so the next start keeps the login.
        AuthStorage reopened = new AuthStorage(RuntimeEnvironment.getApplication(), "auth");
        assertTrue(reopened.hasAuth());
        // Token t2 shows that the reopened storage read the saved data instead of clearing it.
        assertEquals("t2", reopened.loadAuth().token);
    }
}
