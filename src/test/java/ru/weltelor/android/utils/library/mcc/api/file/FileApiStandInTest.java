package ru.weltelor.android.utils.library.mcc.api.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.weltelor.android.utils.library.api.ApiClient;
import ru.weltelor.android.utils.library.api.HttpClientFactory;
import ru.weltelor.android.utils.library.mcc.api.ErrorCode;
import ru.weltelor.android.utils.library.mcc.client.ResponseErrorChecker;
import ru.weltelor.android.utils.library.mcc.client.StatusException;
import standin.StandInServer;

/**
 * Feedback attachments through the app's FileApi against the stand-in mcc server: an upload, its
 * removal, and a second removal that the server refuses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileApiStandInTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        System.setProperty(HttpClientFactory.SERVER_PROPERTY, server.address());
    }

    @After
    public void tearDown() {
        System.clearProperty(HttpClientFactory.SERVER_PROPERTY);
        server.stop();
    }

    @Test
    public void uploadThenDeleteTwice() throws Exception {
        final FileApi api = new FileApi(new ApiClient(new ResponseErrorChecker()));
        final File file = File.createTempFile("note", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "журнал".getBytes("UTF-8"));
        final String uuid = UUID.randomUUID().toString();

        final FileInfo info = api.uploadFile(1, uuid, file, null);
        assertEquals(uuid, info.uuid);
        assertFalse(info.key.isEmpty());

        api.deleteFile(info.key, uuid);
        try {
            api.deleteFile(info.key, uuid);
            fail();
        } catch (StatusException e) {
            assertEquals(ErrorCode.FILE_NOT_FOUND, e.response);
        }
    }
}
