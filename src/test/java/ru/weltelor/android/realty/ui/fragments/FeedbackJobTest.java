/*
 * Fills in and sends the feedback form opened from the drawer. The terms dialog is opened from the
 * remark view and its text checked. Two photos are then picked through the form's gallery, each as
 * a small PNG written to the cache and returned as the gallery's result, and one of them is
 * removed. Clicking options item 51 posts the form. The test polls the server's recorded feedback
 * until it arrives, then checks the trimmed fields, the single file, the success toast and the
 * cleared form.
 */
package ru.weltelor.android.realty.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.weltelor.android.realty.StandInTest;
import ru.weltelor.android.realty.Start;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.activities.RootActivity;
import ru.weltelor.android.utils.library.mcc.view.FeedbackView;
import ru.weltelor.android.utils.library.view.gallery.LinearGalleryAddingItemView;
import ru.weltelor.android.utils.library.view.gallery.LinearGalleryItemView;

@RunWith(RobolectricTestRunner.class)
public class FeedbackJobTest extends StandInTest {

    /**
     * Taps the drawer row whose item equals the title string, so the test does not depend on the
     * drawer's order. Matching uses equals on the adapter's items, so those items must be the
     * title strings themselves.
     */
    private static void openDrawerItem(RootActivity root, int titleRes) throws Exception {
        ListView items = (ListView) root.findViewById(R.id.drawer_list);
        for (int i = 0; i < items.getCount(); i++) {
            if (root.getString(titleRes).equals(items.getItemAtPosition(i))) {
                items.performItemClick(null, i, i);
                Start.settle(10);
                return;
            }
        }
        throw new AssertionError("no drawer item " + root.getString(titleRes));
    }

    /**
     * Returns the first view of the class, depth first and including view itself, or null.
     */
    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The add tile, "gallery" in the source dialog, and the gallery's answer (code 1): a small PNG.
     */
    private static void pickPhoto(RootActivity root, FeedbackView form, String name) throws Exception {
        // The first LinearGalleryAddingItemView in the gallery is the add tile. Its button opens
        // the source dialog, and item 0 of that dialog is the gallery choice.
        find(form.getGallery(), LinearGalleryAddingItemView.class).findViewById(R.id.button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult request = shadowOf(root).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        // Each photo gets its own file name, so the two picks are distinct files.
        File png = new File(root.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Writes an 8 by 8 bitmap; PNG is lossless and ignores the quality argument, so the
            // file stays tiny.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Hands back RESULT_OK with the file's URI, answering the exact intent that was recorded.
        // The form then receives it as the result for request code 1.
        shadowOf(root).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Start.settle(20);
    }

    /**
     * The terms of use load before the form; two photos are uploaded and one removed; Send posts the
     * trimmed form with the photo left, says it was sent and clears the message and photos.
     */
    @Test
    public void feedbackWithPhotoIsSent() throws Exception {
        RootActivity root = Start.launch();
        openDrawerItem(root, R.string.title_feedback);
        assertTrue(root.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof FeedbackFragment);
        // The terms of use are opened and checked before the form is filled.
        root.findViewById(R.id.feedback_remark).performClick();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) terms.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Пользуясь приложением"));
        // The terms dialog is dismissed so the form underneath can be used.
        terms.dismiss();

        FeedbackView form = (FeedbackView) root.findViewById(R.id.feedback_view);
        // The surrounding spaces in name and description let the check of the sent values show
        // that they were trimmed.
        form.getName().setText(" Иван ");
        form.getEmail().setText("ivan@mail.example");
        form.getPhone().setText("+79001234567");
        form.getDescription().setText(" Не открывается карта ");
        pickPhoto(root, form, "first.png");
        pickPhoto(root, form, "second.png");
        assertEquals(2, form.getGallery().itemCount());
        // Removes the first photo item found, leaving one.
        find(form.getGallery(), LinearGalleryItemView.class).findViewById(R.id.remove).performClick();
        Start.settle(10);
        assertEquals(1, form.getGallery().itemCount());

        // clickMenuItem returns whether an item with id 51 handled the click; the post completes
        // later, and the loop below waits for it.
        assertTrue(shadowOf(root).clickMenuItem(51));
        // Settles up to 100 times until the server has recorded a feedback. It then settles 5 more
        // times so the toast and the form reset are in place before the checks.
        for (int i = 0; i < 100 && server.feedback().isEmpty(); i++) {
            Start.settle(1);
        }
        Start.settle(5);
        List<Map<String, Object>> received = server.feedback();
        assertEquals(1, received.size());
        Map<String, Object> sent = received.get(0);
        assertEquals(Arrays.asList("Иван", "ivan@mail.example", "+79001234567", "Не открывается карта"),
                Arrays.asList(sent.get("author"), sent.get("email"), sent.get("phone"), sent.get("description")));
        // Only the photo left after the removal is sent.
        assertEquals(1, ((List<?>) sent.get("files")).size());
        assertEquals(root.getString(R.string.feedback_send_success), ShadowToast.getTextOfLatestToast());
        assertEquals("", form.getDescription().getText().toString());
        assertEquals(0, form.getGallery().itemCount());
    }
}
