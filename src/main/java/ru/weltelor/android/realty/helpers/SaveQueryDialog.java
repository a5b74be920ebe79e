/*
 * Prompts for the name under which a search query is saved. The constructor builds the dialog
 * around one text field with OK and Cancel. The static saveQueryWithoutAll variants prefill a
 * normalized name, show the dialog and then install SaveQueryListener or SaveQueryParamsListener
 * on the OK button. Those listeners read dialogView and context directly and dismiss the dialog
 * themselves.
 */
package ru.weltelor.android.realty.helpers;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.AppSettings;
import ru.weltelor.android.realty.model.objects.ParamsDesc;
import ru.weltelor.android.realty.model.objects.RubricPath;
import ru.weltelor.android.realty.r74.R;

public final class SaveQueryDialog {

    public AlertDialog dialog;
    View dialogView;
    Context context;

    public SaveQueryDialog(Context context) {
        this.context = context;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        dialogView = layoutInflater.inflate(R.layout.field_text_val, null);
        EditText etQueryName = (EditText) dialogView.findViewById(R.id.et_str_value);
        etQueryName.setHint(R.string.save_query_name_hint);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.save_query_name_title);
        builder.setView(dialogView);
        // The OK listener is null here and replaced after show, so the button does not close the
        // dialog by itself and an empty name can be rejected while it stays open.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        dialog = builder.create();
        // Keeps the keyboard up so the name can be edited at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public static String normalizeQueryName(RubricParams rubricParams, String queryName) {
        String normName = "";
        if (!TextUtils.isEmpty(queryName)) {
            // Cuts the name from ", сортировка" onward: "X, сортировка Y" becomes "X". A match at
            // position 0 leaves the name whole.
            int sortIndex = queryName.indexOf(", сортировка");
            normName = sortIndex > 0 ? queryName.substring(0, sortIndex) : queryName;
        } else {
            // Without a given name, the title of the rubric path in the current region is
            // suggested.
            normName = AppSettings.getRubricTitle(new RubricPath(rubricParams.toPath(), App.getAppSettings().getRegion()));
        }
        return normName;
    }

    public final void setQueryName(String name) {
        EditText etQueryName = (EditText) dialogView.findViewById(R.id.et_str_value);
        etQueryName.setText(name);
        // Selecting the whole text lets typing replace the suggestion in one go.
        etQueryName.setSelection(0, etQueryName.length());
    }

    /**
     * Shows the dialog with the suggested name; OK saves the query to the account.
     */
    public static void saveQueryWithoutAll(SaveQueryDialog dialog, RubricParams rubricParams, Params params, String queryName) {
        dialog.setQueryName(normalizeQueryName(rubricParams, queryName));
        dialog.dialog.show();
        // getButton is called after show because the buttons exist only once the dialog is shown.
        // A listener set on the button itself replaces the default closing behavior.
        dialog.dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new SaveQueryListener(dialog, rubricParams, params));
    }

    /**
     * Shows the dialog with the suggested name; OK saves the query with its description locally,
     * for a guest.
     */
    public static void saveQueryWithoutAll(SaveQueryDialog dialog, RubricParams rubricParams, Params params, ParamsDesc paramsDesc, String queryName) {
        dialog.setQueryName(normalizeQueryName(rubricParams, queryName));
        dialog.dialog.show();
        dialog.dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new SaveQueryParamsListener(dialog, rubricParams, params, paramsDesc));
    }
}
