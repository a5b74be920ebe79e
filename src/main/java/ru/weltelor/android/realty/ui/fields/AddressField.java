/*
 * Form row that shows one chosen address as text and hands taps to the controller for editing.
 * createContent adds the value label, onDataChanged writes the address's normal form into it, and
 * updateStarVisibility recolours hint and text red while invalid state is shown and the value is
 * not valid, otherwise a gray hint and accent text.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import ru.weltelor.android.realty.app.location.AddressOption;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.fields.binding.AddressOptionConverter;
import ru.weltelor.android.realty.ui.fields.binding.Converter;
import ru.weltelor.android.utils.library.view.ViewUtils;

public final class AddressField extends BaseField<AddressOption> implements View.OnClickListener {

    protected TextView valueView;

    private AddressOptionConverter binder;

    public AddressField(Context context) {
        super(context);
    }

    @Override
    protected void updateStarVisibility() {
        super.updateStarVisibility();
        // valueView exists only after createContent, so refreshes that arrive earlier update just
        // the star.
        if (valueView != null) {
            boolean showWrong = isInvalidShown() && !isValid();
            int hintColor = (showWrong ? R.color.basic_red : R.color.basic_gray);
            int color = (showWrong ? R.color.basic_red : R.color.accent);
            valueView.setHintTextColor(ContextCompat.getColor(getContext(), hintColor));
            valueView.setTextColor(ContextCompat.getColor(getContext(), color));
        }
    }

    @Override
    public void createContent() {
        valueView = new TextView(getContext());
        ViewUtils.setTextAppearance(valueView, getContext(), R.style.field_row_value_text);
        valueView.setHint(R.string.sf_default_value);
        valueView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.basic_gray));
        controlContainer.addView(valueView);

        setOnClickListener(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Converter<AddressOption> getValueBinder() {
        // Created on first request and reused afterwards.
        if (binder == null) binder = new AddressOptionConverter();
        return binder;
    }

    @Override
    protected void onDataChanged() {
        // A null address clears the text so the gray hint shows again.
        valueView.setText(value == null ? "" : value.normal);
        refreshView();
    }

    @Override
    public void onClick(View view) {
        // Passes the currently displayed text, which is empty when no address is set, together
        // with whether the field is important.
        controller.onFlagChanged(valueView.getText().toString(), important);
    }
}
