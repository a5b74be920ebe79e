package ru.weltelor.android.utils.library.authorization.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import ru.weltelor.android.utils.library.authorization.model.AuthData;
import ru.weltelor.android.utils.library.authorization.model.AuthResultValidator;
import ru.weltelor.android.utils.library.authorization.model.ExtendedProfile;
import standin.StandInServer;

/**
 * Login and passport profile through the app's AuthApi against the stand-in sign-in service.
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
    public void loginGivesTokenForProfileAndStatusForRefusals() throws Exception {
        final AuthData auth = api.requestAuth("ivan@mail.example", "ivan2024", 1);
        assertEquals(0, auth.status);
        assertEquals("101", auth.userId);
        final ExtendedProfile profile = api.getExtendedProfile(auth.token);
        assertEquals("Иван", profile.firstName);
        assertFalse(profile.avatar.url.isEmpty());

        assertEquals(2, api.requestAuth("ivan@mail.example", "wrong", 1).status);
        assertEquals(6, api.requestAuth("oleg@mail.example", "oleg2024", 1).status);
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
