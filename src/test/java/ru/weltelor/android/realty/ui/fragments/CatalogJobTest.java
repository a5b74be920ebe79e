/*
 * Opens the catalogue through drawer item 1 and checks it has a sell tab and a rent tab. Each tab
 * pages to a list of section headers, each followed by its rubrics with advert counts. It then
 * taps a rubric and checks its list of adverts. Row texts are read by having the adapter build
 * each row fresh, so the list need not be laid out. Pages are found among the pager fragment's
 * children by their "type" argument rather than by child order.
 */
package ru.weltelor.android.realty.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.weltelor.android.realty.StandInTest;
import ru.weltelor.android.realty.Start;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.activities.RootActivity;
import ru.weltelor.android.realty.ui.adapter.AdsAdapter;

/**
 * The catalogue: its tabs per deal, rubric counts by section, and a rubric's adverts.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogJobTest extends StandInTest {

    /** The texts of each row of the list. */
    private static List<String> rows(ListView list) {
        // Each row is built with no recycled view. Its visible texts are joined with spaces and
        // the trailing space is trimmed: a header gives "Жилая", a rubric gives "Вторичное жильё
        // 5".
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder sb = new StringBuilder();
            texts(list.getAdapter().getView(i, null, list), sb);
            rows.add(sb.toString().trim());
        }
        return rows;
    }

    /**
     * Only each TextView's own visibility is checked; groups are searched whatever their
     * visibility.
     */
    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) v).getText()).append(' ');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /**
     * Switches the pager to the tab and settles. It then returns the list of the child fragment
     * whose "type" argument is "sell" for tab 0 and "rent" for any other tab.
     */
    private static ListView page(RootActivity root, int tab) throws Exception {
        ViewPager pager = (ViewPager) shown(root).getView();
        pager.setCurrentItem(tab);
        Start.settle(10);
        for (Fragment f : shown(root).getChildFragmentManager().getFragments()) {
            if (f.getArguments().getString("type").equals(tab == 0 ? "sell" : "rent")) {
                return (ListView) f.getView().findViewById(R.id.list);
            }
        }
        throw new AssertionError("no page " + tab);
    }

    @Test
    public void tabsPerDealCountsAndRubricOpensItsAdverts() throws Exception {
        RootActivity root = Start.launch();
        ((ListView) root.findViewById(R.id.drawer_list)).performItemClick(null, 1, 1);
        Start.settle(20);

        TabLayout tabs = root.getTabLayout();
        assertEquals(2, tabs.getTabCount());
        assertEquals("Продажа", tabs.getTabAt(0).getText());
        assertEquals("Аренда", tabs.getTabAt(1).getText());
        // Each section's header, then its rubrics with the count of visible adverts (1009 is
        // hidden, so rent's flats count 1).
        assertEquals(Arrays.asList("Жилая", "Вторичное жильё 5", "Новостройки 2", "Земля", "Сады 1",
                "Гаражи", "Парковки 1"), rows(page(root, 0)));
        assertEquals(Arrays.asList("Жилая", "Квартиры 1", "Коммерческая", "Офисы 1"), rows(page(root, 1)));

        // A tap on a rubric lists its adverts: all five on one page, so no footer.
        ListView sell = page(root, 0);
        // Position 1 is the first rubric after the "Жилая" header, so this opens the
        // secondary-housing rubric with its 5 adverts.
        sell.performItemClick(null, 1, 1);
        Start.settle(30);
        Fragment list = shown(root).getChildFragmentManager().findFragmentByTag("list");
        AdsAdapter adapter = (AdsAdapter) ((RecyclerView) list.getView().findViewById(R.id.list)).getAdapter();
        assertEquals(5, adapter.items.size());
        // footerShown stays false when every advert fits on one page.
        assertFalse(adapter.footerShown);
    }
}
