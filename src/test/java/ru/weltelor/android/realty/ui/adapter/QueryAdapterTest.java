/*
 * Checks how QueryAdapter shows each saved query's counter of new adverts. The test fills the
 * adapter's counters map and showCounters flag directly instead of loading them, then inflates
 * each row with getView and reads its R.id.query_counter view.
 */
package ru.weltelor.android.realty.ui.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.weltelor.android.realty.model.objects.SavedQuery;
import ru.weltelor.android.realty.r74.R;

/**
 * The saved-query rows' counters of new adverts.
 */
@RunWith(RobolectricTestRunner.class)
public class QueryAdapterTest {

    /**
     * Builds a SavedQuery from JSON with QueryID, Name and an empty params object. The counters
     * below are keyed by the same ids, 1L to 3L.
     */
    private static SavedQuery query(long id) throws Exception {
        return new SavedQuery(new JSONObject().put("QueryID", id).put("Name", "Запрос " + id).put("params", new JSONObject()));
    }

    /**
     * Over 99 reads "99+", a count shows as is, none new hides the counter but keeps its place.
     */
    @Test
    public void countersShowUpTo99AndHideZero() throws Exception {
        QueryAdapter adapter = new QueryAdapter(RuntimeEnvironment.getApplication());
        // The counters are switched on and filled through the adapter's own fields, so no request
        // for counts is involved.
        adapter.showCounters = true;
        adapter.setItems(Arrays.asList(query(1), query(2), query(3)));
        adapter.counters.put(1L, 150L);
        adapter.counters.put(2L, 7L);
        adapter.counters.put(3L, 0L);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Each row is inflated fresh with a null convertView, so no view carries state from
        // another position.
        TextView first = (TextView) adapter.getView(0, null, parent).findViewById(R.id.query_counter);
        TextView second = (TextView) adapter.getView(1, null, parent).findViewById(R.id.query_counter);
        TextView third = (TextView) adapter.getView(2, null, parent).findViewById(R.id.query_counter);
        assertEquals("99+", first.getText().toString());
        assertEquals("7", second.getText().toString());
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals(View.INVISIBLE, third.getVisibility());
    }
}
