/*
 * Tests ApiVersionChecker.validate on replies built from JSON strings. A nonzero errorCode must be
 * reported first, as an ApiStatusException with the code and message. Otherwise errorType must be
 * "3", and any other value must fail with some other exception naming the version received.
 */
package ru.weltelor.android.realty.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.ResponseBody;

import org.junit.Test;

import ru.weltelor.android.realty.api.response.ResponseBase;

/** Every realty reply passes this check before the app uses it. */
public class ApiVersionCheckerTest {
    private final ApiVersionChecker checker = new ApiVersionChecker();

    /**
     * Wraps the JSON in an OkHttp ResponseBody, the same input ResponseBase gets from a network
     * reply.
     */
    private static ResponseBase reply(String json) throws Exception {
        return new ResponseBase(ResponseBody.create(MediaType.parse("application/json"), json));
    }

    @Test
    public void replyOfApiVersion3Passes() throws Exception {
        assertTrue(checker.validate(reply("{\"errorCode\":0,\"errorType\":\"3\",\"errorMessage\":\"\"}")));
    }

    @Test
    public void replyOfAnotherApiVersionIsRefused() throws Exception {
        try {
            checker.validate(reply("{\"errorCode\":0,\"errorType\":\"2\",\"errorMessage\":\"\"}"));
            fail("version 2 accepted");
        } catch (ApiStatusException e) {
            fail("version mismatch reported as a server error");
        } catch (Exception e) {
            // The message must name the version received, here "2".
            assertTrue(e.getMessage().contains("2"));
            assertFalse(e instanceof ApiStatusException);
        }
    }

    @Test
    public void serverErrorIsReportedBeforeTheVersion() throws Exception {
        try {
            // errorType "1" is not 3 either, so this reply fails both checks. Getting
            // ApiStatusException proves the error code is checked before the version.
            checker.validate(reply("{\"errorCode\":2,\"errorType\":\"1\",\"errorMessage\":\"bad token\"}"));
            fail("error accepted");
        } catch (ApiStatusException e) {
            assertEquals(2L, e.status);
            assertEquals("bad token", e.errorText);
        }
    }
}
