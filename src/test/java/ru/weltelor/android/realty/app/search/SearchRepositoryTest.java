package ru.weltelor.android.realty.app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.Start;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.TimedResult;
import ru.weltelor.android.realty.model.objects.ExtendedQuery;
import standin.StandInServer;

/**
 * Issue 8: ListSnapshot pages through SearchRepository against the stand-in; page 2 continues the
 * list frozen under page 1's ss_key.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchRepositoryTest {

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

    private static ExtendedQuery page(long page, String ssKey) throws Exception {
        Params params = new Params();
        params.addInt("limit", 3);
        params.addLong("page", page);
        SearchRepository repository = App.getOffersManager();
        repository.loadSnapshots(RubricParams.create("sell", "residential", "secondary"), params, ssKey);
        for (int i = 0; i < 100 && repository.searchParamsCache.hasRunningTask(); i++) {
            Start.settle(1);
        }
        TimedResult<Void, ExtendedQuery> result = repository.searchParamsCache.holder.result;
        assertEquals(0, result.errorCode);
        return result.result;
    }

    @Test
    public void secondPageContinuesTheSnapshotOfTheFirst() throws Exception {
        ExtendedQuery first = page(1, "");
        assertEquals(3, first.items.size());
        assertEquals(5L, first.total);
        assertFalse(first.note.isEmpty());

        // An advert added meanwhile does not enter the list being paged.
        server.copyAdvert(1001, 1);
        ExtendedQuery second = page(2, first.note);
        assertEquals(2L, second.page);
        assertEquals(5L, second.total);
        assertEquals(2, second.items.size());
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 3; j++) {
                assertNotEquals(first.items.get(j).advId, second.items.get(i).advId);
            }
        }
    }
}
