/*
 * Follows saved searches from a guest's local list, through login into the account, to running,
 * opening on the map, and deleting, using the JobSteps helpers for the drawer, login, dialogs and
 * row text. The queries screen holds several child fragments; saved finds the saved-queries one,
 * and list reads its ListView again after every change. Preferences written before launch set the
 * stored dates for two queries, and the new-advert counts the test checks follow from them.
 */
package ru.weltelor.android.realty.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.weltelor.android.realty.ui.fragments.JobSteps.dialog;
import static ru.weltelor.android.realty.ui.fragments.JobSteps.press;
import static ru.weltelor.android.realty.ui.fragments.JobSteps.rows;
import static ru.weltelor.android.realty.ui.fragments.JobSteps.text;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import ru.weltelor.android.realty.StandInTest;
import ru.weltelor.android.realty.Start;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.activities.RootActivity;

/**
 * Saved searches: their counts of new adverts, run, deleted, and the guest's searches moved
 * into the account after a login made from the queries screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapJobTest.ZoomControllerShadow.class)
public class SavedQueriesJobTest extends StandInTest {

    /**
     * Throws rather than returning null, so a missing tab fails with the shown fragment named in
     * the message.
     */
    private static SavedQueriesFragment saved(RootActivity root) {
        for (Fragment f : shown(root).getChildFragmentManager().getFragments()) {
            if (f instanceof SavedQueriesFragment) {
                return (SavedQueriesFragment) f;
            }
        }
        throw new AssertionError("no saved queries tab in " + shown(root));
    }

    private static ListView list(RootActivity root) {
        return (ListView) saved(root).getView().findViewById(R.id.list);
    }

    /**
     * A guest saves a search and opens the queries screen; Ivan logs in from it, comes back to his
     * saved searches (last seen three days ago) and is offered the guest's search, which moves in. The secondary-housing search counts two
     * new adverts; tapping it runs it and clears its count, the one with bounds opens the map, and
     * the moved one is deleted after the confirm.
     */
    @Test
    public void savedQueriesCountRunDeleteAndGuestMove() throws Exception {
        // In seconds, the unit the dates below are written in: 3 * 86400 = 259200 s is three days.
        long now = System.currentTimeMillis() / 1000;
        // Written and committed before launch, so the app finds them when it starts: version 2,
        // lastDate1 and lastDate2 three days back, dateUpdate1 and dateUpdate2 one hour back.
        RuntimeEnvironment.getApplication().getSharedPreferences("queries_info", Context.MODE_PRIVATE).edit()
                .putInt("v", 2)
                .putLong("lastDate1", now - 3 * 86400).putLong("dateUpdate1", now - 3600)
                .putLong("lastDate2", now - 3 * 86400).putLong("dateUpdate2", now - 3600)
                .commit();
        RootActivity root = Start.launch();

        // the guest saves the results of the catalogue's rubric
        root.showRubric(RubricParams.create("sell", "residential", "new"));
        Start.settle(10);
        // Options item 2 of the results fragment opens the save dialog with its single text field.
        shown(root).onOptionsItemSelected(new RoboMenuItem(2));
        Start.settle(2);
        ((EditText) dialog().findViewById(R.id.et_str_value)).setText("Новостройки гостя");
        press(DialogInterface.BUTTON_POSITIVE);

        // the guest's list; Ivan logs in from it and comes back to it
        JobSteps.drawer(root, 2);
        assertEquals("Новостройки гостя|Продажа", rows(list(root)).get(0));
        JobSteps.login(root, "ivan@mail.example", "ivan2024");
        // Right after login a dialog offers to move the guest's search; the list behind it already
        // holds the account's two searches.
        assertEquals("Сохранить запросы в аккаунт?|Новостройки гостя|Отмена|OK", text(dialog().getWindow().getDecorView()));
        List<String> rows = rows(list(root));
        assertEquals(2, rows.size());
        // The trailing 2 is this search's count of new adverts.
        assertEquals("Вторичка|Продажа, Жилая, Вторичное жильё|2", rows.get(0));
        press(DialogInterface.BUTTON_POSITIVE);
        rows = rows(list(root));
        assertEquals(3, rows.size());
        // The moved search is appended after the account's two searches.
        assertEquals("Новостройки гостя|Продажа, Жилая, Новостройки", rows.get(2));

        // Tapping the first search runs it into a results list, and on return its count suffix is
        // gone.
        list(root).performItemClick(list(root).getChildAt(0), 0, 0);
        Start.settle(10);
        assertTrue(shown(root).getChildFragmentManager().findFragmentByTag("list") instanceof SearchResultListFragment);
        root.onBackPressed();
        Start.settle(10);
        assertEquals("Вторичка|Продажа, Жилая, Вторичное жильё", rows(list(root)).get(0));

        list(root).performItemClick(list(root).getChildAt(1), 1, 1);
        Start.settle(10);
        // The second search opens the map, which starts on a PermissionFragment because no
        // permissions are granted here.
        assertTrue(shown(root).getChildFragmentManager().findFragmentByTag("map") instanceof PermissionFragment);
        root.onBackPressed();
        Start.settle(10);

        rows(list(root));
        // The long press starts selection on the moved search, and action 2 deletes it after a
        // confirm.
        list(root).getChildAt(2).performLongClick();
        Start.settle(1);
        JobSteps.action(root, 2);
        assertTrue(text(dialog().getWindow().getDecorView()).contains("Удалить выбранные запросы?"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, rows(list(root)).size());

        // opened again: the server's list, and the tapped search's count stays cleared
        JobSteps.drawer(root, 0);
        JobSteps.drawer(root, 2);
        rows = rows(list(root));
        assertEquals(2, rows.size());
        assertEquals("Вторичка|Продажа, Жилая, Вторичное жильё", rows.get(0));
    }
}
