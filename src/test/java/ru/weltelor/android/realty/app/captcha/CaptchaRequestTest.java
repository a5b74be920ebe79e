package ru.weltelor.android.realty.app.captcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.ui.fragments.AddAdvertJobTest;
import rx.Observable;
import standin.StandInServer;

/**
 * Issue 8: the captcha steps of the app's own captcha API against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptchaRequestTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
        System.setProperty("realty.server", server.address());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("realty.server");
    }

    private static Bitmap image(CaptchaRequest request, String uri) throws Exception {
        return (Bitmap) ((Observable<?>) new CaptchaRequest.CaptchaImageTask(request, "").call(uri)).toBlocking().single();
    }

    /**
     * CaptchaURI gives the picture's address; the picture comes back as a bitmap with its five
     * digits; an address the captcha server does not know gives an error, not a picture.
     */
    @Test
    public void captchaUriThenItsImageComesBackAsBitmap() throws Exception {
        CaptchaRequest request = App.getComplaintManager();
        String uri = (String) new CaptchaRequest.CaptchaUriTask(request).call();
        assertTrue(uri, uri.startsWith("/captcha/"));

        Bitmap picture = image(request, uri);
        assertEquals(60, picture.getHeight());
        assertTrue(AddAdvertJobTest.readDigits(picture).matches("\\d{5}"));

        try {
            image(request, "/captcha/unknown.png");
            fail("an unknown captcha gave a picture");
        } catch (RuntimeException expected) {
            // the image request fails
        }
    }
}
