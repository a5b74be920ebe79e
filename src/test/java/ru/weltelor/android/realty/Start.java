/*
 * Launches the app under Robolectric the way a device would, and gives helpers that other tests
 * reuse. launch finds the launcher activity from the manifest, polls until it starts another
 * activity, then builds RootActivity from that intent. settle advances both the Robolectric
 * main-looper clock and real time, so main-thread tasks and background threads both make progress.
 * The start test starts its own StandInServer, since this class does not extend StandInTest.
 */
package ru.weltelor.android.realty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.weltelor.android.realty.ui.activities.RootActivity;
import standin.StandInServer;

/**
 * The start command (mvn -B test -Dtest=Start): starts the stand-in server, points the app at it,
 * launches the manifest's launcher activity, follows it into RootActivity, saves RootActivity's
 * window as target/start.png and prints its title.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Launches the launcher activity and follows the activity it starts, which must be
     * RootActivity; needs realty.server set. Waits at most a minute for the app to load.
     */
    public static RootActivity launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class is resolved from the manifest's launch intent, so this needs no
        // change if the launcher activity is renamed.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity first = Robolectric.buildActivity(launcher, launch).setup().get();
        Intent next = null;
        // Up to 600 steps of 100 ms, one minute in all; the loop ends as soon as an intent
        // appears.
        for (int i = 0; i < 600 && next == null; i++) {
            settle(1);
            next = shadowOf(first).getNextStartedActivity();
        }
        assertNotNull("the launcher activity started nothing", next);
        assertEquals(RootActivity.class.getName(), next.getComponent().getClassName());
        // Built from the captured intent, so RootActivity receives the same extras the launcher
        // put in.
        RootActivity root = Robolectric.buildActivity(RootActivity.class, next).setup().get();
        // 30 steps, about three seconds, lets RootActivity finish its first loads before callers
        // inspect it.
        settle(30);
        return root;
    }

    /**
     * Runs the main looper and gives background work time: steps of 100 ms of both clocks.
     */
    public static void settle(final int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            // idleFor advances the fake clock and runs due main-thread tasks. The real sleep gives
            // background threads, which run on the real clock, time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Runs whatever was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        System.setProperty("realty.server", server.address());
        try {
            RootActivity root = launch();
            View window = root.getWindow().getDecorView();
            // Sized from the decor view's laid-out width and height, so the capture covers the
            // whole window.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory, which under Maven is the
            // project directory.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(root.getTitle());
        } finally {
            // In finally, so the server is stopped and the setting cleared even when launch or the
            // capture throws.
            server.stop();
            System.clearProperty("realty.server");
        }
    }
}
