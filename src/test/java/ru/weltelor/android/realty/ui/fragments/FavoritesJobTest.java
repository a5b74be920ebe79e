/*
 * Walks through favourites for a logged-in user and for a guest. The first test logs in through
 * the auth manager and adds advert 1003 from a results row's context menu. It adds 1002 from its
 * card with a remark, checks the favourites rubric count and list, and deletes both through the
 * action mode. The second test opens favourites as a guest and logs in from the empty view's
 * button. It then has the server expire the token, so the next load logs the user out and shows
 * the error. A @Before clears the static auth store, so neither test inherits the other's login.
 */
package ru.weltelor.android.realty.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.StandInTest;
import ru.weltelor.android.realty.Start;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.model.objects.ParamsDesc;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.activities.DetailsActivity;
import ru.weltelor.android.realty.ui.activities.RootActivity;
import ru.weltelor.android.realty.ui.adapter.AdsAdapter;
import ru.weltelor.android.realty.ui.adapter.SearchListAdapter;
import ru.weltelor.android.utils.library.view.EmptyView;

/**
 * Job 7: favourites added from the results and the card, a remark, the rubrics with their counts,
 * the rubric's list and its delete; as a guest, login and back; an expired token.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesJobTest extends StandInTest {

    /**
     * The account both tests log in with, always with the password "ivan2024".
     */
    private static final String EMAIL = "ivan@mail.example";

    /**
     * The app keeps its auth store in a static field: each test starts logged out.
     */
    @Before
    public void loggedOut() {
        App.getAuthManager().storage.clearAuth();
    }

    /**
     * Drawer position 3 opens favourites. Settling lets the fragment load before callers read
     * shown(root).
     */
    private static void openFavourites(RootActivity root) throws Exception {
        ((ListView) root.findViewById(R.id.drawer_list)).performItemClick(null, 3, 3);
        Start.settle(10);
    }

    /**
     * Reads the message inside the fragment's empty view; the guest, empty and error states are
     * told apart only by this text.
     */
    private static String emptyText(Fragment fragment) {
        return ((TextView) fragment.getView().findViewById(R.id.empty).findViewById(R.id.message)).getText().toString();
    }

    /**
     * Clicks the item of the latest dialog whose adapter item's toString equals title. It casts to
     * the platform android.app.AlertDialog, unlike the support AlertDialog used for the remark and
     * delete dialogs.
     */
    private static void clickDialogItem(String title) {
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                return;
            }
        throw new AssertionError("no item " + title);
    }

    /**
     * Performs the options item whose shown title equals the string resource; fails if there is
     * none.
     */
    private static void selectMenu(Activity activity, int title) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                return;
            }
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    private static int position(AdsAdapter adapter, long advId) {
        // Returns the adapter position of the advert with this id.
        return adapter.indexOfId(advId);
    }

    /**
     * Scrolls and settles first, because findViewHolderForAdapterPosition returns null for a row
     * that is not laid out.
     */
    private static View row(RecyclerView rows, int position) throws Exception {
        rows.scrollToPosition(position);
        Start.settle(1);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void addFromListAndCardRemarkCountsListAndDelete() throws Exception {
        RootActivity root = Start.launch();
        // Blocks on the login's first result, so the account is authorised before any favourite is
        // added.
        App.getAuthManager().login(EMAIL, "ivan2024").toBlocking().first();
        Start.settle(5);

        // Results: a row's context menu adds 1003.
        root.showParams(RubricParams.create("sell", "residential", "secondary"), new Params(), new ParamsDesc(), 1);
        Start.settle(30);
        RecyclerView rows = (RecyclerView) shown(root).getChildFragmentManager().findFragmentByTag("list")
                .getView().findViewById(R.id.list);
        AdsAdapter results = (AdsAdapter) rows.getAdapter();
        // A long press opens the row's context menu, which offers the add item.
        row(rows, position(results, 1003)).performLongClick();
        clickDialogItem(root.getString(R.string.favorites_add));
        Start.settle(10);
        // The item is looked up again after the add and must now carry favorite.
        assertTrue(results.items.get(position(results, 1003)).favorite);

        // The card of 1002 adds it and writes a remark.
        row(rows, position(results, 1002)).performClick();
        DetailsActivity card = Robolectric.buildActivity(DetailsActivity.class,
                shadowOf(root).getNextStartedActivity()).setup().get();
        Start.settle(20);
        // The card's menu adds 1002, so favourites now hold 1002 and 1003, both in the same
        // rubric.
        selectMenu(card, R.string.favorites_add);
        Start.settle(10);
        selectMenu(card, R.string.favorites_remark);
        AlertDialog remark = (AlertDialog) ShadowDialog.getLatestDialog();
        // The remark dialog's first EditText in tree order takes the text.
        find(remark.getWindow().getDecorView(), EditText.class).setText("звонить вечером");
        remark.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle(10);
        // Closes the card so the following steps act on the root activity again.
        card.finish();

        // Favourites: the rubric with its count of 2, then its list with the remark.
        openFavourites(root);
        ListView rubrics = (ListView) shown(root).getView().findViewById(R.id.list);
        // A section header, then the one rubric.
        assertEquals(2, rubrics.getCount());
        // Position 0 is the section header and position 1 the rubric. Its count is 2, for 1002 and
        // 1003.
        View rubric = rubrics.getAdapter().getView(1, null, rubrics);
        assertEquals("2", ((TextView) rubric.findViewById(R.id.count)).getText().toString());
        rubrics.performItemClick(rubric, 1, 1);
        Start.settle(20);
        Fragment favAds = shown(root).getChildFragmentManager().findFragmentByTag("list");
        RecyclerView favRows = (RecyclerView) favAds.getView().findViewById(R.id.list);
        SearchListAdapter favourites = (SearchListAdapter) favRows.getAdapter();
        assertEquals(2, favourites.getItems().size());
        // The remark is read from the item found by id 1002, not by position, since the order is
        // not fixed here.
        assertEquals("звонить вечером", favourites.getItems().get(favourites.findPositionById(1002)).favRemark);

        // Both selected and deleted after a confirm: the server keeps none.
        row(favRows, 0).performLongClick();
        row(favRows, 1).performClick();
        Start.settle(1);
        // The first ActionMenuItemView found in the window is used as the delete action; its
        // confirm dialog is accepted next.
        find(root.getWindow().getDecorView(), ActionMenuItemView.class).performClick();
        Start.settle(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle(10);
        assertEquals(0, favourites.getItems().size());
        // Reopening favourites asks the server again; it now has none, so the empty text shows.
        openFavourites(root);
        assertEquals(root.getString(R.string.favorites_empty_text), emptyText(shown(root)));
    }

    /**
     * As a guest favourites offer the login, which comes back to them; when the server ends the
     * session, the next request logs out and says so.
     */
    @Test
    public void guestLogsInFromFavouritesAndExpiredTokenLogsOut() throws Exception {
        RootActivity root = Start.launch();
        openFavourites(root);
        // As a guest, the empty view says the user is not authorised and its button leads to the
        // login form.
        assertEquals(root.getString(R.string.favorites_auth_failed_text), emptyText(shown(root)));
        shown(root).getView().findViewById(R.id.button).performClick();
        Start.settle(5);
        View form = shown(root).getView();
        ((EditText) form.findViewById(R.id.et_auth_email)).setText(EMAIL);
        ((EditText) form.findViewById(R.id.et_auth_password)).setText("ivan2024");
        form.findViewById(R.id.btn_auth_login).performClick();
        Start.settle(10);
        // After login the app comes back to the favourites rubrics, which are empty for this
        // account.
        assertEquals(FavRubricsFragment.class, shown(root).getClass());
        assertEquals(root.getString(R.string.favorites_empty_text), emptyText(shown(root)));

        server.expireToken(EMAIL);
        ((ListView) root.findViewById(R.id.drawer_list)).performItemClick(null, 0, 0);
        Start.settle(5);
        openFavourites(root);
        assertFalse(App.isAuthorized());
        // The failed request logs the user out and shows the unauthorised message, with the button
        // offering the login again.
        assertEquals(root.getString(R.string.error_unauthorized), emptyText(shown(root)));
        assertEquals(root.getString(R.string.not_logged_button),
                ((TextView) shown(root).getView().findViewById(R.id.button)).getText().toString());
    }

    /**
     * Returns the first view of the type in a depth-first search that includes view itself, or
     * null if there is none. Visibility is not checked.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }


}
