/*
 * Drives a user's path from a rubric's results to an advert's card. A tap on the row for advert
 * 1001 records an intent, and the card activity is built from that same intent. The test then
 * checks the card's visible texts. It checks the phone button's call and message actions, each of
 * which goes through a number chooser dialog before an intent is started. It checks the photo list
 * opened at the tapped photo and the share intent for the shown photo. A second test opens an
 * advert the server no longer has and checks the error text. Each action is followed by
 * Start.settle before anything is read.
 */
package ru.weltelor.android.realty.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.weltelor.android.realty.StandInTest;
import ru.weltelor.android.realty.Start;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.model.objects.AdvShort;
import ru.weltelor.android.realty.model.objects.ParamsDesc;
import ru.weltelor.android.realty.model.objects.Photos;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.activities.DetailsActivity;
import ru.weltelor.android.realty.ui.activities.PhotoList;
import ru.weltelor.android.realty.ui.activities.RootActivity;
import ru.weltelor.android.realty.ui.adapter.AdsAdapter;
import ru.weltelor.android.realty.ui.views.FloatingActionPanel;
import ru.weltelor.android.realty.ui.views.PhotoImageView;

/**
 * Jobs 4 and 5: a results row opens the advert's card; its phones and photos.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertCardJobTest extends StandInTest {

    /**
     * Collects every visible view of the given type into found, depth first, and returns found. A
     * view that is not VISIBLE is skipped together with its whole subtree, so texts inside a
     * hidden layout never reach the assertions.
     */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE)
            found.add(type.cast(view));
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                find(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    /**
     * Joins the text of every visible TextView in the window, one per line in view-tree order, so
     * the test can check the whole card with contains.
     */
    private static String texts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        for (TextView view : find(activity.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>()))
            sb.append(view.getText()).append('\n');
        return sb.toString();
    }

    /** Picks the first number in the phone chooser and returns what it started. */
    private static Intent pickFirstNumber(Activity activity) throws Exception {
        // Settles once before reading the latest dialog, which is the number chooser opened by the
        // click just before this call.
        Start.settle(1);
        ListView numbers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Builds a fresh view for row 0 from the adapter and passes it as the clicked view, with
        // position 0 and id 0.
        numbers.performItemClick(numbers.getAdapter().getView(0, null, numbers), 0, 0);
        // Null if the pick started nothing; the caller then fails on getAction.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Finds the options item whose shown title equals the string resource and performs it as a
     * tap. Matching is by title, so if two items share a title, the first one is used.
     */
    private static Intent selectMenu(Activity activity, int title) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                // The share action starts a chooser; the caller unwraps it with shared.
                return shadowOf(activity).getNextStartedActivity();
            }
        // Reached only when no item's title matches.
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    /**
     * Unwraps a share chooser. It asserts the outer action is ACTION_CHOOSER, takes the wrapped
     * intent from EXTRA_INTENT, and asserts that one is ACTION_SEND before returning it.
     */
    private static Intent shared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void rowOpensCardWithPhonesAndPhotos() throws Exception {
        RootActivity root = Start.launch();
        // Opens the results for sell, residential, secondary with empty Params and ParamsDesc; the
        // final argument is passed as 1.
        root.showParams(RubricParams.create("sell", "residential", "secondary"), new Params(), new ParamsDesc(), 1);
        Start.settle(30);
        Fragment list = root.getSupportFragmentManager().findFragmentById(R.id.fragment)
                .getChildFragmentManager().findFragmentByTag("list");
        RecyclerView rows = (RecyclerView) list.getView().findViewById(R.id.list);
        AdsAdapter adapter = (AdsAdapter) rows.getAdapter();
        int position = 0;
        // Scans the loaded rows for advert 1001. If it is absent, the index runs past the end, get
        // throws, and the test fails there.
        while (adapter.items.get(position).advId != 1001)
            position++;
        // A holder exists only for a row that has been laid out, so the row is scrolled into view
        // and settled first. Without this, findViewHolderForAdapterPosition would return null.
        rows.scrollToPosition(position);
        Start.settle(1);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();

        // The click only records the started intent. The card is built from that intent, so it
        // receives exactly the extras the row supplied.
        Intent open = shadowOf(root).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), open.getComponent().getClassName());
        DetailsActivity card = Robolectric.buildActivity(DetailsActivity.class, open).setup().get();
        // Settles long enough for the card to load advert 1001 before its texts are read.
        Start.settle(20);

        // Title, price, text, address, phone and date of advert 1001.
        String shown = texts(card);
        for (String text : new String[] {"Продажа, Жилая, Вторичное жильё", "3 200 000 руб.",
                "Светлая квартира в центре, окна во двор.", "(351) 2470001"})
            assertTrue(text + " in\n" + shown, shown.contains(text));
        // Updated two days ago: the date with its time.
        assertTrue(shown, shown.matches("(?s).*\\d{4}, \\d\\d:\\d\\d.*"));

        // The phone button offers a call and a message, each through the number chooser; each
        // of the three shows its own placeholder.
        FloatingActionPanel panel = card.getFabPanel();
        // getCreatedFromResId links each drawable to the resource it came from. The main button
        // shows fab_phone, panel child 0 shows the call icon and child 1 the message icon.
        assertEquals(R.drawable.fab_phone, shadowOf(card.getFab().getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.fab_call, shadowOf(((ImageView) panel.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.fab_sms, shadowOf(((ImageView) panel.getChildAt(1)).getDrawable()).getCreatedFromResId());
        // The panel's actions are reached through the main button, so it is clicked again before
        // each action.
        card.getFab().performClick();
        panel.getChildAt(0).performClick();
        Intent dial = pickFirstNumber(card);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number shown as (351) 2470001 reaches the intent as digits only: tel:3512470001.
        assertEquals("tel:3512470001", dial.getDataString());
        card.getFab().performClick();
        panel.getChildAt(1).performClick();
        Intent sms = pickFirstNumber(card);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The message path uses the same number, with the smsto scheme.
        assertEquals("smsto:3512470001", sms.getDataString());

        // The second of three photos opens the photo list there; a swipe moves on; share sends its link.
        List<PhotoImageView> photos = find(card.getWindow().getDecorView(), PhotoImageView.class, new ArrayList<PhotoImageView>());
        assertEquals(3, photos.size());
        // Index 1 is the second photo, so the list must open at pager item 1 with a title starting
        // with "2 из 3".
        photos.get(1).performClick();
        Intent gallery = shadowOf(card).getNextStartedActivity();
        assertEquals(PhotoList.class.getName(), gallery.getComponent().getClassName());
        PhotoList photoList = Robolectric.buildActivity(PhotoList.class, gallery).setup().get();
        Start.settle(5);
        // The photo list's pager carries the id android.R.id.list.
        ViewPager pager = (ViewPager) photoList.findViewById(android.R.id.list);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(photoList.getSupportActionBar().getTitle().toString().startsWith("2 из 3"));
        // Moving to item 2 stands in for the swipe; the title then reads "3 из 3".
        pager.setCurrentItem(2);
        Start.settle(2);
        assertTrue(photoList.getSupportActionBar().getTitle().toString().startsWith("3 из 3"));
        // These are the photos passed to the list under the extra "photos". Item 2 is the one now
        // shown, so the shared text must end with its large URL.
        ArrayList<Photos> sent = gallery.getParcelableArrayListExtra("photos");
        assertTrue(shared(selectMenu(photoList, R.string.photo_list_share)).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith(sent.get(2).large.url));
    }

    /**
     * An advert gone from the server (code 21) shows the error in the card.
     */
    @Test
    public void removedAdvertShowsError() throws Exception {
        RootActivity root = Start.launch();
        // An AdvShort with only advId set is enough to open the card; 999999 is the id this test
        // expects to be missing on the server.
        AdvShort gone = new AdvShort();
        gone.advId = 999999;
        root.showShortAdvert(gone, RubricParams.create("sell", "residential", "secondary"));
        DetailsActivity card = Robolectric.buildActivity(DetailsActivity.class,
                shadowOf(root).getNextStartedActivity()).setup().get();
        Start.settle(20);
        // The failure shows as text in the card rather than as a dialog, so the card's visible
        // texts are searched.
        assertTrue(texts(card).contains(card.getString(R.string.error_adv_load_failed)));
    }
}
