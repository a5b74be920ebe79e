/*
 * Static section header row with a fixed background colour and a label. It has no control content
 * and no value, so createContent and onDataChanged do nothing.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.fields.binding.Converter;

public final class HeaderField extends BaseField<String> {

    public HeaderField(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.field_header, this, true);

        rootView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.field_header));

        // The header takes match-parent layout params instead of the ones a value row would use.
        setLayoutParams(getMatchParentLayoutParams());

        labelView = (TextView) findViewById(R.id.field_label_text);
        controlContainer = (FrameLayout) findViewById(R.id.control_container);
    }

    @Override
    protected void createContent() {

    }

    @Override
    protected void onDataChanged() {

    }

    @Override
    public Converter<String> getValueBinder() {
        // Returning null means this field has no converter for a value.
        return null;
    }
}
