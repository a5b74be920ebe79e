/*
 * Covers the drawer screens of RootActivity: about, services, apps and settings. Each test starts
 * with Start.launch, opens a drawer entry through openDrawerItem by matching its title string,
 * then checks the shown fragment's views or the intents the screen starts, read through
 * Robolectric shadows. The settings screen is a separate PreferencesHoneycomb activity that the
 * test builds from the started intent. The last test shows that a preference changed there is read
 * by RootActivity without recreating it.
 */
package ru.weltelor.android.realty.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.weltelor.android.realty.StandInTest;
import ru.weltelor.android.realty.Start;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.activities.PreferencesHoneycomb;
import ru.weltelor.android.realty.ui.activities.RootActivity;

/**
 * About, the other services and apps, and the fast-exit setting, each from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutServicesSettingsJobTest extends StandInTest {

    /**
     * Finds the drawer row whose item equals the title string, so it relies on the drawer
     * adapter's items being those Strings. It clicks with a null view and uses the position as the
     * id, and throws AssertionError when no row matches.
     */
    private static void openDrawerItem(RootActivity root, int titleRes) throws Exception {
        ListView items = (ListView) root.findViewById(R.id.drawer_list);
        for (int i = 0; i < items.getCount(); i++) {
            if (root.getString(titleRes).equals(items.getItemAtPosition(i))) {
                items.performItemClick(null, i, i);
                // Settles so that the fragment change triggered by the click is done before the
                // caller reads shown(root).
                Start.settle(10);
                return;
            }
        }
        throw new AssertionError("no drawer item " + root.getString(titleRes));
    }

    /**
     * The titles the services grid shows.
     */
    private static List<String> tiles(GridView grid) {
        List<String> titles = new ArrayList<>();
        // Reads only the children the grid has laid out, so tiles outside the laid-out area would
        // be missing from the list.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return titles;
    }

    /**
     * On the default (short) screen share and update are menu items; update is there because the
     * server's last version is newer than the app's.
     */
    @Test
    public void aboutShowsVersionTermsShareUpdateAndEmailOpensFeedback() throws Exception {
        RootActivity root = Start.launch();
        openDrawerItem(root, R.string.title_about);
        assertEquals(root.getString(R.string.about_version, "1.1"),
                ((TextView) root.findViewById(R.id.version)).getText().toString());

        root.findViewById(R.id.terms_of_use).performClick();
        Start.settle(10);
        // The dialog opened by the terms click is the latest one. It is dismissed before the menu
        // is used.
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) terms.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Пользуясь приложением"));
        terms.dismiss();

        // Menu items are clicked by id: 1 starts the share chooser and 2 the store page, as the
        // intents asserted below show.
        assertTrue(shadowOf(root).clickMenuItem(1));
        Intent chooser = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The getParcelableExtra overload that takes a class is the API 33 form of this lookup.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://realty.example/app/"));

        assertTrue(shadowOf(root).clickMenuItem(2));
        assertEquals("market://details?id=" + root.getPackageName(),
                shadowOf(root).getNextStartedActivity().getDataString());

        TextView email = (TextView) root.findViewById(R.id.email);
        assertEquals("support@realty.example", email.getText().toString());
        // The email view opens FeedbackFragment inside the app rather than starting a mail intent.
        email.performClick();
        Start.settle(10);
        assertEquals(FeedbackFragment.class, shown(root).getClass());
    }

    /**
     * The sites and the sister apps come from info/services; a site opens in the browser, an app
     * that is not installed opens its store page.
     */
    @Test
    public void servicesListSitesAndAppsFromServer() throws Exception {
        RootActivity root = Start.launch();
        openDrawerItem(root, R.string.root_services);
        // The grid is looked up inside the shown fragment's own view by android.R.id.list, not
        // from the activity.
        GridView grid = (GridView) shown(root).getView().findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Портал", "Новости", "Погода"), tiles(grid));
        // Clicks the second tile, at position 1, passing the child view and the position as the
        // id.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent site = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://citynews.example/text/newsline/", site.getDataString());

        openDrawerItem(root, R.string.root_apps);
        // The apps screen is looked up through the same android.R.id.list grid id as the services
        // screen.
        grid = (GridView) shown(root).getView().findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Авто", "Афиша"), tiles(grid));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("market://details?id=ru.example.cars", shadowOf(root).getNextStartedActivity().getDataString());
    }

    /**
     * Fast exit turned on in the settings: one back press on a drawer screen exits.
     */
    @Test
    public void fastExitSettingMakesBackExitAtOnce() throws Exception {
        RootActivity root = Start.launch();
        openDrawerItem(root, R.string.title_prefs);
        // The settings entry starts an activity rather than a fragment, so the test builds
        // PreferencesHoneycomb itself from the intent RootActivity started.
        PreferencesHoneycomb prefs = Robolectric.buildActivity(PreferencesHoneycomb.class,
                shadowOf(root).getNextStartedActivity()).setup().get();
        ((ListView) prefs.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        Start.settle(5);
        View page = prefs.getFragmentManager().getFragments().get(0).getView();
        ListView items = (ListView) page.findViewById(android.R.id.list);
        // The page's first list item is the CheckBoxPreference that the test expects to start
        // unchecked. Clicking that row toggles it.
        CheckBoxPreference fastExit = (CheckBoxPreference) items.getItemAtPosition(0);
        assertFalse(fastExit.isChecked());
        items.performItemClick(null, 0, 0);
        assertTrue(fastExit.isChecked());
        // The preferences activity is finished, and the back press goes straight to root, which
        // was never recreated.
        prefs.finish();

        root.onBackPressed();
        // A single back press finishes root at once, with no second press needed.
        assertTrue(root.isFinishing());
    }
}
