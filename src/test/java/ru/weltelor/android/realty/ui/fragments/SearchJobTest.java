/*
 * Drives the search screens end to end under Robolectric. Each test fills the form in the shown
 * fragment through its dialogs and picker activities, runs the search with the action button, and
 * checks the results list, the empty state, the save dialog or the recent-searches tab. The static
 * helpers find views by class or by visible text, open a field and answer the dialog or activity
 * it brings up. Every step is followed by Start.settle before anything is read. The adverts copied
 * in moreAdverts, and the recent searches the tests leave behind, are shared by the whole class.
 */
package ru.weltelor.android.realty.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.StandInTest;
import ru.weltelor.android.realty.Start;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.model.objects.ParamsDesc;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.activities.AddressActivity;
import ru.weltelor.android.realty.ui.activities.CityActivity;
import ru.weltelor.android.realty.ui.activities.DetailsActivity;
import ru.weltelor.android.realty.ui.activities.RootActivity;
import ru.weltelor.android.realty.ui.adapter.AdsAdapter;

/**
 * Search: the form with its pickers, the results list (pages, sort, card), the empty
 * state, saving a query and the recent searches.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest extends StandInTest {

    /**
     * This runs once before any test of the class. The ten further copies made inside the first
     * test also stay for whichever tests run after it.
     */
    @BeforeClass
    public static void moreAdverts() {
        // 60 more adverts like 1012 (Копейск, ул. Победы): 61 matches, two pages of 50.
        server.copyAdvert(1012, 60);
    }

    /**
     * Depth-first search that returns v itself if it has the class, else the first match among its
     * children in child order, or null if the tree has none.
     */
    private static <T> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        // For a leaf that is not a ViewGroup the loop condition fails at once, so only groups are
        // descended into.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), cls);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** The form row (its field view) whose label is the text. */
    private static View field(ListView form, String label) {
        for (int i = 0; i < form.getAdapter().getCount(); i++) {
            // Each row is built fresh with getView(i, null, form) instead of being read from the
            // screen, so rows scrolled out of the ListView are found too. The child 0 returned is
            // the field view inside that new row.
            View row = form.getAdapter().getView(i, null, form);
            ArrayList<View> found = new ArrayList<>();
            // The first row whose views' text matches the label wins, so the order of the form
            // rows decides which field a label reaches.
            row.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return ((ViewGroup) row).getChildAt(0);
            }
        }
        throw new AssertionError("no field " + label);
    }

    private static boolean shows(View v, String text) {
        ArrayList<View> found = new ArrayList<>();
        v.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /**
     * Returns whatever dialog was shown last, so each call must come right after the click that
     * opened the wanted dialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(ListView items, String title) {
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are compared by String.valueOf, that is by their toString, against the visible
            // title.
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                // No row view is needed here, and the position i is passed as the id as well.
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    /**
     * Opens the field's dialog, taps the item with that title in its list, then settles.
     */
    private static void choose(ListView form, String label, String title) throws Exception {
        field(form, label).performClick();
        pick(dialog().getListView(), title);
        Start.settle(5);
    }

    /**
     * An empty string leaves that bound blank; the positive button then applies both values at
     * once.
     */
    private static void range(ListView form, String label, String min, String max) throws Exception {
        field(form, label).performClick();
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.et_min_value)).setText(min);
        ((EditText) d.findViewById(R.id.et_max_value)).setText(max);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle(2);
    }

    /** Types into the picker's search view, taps the first suggestion and returns the result. */
    private static void picker(RootActivity root, Class<? extends Activity> cls, String text, int accept)
            throws Exception {
        // Robolectric does not really start the picker, so the pending request from the last field
        // click is taken and the activity is built and set up by hand from that same intent.
        ShadowActivity.IntentForResult request = shadowOf(root).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(cls, request.intent).setup().get();
        Start.settle(2);
        find(picker.getWindow().getDecorView(), SearchView.class).setQuery(text, false);
        // The longer settle gives the suggestions for the typed text time to fill the list before
        // it is read.
        Start.settle(10);
        ListView list = (ListView) picker.findViewById(R.id.list);
        // The query text is the failure message, so an empty suggestion list names what was typed.
        assertTrue(text, list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        // An accept of 0 means tapping the suggestion is enough. Any other value is the id of the
        // menu item selected afterwards to confirm.
        if (accept != 0) {
            picker.onOptionsItemSelected(new RoboMenuItem(accept));
        }
        assertTrue(picker.isFinishing());
        // Hands the picker's result code and intent back to root as the answer to the original
        // request, the way a finished activity would.
        shadowOf(root).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Start.settle(10);
    }

    /**
     * Fills the three required fields in this order and returns the form so each test can add its
     * own fields.
     */
    private static ListView searchForm(RootActivity root) throws Exception {
        ListView form = (ListView) shown(root).getView().findViewById(android.R.id.list);
        choose(form, "Раздел", "Продажа");
        choose(form, "Рубрика", "Жилая");
        choose(form, "Подрубрика", "Вторичное жильё");
        Start.settle(10);
        return form;
    }

    /**
     * Looked up again on every call, so after a reload the caller gets the adapter the list holds
     * now and not a stale one.
     */
    private static AdsAdapter results(RootActivity root) {
        return (AdsAdapter) list(root).getAdapter();
    }

    @Test
    public void formSearchPagesSortsAndOpensTheCard() throws Exception {
        RootActivity root = Start.launch();
        ListView form = searchForm(root);
        field(form, "Город").performClick();
        // The city picker is searched with "Ко" and its first suggestion is taken without any
        // confirming menu item.
        picker(root, CityActivity.class, "Ко", 0);
        assertTrue(shows(field(form, "Город"), "Копейск"));
        field(form, "Адрес").findViewById(R.id.main_address).performClick();
        // The address picker opens from the field's main_address view rather than the field
        // itself, and is confirmed with menu item id 2.
        picker(root, AddressActivity.class, "Поб", 2);
        // Only an upper price and a lower area are set; the empty strings leave the other bounds
        // open.
        range(form, "Цена", "", "3000000");
        range(form, "Площадь, м²", "40", "");
        field(form, "Комнат").performClick();
        pick(dialog().getListView(), "2-комн.");
        // Unlike choose, the rooms dialog needs its positive button after the pick.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown(root).getView().findViewById(R.id.control_action_button).performClick();
        Start.settle(30);

        // Page 1: 50 of the 61 matches. Ten more arrive on the server now; page 2 continues the
        // list frozen under the ss_key, so it brings the 11 left of it and ends there.
        AdsAdapter adapter = results(root);
        assertEquals(50, adapter.items.size());
        assertEquals("Результаты поиска", root.getTitle().toString());
        // The row's own text is passed as the message, so a failure shows the row that was really
        // there.
        assertTrue(JobSteps.rows(list(root)).get(0), JobSteps.rows(list(root)).get(0).endsWith("|45 м², 2-комн., этаж 3/5"));
        server.copyAdvert(1012, 10);
        RecyclerView list = list(root);
        final List<String> inserted = new ArrayList<>();
        // Registered only after page 1 is in, so only the insert made by page 2 is recorded.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart + "+" + itemCount);
            }
        });
        // Scrolling to position 49, the last row of page 1, is what makes the list fetch page 2.
        list.scrollToPosition(49);
        Start.settle(20);
        assertEquals(61, adapter.items.size());
        // 61 matches plus 10 new would be 71, and 71 − 50 = 21, yet only 11 are inserted at 50, as
        // one range. The footer is hidden because the list has ended.
        assertEquals(Arrays.asList("50+11"), inserted);
        assertFalse(adapter.footerShown);

        // Price sort picked twice: ascending, then descending; the list reloads from page 1 and
        // a tap on the first row opens the dearest.
        root.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(12));
        Start.settle(20);
        // The tolerance of 0.5 absorbs float rounding of the price.
        assertEquals(2900000f, results(root).items.get(0).price, 0.5f);
        root.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(12));
        Start.settle(20);
        // The sort reloads the list, so the adapter is fetched again instead of reusing the old
        // one.
        adapter = results(root);
        assertEquals(50, adapter.items.size());
        assertEquals(2960000f, adapter.items.get(0).price, 0.5f);
        // Descending order is checked only between the first and the last row of page 1.
        assertTrue(adapter.items.get(0).price > adapter.items.get(49).price);
        list(root).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent card = shadowOf(root).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), card.getComponent().getClassName());
        // The card is opened for the tapped row, matched by the advId extra.
        assertEquals(adapter.items.get(0).advId, card.getExtras().getLong("advId"));
    }

    /**
     * No match: the empty state's button opens the search form again. Saving the query as a
     * guest keeps it locally and says so.
     */
    @Test
    public void noMatchShowsEmptyStateAndGuestSavesTheQuery() throws Exception {
        RootActivity root = Start.launch();
        ListView form = searchForm(root);
        // An upper price of 1000 is set so that no advert matches.
        range(form, "Цена", "", "1000");
        shown(root).getView().findViewById(R.id.control_action_button).performClick();
        Start.settle(20);

        // The results fragment is found by its tag "list" among the shown fragment's children.
        View results = shown(root).getChildFragmentManager().findFragmentByTag("list").getView();
        assertEquals(0, results(root).items.size());
        View empty = results.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(shows(empty, root.getString(R.string.empty)));

        // Menu item id 2 opens the dialog whose text field and positive button are used next.
        root.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(2));
        AlertDialog save = dialog();
        ((EditText) save.findViewById(R.id.et_str_value)).setText("Дёшево");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle(5);
        assertEquals(root.getString(R.string.sr_saved), ShadowToast.getTextOfLatestToast());

        empty.findViewById(R.id.button).performClick();
        Start.settle(10);
        assertEquals(SearchFormFragment.class, shown(root).getClass());
        // Saved queries live on tab 0 of the queries screen, where the new name must appear.
        assertTrue(shows(savedTab(root, 0), "Дёшево"));
    }

    /**
     * Each search lands in the recent searches: a tap runs it again, a long press deletes it;
     * at most 10 are kept.
     */
    @Test
    public void recentSearchesRerunDeleteAndKeepTen() throws Exception {
        RootActivity root = Start.launch();
        searchForm(root);
        shown(root).getView().findViewById(R.id.control_action_button).performClick();
        Start.settle(20);
        // Without city or ranges the search finds 4 adverts.
        assertEquals(4, results(root).items.size());

        // Newest first (other tests of this class may have left theirs below).
        ListView recent = (ListView) savedTab(root, 1).findViewById(R.id.list);
        // The count is taken before the rerun, because earlier tests may have left entries and
        // only the difference can be asserted.
        int count = recent.getCount();
        assertEquals("Продажа, Жилая, Челябинск", recentText(recent, 0));
        recent.performItemClick(null, 0, 0);
        Start.settle(20);
        assertEquals(4, results(root).items.size());

        recent = (ListView) savedTab(root, 1).findViewById(R.id.list);
        // Running a recent search again must not add a second entry.
        assertEquals(count, recent.getCount());
        // The long press starts the action mode; item 1 of its menu asks for deletion and the
        // dialog's positive button confirms it.
        recent.getOnItemLongClickListener().onItemLongClick(recent, null, 0, 0);
        Menu mode = ((QueriesFragment) shown(root)).actionMode.getActionMode().getMenu();
        ((MenuBuilder) mode).performItemAction(mode.findItem(1), 0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle(5);
        recent = (ListView) savedTab(root, 1).findViewById(R.id.list);
        assertEquals(count - 1, recent.getCount());
        // When only one entry existed the list is now empty, so the top row is checked only if
        // count was above 1.
        assertFalse(count > 1 && recentText(recent, 0).equals("Продажа, Жилая, Челябинск"));

        // Eleven more searches: the oldest drops out.
        for (int i = 1; i <= 11; i++) {
            Params price = new Params();
            price.addString("Price_max", String.valueOf(i * 1000000));
            // The queries go straight into the store, each with a different Price_max, so each is
            // a separate entry.
            App.getSearchHistoryStore().addQuery("", RubricParams.create("sell", "residential", "secondary"), price,
                    new ParamsDesc());
        }
        assertEquals(10, ((ListView) savedTab(root, 1).findViewById(R.id.list)).getCount());
    }

    private static String recentText(ListView recent, int i) {
        // Reads the query_text of a freshly built row, so the row need not be on screen.
        return ((TextView) recent.getAdapter().getView(i, null, recent).findViewById(R.id.query_text)).getText().toString();
    }

    /** The queries screen (drawer item 2) on the tab: 0 saved, 1 recent. */
    private static View savedTab(RootActivity root, int tab) throws Exception {
        ListView drawer = (ListView) root.findViewById(R.id.drawer_list);
        // If the queries screen is already shown, drawer item 0 is opened first so that item 2 is
        // then opened anew rather than clicked while already shown.
        if (shown(root) instanceof QueriesFragment) {
            drawer.performItemClick(null, 0, 0);
            Start.settle(5);
        }
        drawer.performItemClick(null, 2, 2);
        Start.settle(10);
        ((android.support.v4.view.ViewPager) shown(root).getView()).setCurrentItem(tab);
        Start.settle(10);
        for (Fragment f : shown(root).getChildFragmentManager().getFragments()) {
            // Tab 1 takes the LastQueriesFragment. Tab 0 takes the first child fragment of any
            // other class.
            if ((tab == 1) == (f instanceof LastQueriesFragment)) {
                return f.getView();
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    /**
     * The results RecyclerView is the view with id list inside the child fragment tagged "list".
     */
    private static RecyclerView list(RootActivity root) {
        Fragment list = shown(root).getChildFragmentManager().findFragmentByTag("list");
        return (RecyclerView) list.getView().findViewById(R.id.list);
    }
}
