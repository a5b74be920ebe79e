package ru.weltelor.android.utils.library.authorization.api;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.weltelor.android.utils.library.api.ApiClient;
import ru.weltelor.android.utils.library.api.HttpClientFactory;
import ru.weltelor.android.utils.library.authorization.model.AuthResultValidator;
import standin.StandInServer;

/**
 * The passport profile through the app's AuthApi against the stand-in: a refused token is an error
 * (login itself is tested by LoginJobTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AuthApiStandInTest {
    private StandInServer server;
    private AuthApi api;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        System.setProperty(HttpClientFactory.SERVER_PROPERTY, server.address());
        api = new AuthApi(new ApiClient(new AuthResultValidator()));
    }

    @After
    public void tearDown() {
        System.clearProperty(HttpClientFactory.SERVER_PROPERTY);
        server.stop();
    }

    @Test
    public void profileWithUnknownTokenFailsValidation() throws Exception {
        try {
            api.getExtendedProfile("no-such-token");
            fail();
        } catch (AuthException e) {
            assertTrue(e.getMessage().startsWith("Error code 2 "));
        }
    }
}
