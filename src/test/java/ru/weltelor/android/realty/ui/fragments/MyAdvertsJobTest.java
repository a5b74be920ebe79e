/*
 * Walks a logged-in user's own adverts through the rubric list, the advert list inside a rubric,
 * and the advert card, checking the row text that JobSteps.rows builds. Most steps follow one
 * pattern: select rows with longPress and clicks, run an action-mode item by index with action,
 * answer any dialog with choose or press, then read the rows again. The test changes server-side
 * state in order (hide, show, prolong, delete), so later assertions depend on the earlier steps
 * having run.
 */
package ru.weltelor.android.realty.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.weltelor.android.realty.ui.fragments.JobSteps.action;
import static ru.weltelor.android.realty.ui.fragments.JobSteps.choose;
import static ru.weltelor.android.realty.ui.fragments.JobSteps.dialog;
import static ru.weltelor.android.realty.ui.fragments.JobSteps.longPress;
import static ru.weltelor.android.realty.ui.fragments.JobSteps.press;
import static ru.weltelor.android.realty.ui.fragments.JobSteps.rows;
import static ru.weltelor.android.realty.ui.fragments.JobSteps.text;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Window;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import ru.weltelor.android.realty.StandInTest;
import ru.weltelor.android.realty.Start;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.activities.DetailsActivity;
import ru.weltelor.android.realty.ui.activities.RootActivity;

/**
 * My adverts: the user's own adverts, from the drawer's "My ads" through the list's multi-select
 * actions and the card's prolong and delete, to the empty list that offers to add an advert.
 */
@RunWith(RobolectricTestRunner.class)
public class MyAdvertsJobTest extends StandInTest {

    /**
     * Asserts the screen first, so a wrong screen fails with an assertion rather than a
     * ClassCastException.
     */
    private static ListView rubrics(RootActivity root) {
        assertTrue(shown(root) instanceof MyRubricsFragment);
        return (ListView) shown(root).getView().findViewById(R.id.list);
    }

    /**
     * A rubric's adverts sit in a child fragment tagged list. The lookup runs each time because
     * the shown fragment changes between steps.
     */
    private static RecyclerView adverts(RootActivity root) {
        return (RecyclerView) shown(root).getChildFragmentManager().findFragmentByTag("list").getView()
                .findViewById(R.id.list);
    }

    private static void openRubric(RootActivity root, String title) throws InterruptedException {
        ListView list = rubrics(root);
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            // Rubric rows read as title|counts, so the title plus the separator matches one rubric
            // exactly, while section headers such as Продажа have no separator and never match.
            if (rows.get(i).startsWith(title + "|")) {
                // Uses the child at index i, so every row up to it must be laid out on screen.
                list.performItemClick(list.getChildAt(i), i, i);
                Start.settle(10);
                return;
            }
        }
        throw new AssertionError(title + " not in " + rows);
    }

    /**
     * Ivan's adverts: 1008 (shown) and 1009 (hidden) for rent, 1001 for sale. In the list: hide,
     * show both, prolong one, delete both (cancelled once); prolong and delete on the sale advert's
     * card; then nothing is left and the screen offers to add an advert.
     */
    @Test
    public void myAdvertsListActionsCardAndEmpty() throws Exception {
        RootActivity root = Start.launch();
        // Drawer item 4 is expected to open My ads.
        JobSteps.login(root, "ivan@mail.example", "ivan2024");
        JobSteps.drawer(root, 4);
        assertEquals(Arrays.asList("Продажа", "Жилая, Вторичное жильё|1/1", "Аренда", "Жилая, Квартиры|1/2"),
                rows(rubrics(root)));

        openRubric(root, "Жилая, Квартиры");
        RecyclerView list = adverts(root);
        List<String> rows = rows(list);
        assertEquals(2, rows.size());
        // Row 0 is the shown advert with its address and an active-until date; row 1 is the hidden
        // one.
        assertTrue(rows.get(0), rows.get(0).matches("ул Свободы, 70\\|.*\\|Активно до .*"));
        assertTrue(rows.get(1), rows.get(1).endsWith("|Скрыто"));

        // The long press starts multi-select with row 0, and action 2 hides the selection, so row
        // 0 now reads as hidden as well.
        longPress(list, 0);
        action(root, 2);
        assertTrue(rows(list).get(0).endsWith("|Скрыто"));

        longPress(list, 0);
        // The long press selects row 0 and the click adds row 1, so action 1 shows both.
        list.getChildAt(1).performClick();
        action(root, 1);
        rows = rows(list);
        assertTrue(rows.toString(), rows.get(0).contains("|Активно до ") && rows.get(1).contains("|Активно до "));

        longPress(list, 1);
        action(root, 3);
        // Action 3 asks for a period, and choose(2) takes the third, 30 days.
        assertEquals("Срок продления|На 7 дней|На 14 дней|На 30 дней", text(dialog().getWindow().getDecorView()));
        choose(2);
        assertTrue(rows(list).get(1).contains("|Активно до "));
        // rows still holds the text from before the prolong, so a changed row 1 means its date
        // moved.
        assertNotEquals(rows.get(1), rows(list).get(1));

        // The same two-row deletion runs twice: the negative button leaves both rows, and the
        // positive one removes both.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            longPress(list, 0);
            list.getChildAt(1).performClick();
            action(root, 4);
            assertTrue(text(dialog().getWindow().getDecorView()).contains("Удалить выбранные объявления?"));
            press(button);
            assertEquals(button == DialogInterface.BUTTON_NEGATIVE ? 2 : 0, rows(list).size());
        }
        assertTrue(text(shown(root).getView()).contains("В рубрике нет ваших объявлений"));

        root.onBackPressed();
        Start.settle(10);
        // Back on the rubric list, the rent rubric and its header are gone once it has no adverts.
        assertEquals(Arrays.asList("Продажа", "Жилая, Вторичное жильё|1/1"), rows(rubrics(root)));

        // the card: prolong, seen in the list opened again, then delete
        openRubric(root, "Жилая, Вторичное жильё");
        // Kept so the prolonged date can be compared after the list is reopened.
        String before = rows(adverts(root)).get(0);
        DetailsActivity card = openCard(root);
        // Options item 6 on the card prolongs and asks for a period; choose(0) takes the first.
        card.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(6));
        Start.settle(2);
        choose(0);
        // The card is closed and the rubric opened again so the list is fetched anew with the new
        // date.
        card.finish();
        root.onBackPressed();
        Start.settle(10);
        openRubric(root, "Жилая, Вторичное жильё");
        assertNotEquals(before, rows(adverts(root)).get(0));

        card = openCard(root);
        // Item 7 raises the same delete confirm as the list, and confirming closes the card and
        // empties the list beneath it.
        card.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(7));
        Start.settle(2);
        assertTrue(text(dialog().getWindow().getDecorView()).contains("Удалить выбранные объявления?"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(card.isFinishing());
        assertEquals(0, rows(adverts(root)).size());

        root.onBackPressed();
        Start.settle(10);
        // With no adverts left, the rubric screen shows its empty view, whose button opens
        // AddAdvFragment.
        assertEquals("У вас нет объявлений|Подать объявление", text(shown(root).getView().findViewById(R.id.empty)));
        shown(root).getView().findViewById(R.id.empty).findViewById(R.id.button).performClick();
        Start.settle(10);
        assertTrue(shown(root) instanceof AddAdvFragment);
    }

    /**
     * Opens the first advert of the current rubric. Robolectric does not start the activity
     * itself, so it is built from the started intent.
     */
    private static DetailsActivity openCard(RootActivity root) throws InterruptedException {
        adverts(root).getChildAt(0).performClick();
        Intent intent = shadowOf(root).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
        DetailsActivity card = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        Start.settle(10);
        return card;
    }
}
