/*
 * Fills in AddAdvFragment, a ViewPager form whose pages are AddFormFragment children, as a user
 * would: pick a rubric, then addresses, typed fields, a photo and a phone, then submit. Helpers
 * find a named BaseField in the current page's ListView and fill it through the dialog or activity
 * it opens, settling after every action. EditAdvFragment is handled by the same helpers and opens
 * over an advert card. Because the login stays in static state, the tests run in name order:
 * "guestTypes…" sorts before "loggedIn…", so the guest posts before anyone logs in. readDigits
 * reads the captcha bitmap pixel by pixel to post as a guest.
 */
package ru.weltelor.android.realty.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.weltelor.android.realty.StandInTest;
import ru.weltelor.android.realty.Start;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.model.objects.AdvShort;
import ru.weltelor.android.realty.model.objects.ParamsDesc;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.activities.AddressActivity;
import ru.weltelor.android.realty.ui.activities.DetailsActivity;
import ru.weltelor.android.realty.ui.activities.RootActivity;
import ru.weltelor.android.realty.ui.adapter.AdsAdapter;
import ru.weltelor.android.realty.ui.fields.BaseField;
import ru.weltelor.android.utils.library.view.gallery.LinearGalleryAddingItemView;
import ru.weltelor.android.utils.library.view.gallery.LinearGalleryItemView;

/**
 * Post and edit an advert: the add form's steps (rubric, address picker, required fields, a photo
 * from the gallery uploaded as it is added), the new advert in my adverts, an advert edited from
 * its card; as a guest, the captcha of the stand-in must be typed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The app keeps its services (and the login) in static fields for the JVM: the guest goes first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AddAdvertJobTest extends StandInTest {

    /**
     * Logged in: the quota shows, a required field left empty stops its step, the photo uploads as
     * it is added, the new advert appears in my adverts; Edit on a rent advert's card opens the
     * form over the card on its values, photos and price unit, and saving shows the card as saved.
     */
    @Test
    public void loggedInPostsAdvertThenEditsItFromTheCard() throws Exception {
        // After hide and settling, the shown fragment is the one holding the login fields read
        // below.
        RootActivity root = Start.launch();
        root.hide();
        Start.settle(5);
        View login = shown(root).getView();
        ((TextView) login.findViewById(R.id.et_auth_email)).setText("ivan@mail.example");
        ((TextView) login.findViewById(R.id.et_auth_password)).setText("ivan2024");
        login.findViewById(R.id.btn_auth_login).performClick();
        Start.settle(20);
        ((ListView) root.findViewById(R.id.drawer_list)).performItemClick(null, 5, 5);
        // Drawer position 5 opens the add form. The index is fixed, so reordering the drawer
        // changes what opens here.
        Start.settle(30);
        AddAdvFragment add = (AddAdvFragment) shown(root);

        // The three rubric levels are chosen top down, each from its own list dialog. The settle
        // after the last one lets the quota text load.
        select(add, "__rub", 0);
        select(add, "__srub", 0);
        select(add, "__ssrub", 0);
        Start.settle(20);
        // Ivan may place 5 adverts and has 2 active: 3 remain.
        assertEquals("В рубрике размещено 2 из 5. Можно подать ещё 3 объявления",
                ((TextView) page(add).findViewById(R.id.info_text)).getText().toString());
        next(add);

        // The street is picked in AddressActivity by typing a prefix and taking the first
        // suggestion.
        pick(root, add, "Address", AddressActivity.class, "Лен");
        type(add, "House", "12");
        next(add);
        // Step 2's required fields are still empty, so this press leaves the pager on index 2 and
        // raises a toast.
        next(add);
        assertEquals(2, step(add));
        assertEquals("Заполните обязательные поля", ShadowToast.getTextOfLatestToast());
        select(add, "RoomCount", 1);
        // A lone decimal point is kept as typed and refused with a toast.
        type(add, "BuildingArea", ".");
        assertEquals("Введите целое положительное число", ShadowToast.getTextOfLatestToast());
        // The refused "." is replaced by typing a valid whole number into the same field.
        type(add, "BuildingArea", "45");
        next(add);

        type(add, "Price", "2750000");
        addPhoto(root, add);
        // After the upload settles, the Photo field holds a gallery item view next to its add
        // button.
        assertNotNull(find(field(add, "Photo"), LinearGalleryItemView.class, null));
        next(add);

        // The main phone is entered through a dialog with separate code and number fields. The
        // positive button closes it.
        page(add).findViewById(R.id.main_phone).performClick();
        AlertDialog phone = latestDialog();
        ((TextView) phone.findViewById(R.id.control_phone_code)).setText("351");
        ((TextView) phone.findViewById(R.id.control_phone_number)).setText("2223344");
        phone.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle(3);
        // The action_button field on the last step submits the advert. The toast and the switch to
        // MyRubricsFragment confirm the post.
        field(add, "action_button").findViewById(R.id.control_action_button).performClick();
        Start.settle(30);
        assertEquals("Объявление подано", ShadowToast.getTextOfLatestToast());
        assertEquals(MyRubricsFragment.class, shown(root).getClass());

        ListView rubrics = find(shown(root).getView(), ListView.class, null);
        // Opens the second rubric row, at position 1, using the adapter's own id. The first advert
        // row then shows the address first and the price second.
        rubrics.performItemClick(rubrics.getChildAt(1), 1, rubrics.getItemIdAtPosition(1));
        Start.settle(20);
        RecyclerView rows = find(shown(root).getView(), RecyclerView.class, null);
        assertEquals("пр-кт Ленина, 12", text(rows.getChildAt(0), 0));
        assertEquals("2 750 000 руб.", text(rows.getChildAt(0), 1));

        // Edit his rent advert 1008 (18 000 руб./мес.) from its card, opened from search results
        // (the search form stays under them): the form covers the card, shows the values with the
        // price's unit, and saving brings back the card as saved.
        ((ListView) root.findViewById(R.id.drawer_list)).performItemClick(null, 0, 0);
        Start.settle(20);
        // Opens search results for rent, residential, secondary with empty params, while the
        // search form stays underneath.
        root.showParams(RubricParams.create("rent", "residential", "secondary"), new Params(), new ParamsDesc(), 1);
        Start.settle(20);
        Fragment results = shown(root).getChildFragmentManager().findFragmentByTag("list");
        RecyclerView found = (RecyclerView) results.getView().findViewById(R.id.list);
        java.util.List<AdvShort> items = ((AdsAdapter) found.getAdapter()).items;
        int row = 0;
        // Scans the loaded results for advert 1008. If it is absent, the scan runs off the list
        // and fails with an IndexOutOfBoundsException.
        while (items.get(row).advId != 1008) {
            row++;
        }
        JobSteps.rows(found);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so that
        // row must be bound before this click.
        found.findViewHolderForAdapterPosition(row).itemView.performClick();
        Start.settle(3);
        DetailsActivity card = Robolectric.buildActivity(DetailsActivity.class,
                shadowOf(root).getNextStartedActivity()).setup().get();
        Start.settle(20);
        String cardTitle = card.getTitle().toString();
        Fragment cardFragment = card.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The card's options menu is built by hand into a RoboMenu. The item with id 8 is the one
        // that leads to EditAdvFragment.
        RoboMenu menu = new RoboMenu(card);
        cardFragment.onCreateOptionsMenu(menu, card.getMenuInflater());
        cardFragment.onOptionsItemSelected(menu.findItem(8));
        Start.settle(30);
        EditAdvFragment edit = (EditAdvFragment) card.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // An alpha of 0xff means the form's ColorDrawable background is fully opaque, which is
        // what hides the card beneath it.
        assertEquals(0xff, ((ColorDrawable) edit.getView().getBackground()).getAlpha());
        // The edit form opens on pager index 1, not 0.
        assertEquals(1, step(edit));
        assertEquals("70", value(edit, "House"));

        // The advert's street puts its city in the City row and stays the Address, which is
        // required: the step passes without picking either again.
        assertEquals("Челябинск г", value(edit, "CityCode"));
        assertEquals("Свободы ул", value(edit, "Address"));
        assertEquals("1-комн.", value(edit, "RoomCount"));
        next(edit);
        assertEquals(2, step(edit));
        assertNotNull(find(field(edit, "Photo"), LinearGalleryItemView.class, null));
        assertEquals("18000 (руб./мес.)", value(edit, "Price"));
        type(edit, "Price", "19500");
        next(edit);
        field(edit, "action_button").findViewById(R.id.control_action_button).performClick();
        Start.settle(30);
        assertEquals("Объявление сохранено", ShadowToast.getTextOfLatestToast());
        // Saving removes the edit fragment from R.id.fragment and leaves the card's title as it
        // was before editing.
        assertEquals(null, card.getSupportFragmentManager().findFragmentById(R.id.fragment));
        assertEquals(cardTitle, card.getTitle().toString());
        java.util.List<TextView> texts = new java.util.ArrayList<>();
        collect(cardFragment.getView(), texts);
        // Index 3 is the fourth TextView in the card's depth-first order, so a change to the card
        // layout moves it.
        assertEquals("19 500 руб./мес.", texts.get(3).getText().toString());
    }

    /**
     * A guest must type the captcha: an empty code keeps the dialog, the code read from the
     * picture posts the advert.
     */
    @Test
    public void guestTypesTheCaptchaToPost() throws Exception {
        RootActivity root = Start.launch();
        ((ListView) root.findViewById(R.id.drawer_list)).performItemClick(null, 5, 5);
        Start.settle(30);
        AddAdvFragment add = (AddAdvFragment) shown(root);
        select(add, "__rub", 1);
        select(add, "__srub", 0);
        select(add, "__ssrub", 0);
        Start.settle(20);
        assertEquals("Войдите, чтобы подать объявление от своего имени",
                ((TextView) page(add).findViewById(R.id.info_text)).getText().toString());
        next(add);
        pick(root, add, "Address", AddressActivity.class, "Кир");
        next(add);
        select(add, "RoomCount", 0);
        next(add);
        type(add, "Price", "18000");
        next(add);
        page(add).findViewById(R.id.main_phone).performClick();
        AlertDialog phone = latestDialog();
        ((TextView) phone.findViewById(R.id.control_phone_code)).setText("351");
        ((TextView) phone.findViewById(R.id.control_phone_number)).setText("2001122");
        phone.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle(3);
        field(add, "action_button").findViewById(R.id.control_action_button).performClick();
        Start.settle(20);

        AlertDialog captcha = latestDialog();
        assertTrue(captcha.isShowing());
        captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Введите код", ShadowToast.getTextOfLatestToast());
        assertTrue(captcha.isShowing());
        Bitmap picture = ((BitmapDrawable) ((ImageView) captcha.findViewById(R.id.captcha_code)).getDrawable()).getBitmap();
        ((TextView) captcha.findViewById(R.id.captcha_text)).setText(readDigits(picture));
        captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle(30);
        assertEquals("Объявление подано", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The fragment's root view must be the ViewPager. EditAdvFragment is accepted here because it
     * is an AddAdvFragment.
     */
    private static int step(AddAdvFragment add) {
        return ((ViewPager) add.getView()).getCurrentItem();
    }

    /** The view of the form page shown. */
    private static View page(AddAdvFragment add) {
        // Of the child fragments, only the AddFormFragment whose page field equals the current
        // pager item is returned.
        for (Fragment f : add.getChildFragmentManager().getFragments()) {
            if (f instanceof AddFormFragment && ((AddFormFragment) f).page == step(add)) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + step(add));
    }

    /**
     * Searches only the rows the ListView has laid out; each row is a ViewGroup whose first child
     * is the BaseField, matched by getName. A field scrolled out of view is reported as missing.
     */
    private static BaseField field(AddAdvFragment add, String name) {
        ListView list = (ListView) page(add).findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof ViewGroup && ((ViewGroup) row).getChildAt(0) instanceof BaseField
                    && name.equals(((BaseField) ((ViewGroup) row).getChildAt(0)).getName())) {
                return (BaseField) ((ViewGroup) row).getChildAt(0);
            }
        }
        throw new AssertionError("no field " + name + " on step " + step(add));
    }

    /** The text a field shows as its value. */
    private static String value(AddAdvFragment add, String name) {
        // The shown value is the first TextView under the second child of the field's first child.
        return text(((ViewGroup) field(add, name).getChildAt(0)).getChildAt(1), 0);
    }

    /** The index-th TextView under a view, depth first. */
    private static String text(View view, int index) {
        // Collects the TextViews in depth-first child order, so the index counts them in that
        // order.
        java.util.List<TextView> texts = new java.util.ArrayList<>();
        collect(view, texts);
        return texts.get(index).getText().toString();
    }

    private static void collect(View view, java.util.List<TextView> texts) {
        if (view instanceof TextView) {
            texts.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The first view of the class under view (inside a view of class within, when given). */
    private static <T> T find(View view, Class<T> cls, Class<?> within) {
        // With within given, nothing matches until the walk passes a view of that class; from
        // there on, its descendants are searched with within set to null. For example, for (row,
        // TextView, BaseField) a TextView beside the field is skipped, while one inside the field
        // is returned.
        if (cls.isInstance(view) && within == null) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                T found = find(child, cls, within != null && within.isInstance(view) ? null : within);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * This is the support AlertDialog. The photo chooser is a framework AlertDialog, so addPhoto
     * casts its dialog itself.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Presses the action button on whichever page is current, so the same helper serves every
     * step.
     */
    private static void next(AddAdvFragment add) throws Exception {
        page(add).findViewById(R.id.control_action_button).performClick();
        Start.settle(10);
    }

    /**
     * Opens the field's list dialog and clicks the item at index, using the index as the id.
     */
    private static void select(AddAdvFragment add, String name, int index) throws Exception {
        field(add, name).performClick();
        latestDialog().getListView().performItemClick(null, index, index);
        Start.settle(3);
    }

    /**
     * Types into the et_str_value box of the field's dialog and confirms with the positive button.
     * Any check on the value runs then.
     */
    private static void type(AddAdvFragment add, String name, String text) throws Exception {
        field(add, name).performClick();
        AlertDialog dialog = latestDialog();
        ((TextView) dialog.findViewById(R.id.et_str_value)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle(3);
    }

    /**
     * Taps the field, types into the picker it starts and takes its first suggestion back to the
     * form, as the user does.
     */
    private static void pick(FragmentActivity host, AddAdvFragment add, String name,
                             Class<? extends Activity> picker, String typed) throws Exception {
        field(add, name).performClick();
        // The field must have started the picker for a result; the check confirms it is the
        // expected activity class.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(picker.getName(), started.intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(picker, started.intent).setup().get();
        Start.settle(5);
        // Types into the first SearchView in the picker's window. The false flag fills the query
        // without submitting it.
        find(screen.getWindow().getDecorView(), SearchView.class, null).setQuery(typed, false);
        Start.settle(10);
        ((ListView) screen.findViewById(R.id.list)).performItemClick(null, 0, 0);
        Start.settle(2);
        // If taking the suggestion did not finish the picker, the menu item with id 2 is selected
        // to end it.
        if (!screen.isFinishing()) {
            screen.onOptionsItemSelected(new RoboMenuItem(2));
        }
        // The two activities were built separately, so the picker's result intent is handed to the
        // host by hand with the original request intent.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        Start.settle(10);
    }

    /**
     * Taps "add photo", chooses the gallery and returns a small PNG from the cache dir, which
     * uploads at once.
     */
    private static void addPhoto(RootActivity root, AddAdvFragment add) throws Exception {
        find(field(add, "Photo"), LinearGalleryAddingItemView.class, null).findViewById(R.id.button).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult gallery = shadowOf(root).getNextStartedActivityForResult();
        assertEquals(1, gallery.requestCode);
        File png = new File(root.getCacheDir(), "room.png");
        // Creates a 40 by 30 bitmap filled with one opaque colour. PNG is lossless, so the quality
        // value of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns the file's URI as the gallery result. The upload starts on receipt and finishes
        // during the settle.
        shadowOf(root).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Start.settle(20);
    }

    /**
     * Reads the stand-in's captcha picture as a person would: five seven-segment digits, 30 px
     * apart from x 12, drawn dark on a light ground.
     */
    public static String readDigits(Bitmap picture) {
        // segments[d] is the bit pattern digit d must produce, with bit s set when segment s is
        // dark. A digit is read by comparing whole patterns.
        int[] segments = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
        // Per segment (a..g): the column and the rows where its bar lies whatever the digit's
        // vertical jitter (0..5 px).
        int[][] probes = {{9, 10, 18}, {16, 19, 25}, {16, 35, 41}, {9, 42, 51}, {2, 35, 41}, {2, 19, 25}, {9, 26, 34}};
        StringBuilder code = new StringBuilder();
        // The digit count is (width - 20) / 30 with integer division, so a 170 px wide picture
        // gives 5.
        for (int digit = 0; digit < (picture.getWidth() - 20) / 30; digit++) {
            int bits = 0;
            for (int s = 0; s < 7; s++) {
                for (int y = probes[s][1]; y <= probes[s][2]; y++) {
                    // Samples the pixel at x = 12 + digit * 30 + the probe column; for digit 2 and
                    // column 9 that is x = 81. A red channel below 0x80 counts as dark, and one
                    // dark pixel anywhere in the probe's rows sets the bit.
                    if ((picture.getPixel(12 + digit * 30 + probes[s][0], y) & 0xff0000) < 0x800000) {
                        bits |= 1 << s;
                    }
                }
            }
            int value = -1;
            // All ten patterns are checked without breaking early, so if two matched, the higher
            // digit would be kept.
            for (int d = 0; d < segments.length; d++) {
                if (segments[d] == bits) {
                    value = d;
                }
            }
            // A pattern that matches no digit fails the test and names the digit's position.
            assertTrue("unreadable digit " + digit, value >= 0);
            code.append(value);
        }
        return code.toString();
    }
}
