/*
 * Action button field: it shows its label as the button text, and a click asks the form controller
 * to reset. It uses its own layout, so the base row views stay unset, and its value, serialized by
 * a lazily made StringConverter, plays no part in the button.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.fields.binding.Converter;
import ru.weltelor.android.realty.ui.fields.binding.StringConverter;

public class ButtonField extends BaseField<String> {
    protected Converter<String> valueBinder;
    /**
     * Assigned during the base constructor through initViews; it has no initializer, so that
     * assignment survives.
     */
    protected Button button;

    public ButtonField(final Context context) {
        super(context);
    }

    @Override
    protected final void onDataChanged() {
    }

    @Override
    protected void initViews() {
        final LayoutInflater context = (LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rootView = context.inflate(R.layout.field_action_button, this, true);
        this.button = (Button) rootView.findViewById(R.id.control_action_button);
        button.setOnClickListener(new ClickHandler());
    }

    @Override
    protected final void refreshView() {
        if (button != null) {
            button.setText(getLabel());
        }
    }

    @Override
    protected void createContent() {
    }

    @Override
    public Converter<String> getValueBinder() {
        if (valueBinder == null) valueBinder = new StringConverter();
        return this.valueBinder;
    }

    protected final void onButtonClick() {
        // Without a controller the click does nothing.
        if (controller != null) controller.onReset();
    }

    @Override
    public void setLabel(final String value) {
        super.setLabel(value);
        refreshView();
    }


    public final class ClickHandler implements View.OnClickListener {
        @Override
        public final void onClick(final View v) {
            onButtonClick();
        }
    }
}
