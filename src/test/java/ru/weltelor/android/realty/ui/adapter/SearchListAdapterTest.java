/*
 * Checks that SearchListAdapter reports a following page from addItems as one range insert placed
 * after the rows that setItems put in. It also checks that neither call raises a range-changed
 * event for rows already shown.
 */
package ru.weltelor.android.realty.ui.adapter;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.weltelor.android.realty.model.objects.AdvShort;

/**
 * The favourites' and own adverts' lists: a next page is appended to the rows already shown.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchListAdapterTest {

    @Test
    public void nextPageIsReportedAsInsertedAfterTheShownRows() {
        SearchListAdapter adapter = new SearchListAdapter(RuntimeEnvironment.getApplication(), null, null, null);
        final List<String> events = new ArrayList<>();
        // The observer records only range inserts and range changes, so any other kind of
        // notification, such as a whole-set change, leaves no entry in events.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                events.add("inserted " + positionStart + "+" + itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                events.add("changed " + positionStart + "+" + itemCount);
            }
        });
        adapter.setItems(Arrays.asList(new AdvShort(), new AdvShort()));
        adapter.addItems(Arrays.asList(new AdvShort(), new AdvShort(), new AdvShort()));
        // Two rows are set, then three are added, so the insert starts at 2 (the old size) and
        // covers 3. That single entry also shows setItems raised no range event at all.
        assertEquals(Arrays.asList("inserted 2+3"), events);
    }
}
