/*
 * Tests how ResponseSnapshotList reads a search-page reply into an ExtendedQuery. A full reply
 * fills the advert list, the paging totals, the description and the snapshot key. A reply without
 * adverts still carries its page and total. A reply with a nonzero errorCode is read as empty,
 * whatever data it holds.
 */
package ru.weltelor.android.realty.api.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.ResponseBody;

import org.junit.Test;

import ru.weltelor.android.realty.model.objects.ExtendedQuery;

/** A ListSnapshot reply read through the response class the app uses for search pages. */
public class ResponseSnapshotListTest {

    private static ExtendedQuery read(String json) throws Exception {
        // Only the snapshotList field is examined. The status fields are read by ResponseBase, as
        // ApiVersionCheckerTest shows.
        return new ResponseSnapshotList(ResponseBody.create(MediaType.parse("application/json"), json)).snapshotList;
    }

    @Test
    public void pageCarriesAdvertsTotalsAndSnapshotKey() throws Exception {
        ExtendedQuery page = read("{\"errorCode\":0,\"errorType\":\"3\",\"errorMessage\":\"\","
                + "\"AdvShort\":[{\"AdvID\":11,\"Price\":2500000,\"Phone\":[{\"Code\":\"351\",\"Number\":\"2000000\",\"Extra\":\"\"}]},"
                + "{\"AdvID\":12,\"Photo\":[]}],"
                + "\"page\":2,\"total\":52,\"total_found\":300,\"count\":2,"
                + "\"query_desc\":\"Продажа, вторичное\",\"ss_key\":\"snap-1\"}");

        assertEquals(2, page.items.size());
        assertEquals(11L, page.items.get(0).advId);
        // The full number is "8" followed by Code and Number: "8" + "351" + "2000000" gives
        // "83512000000".
        assertEquals("83512000000", page.items.get(0).phones.get(0).getFullNumber());
        assertEquals(12L, page.items.get(1).advId);
        assertEquals(2L, page.page);
        assertEquals(52L, page.total);
        assertEquals(300L, page.totalFound);
        assertEquals(2L, page.count);
        assertEquals("Продажа, вторичное", page.queryDesc);
        // The reply's ss_key ends up in the note field.
        assertEquals("snap-1", page.note);
    }

    @Test
    public void emptyPageAndErrorReplyLeaveAnEmptyList() throws Exception {
        // errorMessage, AdvShort and total_found may be absent; page and total are still read.
        ExtendedQuery empty = read("{\"errorCode\":0,\"errorType\":\"3\",\"page\":3,\"total\":100,\"count\":0}");
        assertTrue(empty.items.isEmpty());
        assertEquals(3L, empty.page);
        assertEquals(100L, empty.total);

        // With errorCode 2, the advert, total and ss_key are all discarded. The result holds no
        // partial data, as the next three asserts show.
        ExtendedQuery failed = read("{\"errorCode\":2,\"errorType\":\"3\",\"errorMessage\":\"token\","
                + "\"AdvShort\":[{\"AdvID\":1}],\"page\":1,\"total\":1,\"ss_key\":\"k\"}");
        assertTrue(failed.items.isEmpty());
        assertEquals(0L, failed.total);
        assertEquals("", failed.note);
    }
}
