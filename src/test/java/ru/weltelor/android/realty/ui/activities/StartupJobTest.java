/*
 * Runs MainActivity, the launcher screen, under Robolectric against the StandInServer that
 * StandInTest provides, and checks where each start-up leads for a given server and cache state.
 * Before each test, newProcess clears App's mutable static fields by reflection. Each test then
 * launches MainActivity and polls it through await until it has started another activity, shows
 * ChangesFragment or shows its retry button. Tests that stop the server or make config fail bring
 * it back in finally, because the server is shared with the tests that run after them. The offline
 * and server-error tests call newProcess again midway, so only what the first launch stored
 * outside App's statics carries into Start.launch.
 */
package ru.weltelor.android.realty.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.StandInTest;
import ru.weltelor.android.realty.Start;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.fragments.ChangesFragment;
import ru.weltelor.android.realty.ui.fragments.NewVersionFragment;
import ru.weltelor.android.realty.ui.fragments.SearchFormFragment;
import standin.StandInServer;

/**
 * Start-up from the launcher: loading, what's new after an upgrade, Retry when the servers are
 * away, the offline start on a cached config and the new-version notice on a server error.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupJobTest extends StandInTest {

    /**
     * Every test starts as a new process would: the app keeps its loaded state in static fields.
     */
    @Before
    public void newProcess() throws Exception {
        // Only static, non-final fields are cleared. instance and appContext are skipped, so those
        // two references survive while every other loaded value is dropped.
        for (Field f : App.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                    && !f.getName().equals("instance") && !f.getName().equals("appContext")) {
                f.setAccessible(true);
                // Booleans become false, Strings the empty string and every other type null. This
                // assumes App has no mutable static of another primitive type, because setting
                // null on one would throw IllegalArgumentException.
                f.set(null, f.getType() == boolean.class ? false : f.getType() == String.class ? "" : null);
            }
        }
    }

    /** Launches MainActivity and lets it load until it starts an activity, shows the changes or Retry. */
    private static MainActivity launch(final Intent intent) throws Exception {
        // ActivityController.setup() takes the activity through create, start, resume and visible
        // before polling begins.
        return await(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    /**
     * Makes up to 100 rounds of Start.settle(1) and stops at the first end state. It returns the
     * activity even if no end state was reached, so the caller's assertions report the hang.
     */
    private static MainActivity await(final MainActivity main) throws Exception {
        // The three end states are: an activity was started, ChangesFragment is shown, or
        // R.id.button is visible; that last view is the one the retry test clicks.
        for (int i = 0; i < 100 && shadowOf(main).peekNextStartedActivity() == null
                && !(shown(main) instanceof ChangesFragment) && !main.findViewById(R.id.button).isShown(); i++) {
            Start.settle(1);
        }
        return main;
    }

    /**
     * Takes the port from the part of address() after the colon, so "host:8080" gives 8080, and
     * the server comes back at the address it had before it stopped.
     */
    private static void restartServer() throws Exception {
        server = StandInServer.start(Integer.parseInt(server.address().split(":")[1]));
    }

    @Test
    public void launchOpensRootWithSearchFormAndLaunchExtras() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("from", "ru.example.other").putExtra("activity", "main");
        // Built without await so the loading message can be read before any background work
        // settles.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(main.getString(R.string.loading), ((TextView) main.findViewById(R.id.message)).getText().toString());
        await(main);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RootActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ru.example.other", next.getStringExtra("from"));
        assertEquals("main", next.getStringExtra("activity"));
        // MainActivity finishes itself once it has handed off to RootActivity, so it does not stay
        // behind it in the task.
        assertTrue(main.isFinishing());
        // RootActivity is built from the exact intent MainActivity started, so it receives the
        // forwarded extras.
        RootActivity root = Robolectric.buildActivity(RootActivity.class, next).setup().get();
        Start.settle(10);
        assertEquals(SearchFormFragment.class, shown(root).getClass());
    }

    /** Saved version 1, installed 2: the new version's changes come first, Next goes on and records it. */
    @Test
    public void upgradeShowsChangesThenNextOpensRoot() throws Exception {
        App.getCommonPrefs().setAppVersion(1);
        MainActivity main = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Nothing has started yet: the changes screen holds the start-up until Next is pressed.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(ChangesFragment.class, shown(main).getClass());
        assertTrue(((TextView) main.findViewById(R.id.textChanges)).getText().toString().startsWith("В версии 1.1:"));
        main.findViewById(R.id.next).performClick();
        assertEquals(RootActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Next stores the installed version, so the saved value now matches it instead of 1.
        assertEquals(2, App.getCommonPrefs().getAppVersion());
    }

    /** No cached config and the servers away: Retry is offered, and it succeeds once they are back. */
    @Test
    public void loadFailureOffersRetryThatSucceedsOnceServerIsBack() throws Exception {
        server.stop();
        MainActivity main;
        try {
            main = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
            assertNull(shadowOf(main).getNextStartedActivity());
            assertEquals(main.getString(R.string.error_load_application),
                    ((TextView) main.findViewById(R.id.message)).getText().toString());
        } finally {
            // The restart sits in finally so that a failed assertion never leaves later tests
            // without a server. If launch throws, main is never used.
            restartServer();
        }
        // The retry button loads again, now against the restarted server, and await waits for the
        // hand-off.
        main.findViewById(R.id.button).performClick();
        await(main);
        assertEquals(RootActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A config cached by an earlier start lets the app start with the servers away. */
    @Test
    public void cachedConfigStartsOffline() throws Exception {
        // This full launch stores a config, and newProcess then drops the in-memory state, so the
        // next start has only what was stored.
        launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        newProcess();
        server.stop();
        try {
            RootActivity root = Start.launch();
            assertEquals(SearchFormFragment.class, shown(root).getClass());
        } finally {
            restartServer();
        }
    }

    /** Config answers status 1 (the version is no longer served): RootActivity shows the new-version notice. */
    @Test
    public void serverErrorShowsNewVersion() throws Exception {
        launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        newProcess();
        // failConfig is reset to 0 in finally, so later tests get normal config answers even if
        // the assertion fails.
        server.failConfig(1);
        try {
            RootActivity root = Start.launch();
            assertEquals(NewVersionFragment.class, shown(root).getClass());
        } finally {
            server.failConfig(0);
        }
    }
}
