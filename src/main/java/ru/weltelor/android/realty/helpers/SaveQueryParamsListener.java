/*
 * OK-button handler for saving as a guest. Like SaveQueryListener, it reads and trims the name
 * from the dialog, warns and keeps the dialog open when the name is empty, and otherwise runs an
 * AddGuestQueryRequest through the repository's addRequest. That request carries the ParamsDesc
 * given at construction along with the rubric and search parameters.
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
import ru.weltelor.android.realty.app.queries.AddGuestQueryRequest;
import ru.weltelor.android.realty.model.objects.ParamsDesc;
import ru.weltelor.android.realty.r74.R;

public final class SaveQueryParamsListener implements View.OnClickListener {

    final RubricParams rubricParams;
    final Params searchParams;
    final ParamsDesc desc;
    final SaveQueryDialog dialog;

    public SaveQueryParamsListener(SaveQueryDialog dialog, RubricParams rubricParams, Params searchParams, ParamsDesc desc) {
        this.dialog = dialog;
        this.rubricParams = rubricParams;
        this.searchParams = searchParams;
        this.desc = desc;
    }

    @Override
    public final void onClick(View view) {
        TextView etQueryName = (TextView) dialog.dialogView.findViewById(R.id.et_str_value);
        String queryName = etQueryName.getText().toString().trim();

        if (TextUtils.isEmpty(queryName)) {
            Toast.makeText(dialog.context, R.string.query_name_warning_empty, Toast.LENGTH_LONG).show();
        } else {
            DataRepository repository = App.getDataRepository();
            // The dialog is dismissed right after execute returns.
            repository.addRequest.execute(new AddGuestQueryRequest(repository, queryName, rubricParams, searchParams, desc));
            dialog.dialog.dismiss();
        }
    }
}
