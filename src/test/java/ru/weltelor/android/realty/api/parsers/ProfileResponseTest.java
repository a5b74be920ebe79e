package ru.weltelor.android.realty.api.parsers;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The own profile that the add form reads before it shows (a ban hides the form).
 */
public class ProfileResponseTest {

    /**
     * A success without a "profile" object gives an empty profile, not a failed parse.
     */
    @Test
    public void successWithoutProfileGivesEmptyProfile() throws Exception {
        ProfileResponse parser = new ProfileResponse();
        parser.parse(new JSONObject("{\"errorCode\":0}"));
        assertEquals(0, parser.profile.floor);
    }
}
