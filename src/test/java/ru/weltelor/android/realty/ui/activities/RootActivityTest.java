/*
 * Drives RootActivity as a user would, through the app launched by Start.launch against the
 * class's StandInServer. The first test clicks every drawer item in order and checks the fragment
 * shown, then checks that the last item starts the preferences activity. The second test walks the
 * back button through its stages: drawer, back stack, then a warning before exit. Start.settle and
 * frames give animations and loads time between steps.
 */
package ru.weltelor.android.realty.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.weltelor.android.realty.StandInTest;
import ru.weltelor.android.realty.Start;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.fragments.AboutFragment;
import ru.weltelor.android.realty.ui.fragments.AddAdvFragment;
import ru.weltelor.android.realty.ui.fragments.AuthorizationFragment;
import ru.weltelor.android.realty.ui.fragments.CatalogFragment;
import ru.weltelor.android.realty.ui.fragments.FavRubricsFragment;
import ru.weltelor.android.realty.ui.fragments.FeedbackFragment;
import ru.weltelor.android.realty.ui.fragments.MyRubricsFragment;
import ru.weltelor.android.realty.ui.fragments.QueriesFragment;
import ru.weltelor.android.realty.ui.fragments.SearchFormFragment;
import ru.weltelor.android.utils.library.mcc.services.ServicesFragment;

@RunWith(RobolectricTestRunner.class)
public class RootActivityTest extends StandInTest {

    /**
     * Draws the window while the clock runs, as a screen would: the drawer slides on draws.
     */
    private static void frames(RootActivity root) throws InterruptedException {
        // Ten draws with a settle after each, about one second in all. A 1×1 bitmap is enough,
        // since only the draw calls matter, not the pixels.
        for (int i = 0; i < 10; i++) {
            root.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            Start.settle(1);
        }
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        RootActivity root = Start.launch();
        // One entry per drawer item, in drawer order. Two items open ServicesFragment.
        Class<?>[] screens = {SearchFormFragment.class, CatalogFragment.class, QueriesFragment.class,
                FavRubricsFragment.class, MyRubricsFragment.class, AddAdvFragment.class, AuthorizationFragment.class,
                FeedbackFragment.class, AboutFragment.class, ServicesFragment.class, ServicesFragment.class};
        ListView items = (ListView) root.findViewById(R.id.drawer_list);
        // The drawer has one more item than screens: the last, which opens an activity instead of
        // a fragment.
        assertEquals(screens.length + 1, items.getCount());
        for (int i = 0; i < screens.length; i++) {
            // Clicked by position with a null view; the position also serves as the id.
            items.performItemClick(null, i, i);
            Start.settle(5);
            assertEquals("item " + i, screens[i], shown(root).getClass());
        }
        items.performItemClick(null, screens.length, screens.length);
        assertEquals(PreferencesHoneycomb.class.getName(),
                shadowOf(root).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Back closes the drawer (open on the first start), then pops the login screen opened over the
     * search form, then, without fast exit, only warns before a second press exits.
     */
    @Test
    public void backClosesDrawerThenPopsThenExitsOnSecondPress() throws Exception {
        RootActivity root = Start.launch();
        DrawerLayout drawer = (DrawerLayout) root.findViewById(R.id.drawer_layout);
        // Open on first start, so the first back press goes to the drawer.
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        root.onBackPressed();
        frames(root);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        root.hide();
        Start.settle(5);
        // hide leads to the login screen over the search form, as this assert requires.
        assertEquals(AuthorizationFragment.class, shown(root).getClass());
        root.onBackPressed();
        Start.settle(5);
        assertEquals(SearchFormFragment.class, shown(root).getClass());
        root.onBackPressed();
        // The first back press on the search form only warns, and the activity keeps running.
        assertFalse(root.isFinishing());
        root.onBackPressed();
        assertTrue(root.isFinishing());
    }
}
