/*
 * Holds a map bounding box as its value inside an inflated map_area layout whose cancel button
 * clears it. Changes are only reported to the listener, never drawn by this class; both new data
 * and the cancel tap notify as not coming from the user.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import org.osmdroid.util.BoundingBoxE6;

import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.fields.binding.BoundingBoxConverter;
import ru.weltelor.android.realty.ui.fields.binding.Converter;

public final class MapAreaField extends BaseField<BoundingBoxE6> implements View.OnClickListener {

    protected BoundingBoxConverter binder;

    public MapAreaField(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.map_area, this, true);
    }

    @Override
    protected void createContent() {
        View btn = findViewById(R.id.cancel_button);
        btn.setOnClickListener(this);
    }

    @Override
    public Converter<BoundingBoxE6> getValueBinder() {
        if (binder == null) {
            // Created on first request, then reused.
            binder = new BoundingBoxConverter();
        }
        return binder;
    }

    @Override
    protected void onDataChanged() {
        notifyValueChanged(false);
    }

    @Override
    public void onClick(View view) {
        // Clears the area directly, then notifies the listener.
        value = null;
        notifyValueChanged(false);
    }
}
