/*
 * Checks ToastThrottle against Robolectric's ShadowToast count. Within the interval, a second
 * toast with the same key is refused and not shown. A different key still shows. Once the interval
 * has passed, the first key is allowed again.
 */
package ru.weltelor.android.utils.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * A toast shows at most once per interval for each key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ToastThrottleTest {

    private static Toast toast() {
        return Toast.makeText(RuntimeEnvironment.getApplication(), "Нет сети", Toast.LENGTH_SHORT);
    }

    @Test
    public void sameKeyWaitsForTheIntervalOtherKeysDoNot() throws Exception {
        ToastThrottle throttle = new ToastThrottle(200);

        assertTrue(throttle.showThrottled(toast(), 1));
        assertFalse(throttle.showThrottled(toast(), 1));
        assertTrue(throttle.showThrottled(toast(), 2));
        assertEquals(2, ShadowToast.shownToastCount());

        // 250 ms is more than the 200 ms interval, so key 1 shows again and the shown count goes
        // from 2 to 3.
        Thread.sleep(250);
        assertTrue(throttle.showThrottled(toast(), 1));
        assertEquals(3, ShadowToast.shownToastCount());
    }
}
