/*
 * Presets an AlertDialog builder as a yes/cancel confirmation with a fixed title and a default
 * message. Because it is not cancelable, back presses and outside touches do not close it, so only
 * the two buttons can end it.
 */
package ru.weltelor.android.realty.ui.views;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import ru.weltelor.android.realty.r74.R;

public final class ConfirmDialogBuilder extends AlertDialog.Builder {
    public ConfirmDialogBuilder(Context context, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        super(context);
        setTitle(R.string.conf_dialog_title);
        setMessage(R.string.conf_dialog_message_default);
        setCancelable(false);
        setPositiveButton(R.string.conf_dialog_yes, positiveListener);
        setNegativeButton(R.string.conf_dialog_cancel, negativeListener);
    }
}
