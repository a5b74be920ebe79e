/*
 * JUnit base class that gives each subclass one StandInServer for all its tests. Subclasses reach
 * it through the static server field, and use shown to check which fragment is on screen.
 */
package ru.weltelor.android.realty;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import ru.weltelor.android.realty.r74.R;
import standin.StandInServer;

/**
 * Base of the tests that run the app against the stand-in server: one server a test class, the
 * app pointed at it through the realty.server setting.
 */
public abstract class StandInTest {

    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
        // Set before any test launches the app, so the app finds the server's address.
        System.setProperty("realty.server", server.address());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Cleared so that later test classes in the same JVM do not read the address of a stopped
        // server.
        System.clearProperty("realty.server");
    }

    /**
     * The screen shown in the activity's main container.
     */
    public static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }
}
