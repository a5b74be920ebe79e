/*
 * Form row for picking a city: it shows the chosen city's name and hands every tap to the
 * controller, which does the picking. Colouring follows the same rule as the other value rows: red
 * hint and text while invalid state is shown and the value is invalid, otherwise a gray hint and
 * accent text.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import ru.weltelor.android.realty.app.location.City;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.fields.binding.CityConverter;
import ru.weltelor.android.realty.ui.fields.binding.Converter;
import ru.weltelor.android.utils.library.view.ViewUtils;

public final class CityField extends BaseField<City> implements View.OnClickListener {

    private CityConverter binder;
    protected TextView valueView;

    public CityField(Context context) {
        super(context);
    }

    @Override
    protected void updateStarVisibility() {
        super.updateStarVisibility();
        // valueView is created in createContent, so earlier refreshes update only the star.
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
    public Converter<City> getValueBinder() {
        // Created lazily on first request and reused.
        if (binder == null) binder = new CityConverter();
        return binder;
    }

    @Override
    protected void onDataChanged() {
        // An empty text lets the gray hint show when no city is set.
        valueView.setText(value == null ? "" : value.name);
        refreshView();
    }

    @Override
    public void onClick(View view) {
        // Unlike the address row, no current text is passed, only an empty string and the
        // important flag.
        controller.onFlagSet("", important);
    }
}
