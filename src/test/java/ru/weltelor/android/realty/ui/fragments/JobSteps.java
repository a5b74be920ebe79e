/*
 * Static user steps shared by the job tests; the class cannot be instantiated. Each action ends
 * with Start.settle, so the app's reaction has run before the caller looks. Lists are measured and
 * laid out at 480 by 800 before their children are read, because a row exists as a child only once
 * laid out. longPress and choose count position among those children, that is, from the first row
 * laid out.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import ru.weltelor.android.realty.StandInTest;
import ru.weltelor.android.realty.Start;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.activities.RootActivity;

/**
 * A user's steps shared by the job tests: log in on the login screen, read the rows a list
 * shows, tap an item of the action mode bar, answer the latest dialog.
 */
final class JobSteps {

    private JobSteps() {
    }

    /**
     * Opens the login screen, types the user's email and password and presses the login button.
     */
    static void login(RootActivity root, String email, String password) throws InterruptedException {
        // Calls root.hide() and, after settling, takes the shown fragment's view as the login
        // screen.
        root.hide();
        Start.settle(3);
        View screen = StandInTest.shown(root).getView();
        ((EditText) screen.findViewById(R.id.et_auth_email)).setText(email);
        ((EditText) screen.findViewById(R.id.et_auth_password)).setText(password);
        screen.findViewById(R.id.btn_auth_login).performClick();
        Start.settle(15);
    }

    /**
     * Taps the drawer item at this position.
     */
    static void drawer(RootActivity root, int position) throws InterruptedException {
        ((ListView) root.findViewById(R.id.drawer_list)).performItemClick(null, position, position);
        // the drawer slides closed on draws
        for (int i = 0; i < 10; i++) {
            root.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            Start.settle(1);
        }
    }

    /**
     * The texts of the shown text views under v, in order, joined by "|".
     */
    static String text(View v) {
        // A title "A" followed by an empty price and a date "B" gives "A|B": empty texts are left
        // out.
        List<String> texts = new ArrayList<>();
        collect(v, texts);
        return String.join("|", texts);
    }

    private static void collect(View v, List<String> texts) {
        // A view that is not VISIBLE ends the walk for its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    /**
     * The rows a list shows, laid out on a phone-sized screen.
     */
    static List<String> rows(ViewGroup list) {
        // EXACTLY 480 by 800 forces a layout even without a window, so getChildCount counts only
        // the rows that fit on that screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i)));
        }
        return rows;
    }

    /**
     * Long-presses the row at position (starting the action mode or adding to it).
     */
    static void longPress(RecyclerView list, int position) throws InterruptedException {
        // Called only for its layout, so that the child at position exists.
        rows(list);
        list.getChildAt(position).performLongClick();
        Start.settle(1);
    }

    /**
     * Taps the shown item of the action mode bar with this id.
     */
    static void action(RootActivity root, int id) throws InterruptedException {
        ActionMenuItemView item = find(root.getWindow().getDecorView(), id);
        if (item == null) {
            throw new AssertionError("no action " + id + " in the action mode bar");
        }
        item.performClick();
        Start.settle(10);
    }

    private static ActionMenuItemView find(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches only an item with this id whose menu item is visible, found in a visible part of
        // the tree.
        if (v instanceof ActionMenuItemView && ((ActionMenuItemView) v).getItemData().getItemId() == id
                && ((ActionMenuItemView) v).getItemData().isVisible()) {
            return (ActionMenuItemView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ActionMenuItemView found = find(((ViewGroup) v).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The latest dialog shown.
     */
    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is a support AlertDialog that is still showing, so a
        // dismissed dialog is never answered.
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            throw new AssertionError("no dialog shown");
        }
        return (AlertDialog) dialog;
    }

    /**
     * Taps the item at position of the latest dialog's list.
     */
    static void choose(int position) throws InterruptedException {
        ListView items = dialog().getListView();
        rows(items);
        // Lays the list out first, then passes that row's view with its position as both position
        // and id.
        items.performItemClick(items.getChildAt(position), position, position);
        Start.settle(10);
    }

    /**
     * Presses a button (DialogInterface.BUTTON_...) of the latest dialog.
     */
    static void press(int button) throws InterruptedException {
        // Fails through dialog() if no dialog is shown; otherwise clicks the button and settles.
        dialog().getButton(button).performClick();
        Start.settle(10);
    }
}
