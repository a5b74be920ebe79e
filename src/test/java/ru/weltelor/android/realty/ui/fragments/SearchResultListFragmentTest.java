package ru.weltelor.android.realty.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.weltelor.android.realty.Start;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.model.objects.ParamsDesc;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.activities.RootActivity;
import ru.weltelor.android.realty.ui.adapter.AdsAdapter;
import standin.StandInServer;

/**
 * Job 2: a search from the form lists the rubric's adverts the server returns.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchResultListFragmentTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
        System.setProperty("realty.server", server.address());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void searchListsTheRubricsAdvertsWithoutFooter() throws Exception {
        RootActivity root = Start.launch();
        root.showParams(RubricParams.create("sell", "residential", "secondary"), new Params(), new ParamsDesc(), 1);
        Start.settle(30);

        Fragment results = root.getSupportFragmentManager().findFragmentById(R.id.fragment);
        Fragment list = results.getChildFragmentManager().findFragmentByTag("list");
        AdsAdapter adapter = (AdsAdapter) ((RecyclerView) list.getView().findViewById(R.id.list)).getAdapter();

        // The data file holds 5 adverts in sell/residential/secondary, each kept under its own
        // AdvID: one page, so no footer.
        assertEquals(5, adapter.items.size());
        assertFalse(adapter.footerShown);
    }
}
