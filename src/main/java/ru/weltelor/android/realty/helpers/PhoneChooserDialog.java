/*
 * Lets the user pick one of several phone numbers and hands the choice to a PhoneAction, which
 * opens either the SMS composer or the dialer. The action receives the context in the constructor,
 * before any call. The dialog's click listener cancels the dialog and routes the chosen text
 * through callNumber to performAction.
 */
package ru.weltelor.android.realty.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

import ru.weltelor.android.realty.r74.R;

public final class PhoneChooserDialog {

    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private PhoneAction action;
    private Context context;

    public PhoneChooserDialog(Context context, PhoneAction action) {
        this.context = context;
        this.action = action;
        // The action gets the context here, and performAction relies on it.
        action.attachContext(this.context);
    }

    public final void callNumber(String number) {
        if (action != null) {
            action.performAction(number);
        }
    }

    public final void showPhoneChooser(ArrayList<String> numbers) {
        // The dialog is built on the first call only; later calls show it again with the numbers
        // from that first call, whatever list is passed.
        if (builder == null) {
            builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.choose_the_number));

            // Copied into an array because setItems takes CharSequence[]; the listener keeps the
            // same array to map the tapped index back to its number.
            CharSequence[] items = new CharSequence[numbers.size()];
            for (int i = 0; i < numbers.size(); i++) {
                items[i] = numbers.get(i);
            }

            builder.setItems(items, new NumberClickListener(items));

            dialog = builder.create();
        }
        dialog.show();
    }

    public static final class SmsPhoneAction extends PhoneAction {
        @Override
        public final void performAction(String number) {
            // Opens an SMS composer addressed to the number with an empty body; if no app handles
            // it, nothing happens.
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
            smsIntent.putExtra("sms_body", "");
            try {
                context.startActivity(smsIntent);
            } catch (ActivityNotFoundException e) {
            }
        }
    }

    public static final class DialPhoneAction extends PhoneAction {
        @Override
        public final void performAction(String number) {
            // ACTION_DIAL only fills in the dialer; the user still places the call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
            try {
                context.startActivity(callIntent);
            } catch (ActivityNotFoundException e) {

            }
        }
    }

    public static abstract class PhoneAction {
        protected Context context;

        public final void attachContext(Context context) {
            this.context = context;
        }

        public abstract void performAction(String number);
    }

    private final class NumberClickListener implements DialogInterface.OnClickListener {

        private CharSequence[] items;

        public NumberClickListener(CharSequence[] items) {
            this.items = items;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
            dialogInterface.cancel();
            callNumber(items[which].toString());
        }
    }
}
