/*
 * OK-button handler that saves a search query under the name typed in a SaveQueryDialog. It reads
 * the field from the dialog's view and trims it. An empty name gets a warning and leaves the
 * dialog open. Otherwise it runs a SaveQueryRequest through the data repository's queryRequest,
 * passing a RubricFilter for the same rubric and name, and dismisses the dialog.
 */
package ru.weltelor.android.realty.helpers;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.queries.DataRepository;
import ru.weltelor.android.realty.app.queries.SaveQueryRequest;
import ru.weltelor.android.realty.model.objects.RubricFilter;
import ru.weltelor.android.realty.r74.R;

public final class SaveQueryListener implements View.OnClickListener {

    final RubricParams rubricParams;
    final Params searchParams;
    final SaveQueryDialog dialog;

    public SaveQueryListener(SaveQueryDialog dialog, RubricParams rubricParams, Params searchParams) {
        this.dialog = dialog;
        this.rubricParams = rubricParams;
        this.searchParams = searchParams;
    }

    @Override
    public final void onClick(View view) {
        TextView etQueryName = (TextView) dialog.dialogView.findViewById(R.id.et_str_value);
        String queryName = etQueryName.getText().toString().trim();

        // Input made only of spaces counts as empty after the trim.
        if (TextUtils.isEmpty(queryName)) {
            Toast.makeText(dialog.context, R.string.query_name_warning_empty, Toast.LENGTH_LONG).show();
        } else {
            DataRepository repository = App.getDataRepository();
            repository.queryRequest.execute(new SaveQueryRequest(repository, rubricParams, searchParams, queryName), new RubricFilter(rubricParams, queryName));
            dialog.dialog.dismiss();
        }
    }
}
