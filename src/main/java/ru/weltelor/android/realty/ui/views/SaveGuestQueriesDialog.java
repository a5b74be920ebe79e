/*
 * Builds a multi-choice dialog that lists queries by name, all checked at first. On OK it migrates
 * the checked ones through the repository's guest save request. While the request runs, a
 * non-cancelable spinner shows progress text. As a Handler, this class receives messages whose
 * what value is formatted with the selected count into that text. As an Observer of the request's
 * result holder, it closes the spinner and unregisters when a GuestQueriesSaveResult arrives.
 */
package ru.weltelor.android.realty.ui.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.app.RequestManager;
import ru.weltelor.android.realty.app.queries.DataRepository;
import ru.weltelor.android.realty.app.queries.MigrateGuestQueriesRequest;
import ru.weltelor.android.realty.helpers.FlurryLogger;
import ru.weltelor.android.realty.model.objects.TitledQuery;
import ru.weltelor.android.realty.r74.R;

public final class SaveGuestQueriesDialog extends Handler
        implements DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener, Observer {
    private Context context;
    /**
     * Callers create and show the dialog from this builder. The constructor only configures it.
     */
    public AlertDialog.Builder dialogBuilder;

    private List<TitledQuery> queries;
    /**
     * Records each checkbox change by position. The OK handler reads the list view's checked
     * positions instead.
     */
    private boolean[] checkedStates;
    private int selectedCount;

    public SaveGuestQueriesDialog(Context context, List<TitledQuery> queries) {
        this.context = context;
        this.queries = queries;

        dialogBuilder = new AlertDialog.Builder(context);
        checkedStates = new boolean[queries.size()];

        dialogBuilder.setTitle(R.string.save_guest_queries_dialog_title);
        dialogBuilder.setPositiveButton(android.R.string.ok, this);
        dialogBuilder.setNegativeButton(R.string.conf_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The titles and checks arrays are index-aligned with queries, so a list position maps
        // directly to queries.get(position).
        dialogBuilder.setMultiChoiceItems(getQueryTitles(), getInitialChecks(), this);
    }

    private String[] getQueryTitles() {
        String[] values = new String[queries.size()];

        for (int i = 0; i < queries.size(); i++) {
            values[i] = queries.get(i).getName();
        }

        return values;
    }

    private boolean[] getInitialChecks() {
        boolean[] values = new boolean[queries.size()];

        for (int i = 0; i < queries.size(); i++) {
            values[i] = true;
        }

        return values;
    }

    @Override
    public final void handleMessage(Message s) {
        int messageCode = s.what;
        // Example: what 3 with 5 selected queries formats the message with "3" and "5". This
        // relies on progressDialog having been created by the OK handler first.
        String message = context.getString(R.string.save_guest_queries_dialog_message, String.valueOf(messageCode), String.valueOf(selectedCount));
        this.progressDialog.setMessage(message);
    }

    private ProgressDialog progressDialog;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The sparse array can also hold false entries for rows unchecked after being checked. The
        // loop below skips those.
        SparseBooleanArray checkedItemPositions = ((AlertDialog) dialog).getListView().getCheckedItemPositions();

        if (checkedItemPositions.size() != 0) {
            // Registered before the request is executed, so a result posted by the request reaches
            // this observer.
            App.getDataRepository().guestSaveRequest.holder.addObserver(this);

            List<TitledQuery> selectedQueries = new ArrayList<TitledQuery>();

            for (int i = 0; i < checkedItemPositions.size(); i++) {
                boolean check = checkedItemPositions.get(checkedItemPositions.keyAt(i));

                if (check) {
                    selectedQueries.add(queries.get(checkedItemPositions.keyAt(i)));
                }
            }

            // Kept in a field because both the initial text and later handler messages show it as
            // the total.
            selectedCount = selectedQueries.size();

            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            String message = context.getString(R.string.save_guest_queries_dialog_message, "0", String.valueOf(selectedCount));
            progressDialog.setMessage(message);
            progressDialog.show();

            DataRepository repository = App.getDataRepository();
            // Passes this Handler into the request so it can post progress messages back.
            repository.guestSaveRequest.execute(new MigrateGuestQueriesRequest(repository, selectedQueries, this),
                    selectedQueries.size());
        }
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        checkedStates[which] = isChecked;
    }

    @Override
    public final void update(Observable observable, Object data) {
        // The cast requires every observed object to be a RequestManager.ResultHolder.
        FlurryLogger.logDataUpdate("SaveGuestQueriesDialog", (RequestManager.ResultHolder) observable);

        // Other updates are only logged. Only a GuestQueriesSaveResult closes the spinner and ends
        // observation.
        if (observable instanceof DataRepository.GuestQueriesSaveResult) {
            progressDialog.hide();
            progressDialog.dismiss();

            App.getDataRepository().guestSaveRequest.holder.deleteObserver(this);
        }
    }
}
