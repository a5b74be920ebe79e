/*
 * Collapsible section header: a tap toggles a Boolean value, and the expander image's selected
 * state mirrors it. onClick stores true for expanded and null for collapsed, and onDataChanged
 * reads null the same as false.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.fields.binding.BooleanConverter;
import ru.weltelor.android.realty.ui.fields.binding.Converter;
import ru.weltelor.android.utils.library.view.ViewUtils;

public final class ExpanderField extends BaseField<Boolean> implements View.OnClickListener{

	protected ImageView expanderImage;
	
	protected Converter<Boolean> binder;

	public ExpanderField(final Context context) {
		super(context);
	}
	
	@Override
    protected void initViews() {
        super.inflateFieldLayout(0);
        // Fixed row height replaces the layout params set by inflateFieldLayout.
        int height = getResources().getDimensionPixelSize(R.dimen.form_expander_height);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
        // Restyles the label inflated by inflateFieldLayout with the expander text style.
        ViewUtils.setTextAppearance(labelView, getContext(), R.style.field_expander_text);
    }
	
	@Override
	protected void createContent() {
		setOnClickListener(this);
		
		expanderImage = new ImageView(getContext());
		int padding = getResources().getDimensionPixelSize(R.dimen.form_expander_image_padding_right);
		expanderImage.setPadding(0, 0, padding, 0);
		// Starts unselected, i.e. collapsed, until onDataChanged applies a value.
		expanderImage.setSelected(false);
		expanderImage.setImageResource(R.drawable.expander);
		controlContainer.addView(expanderImage);
	}
	
	@Override
    @SuppressWarnings("unchecked")
	public Converter<Boolean> getValueBinder() {
		if (binder == null) {
			binder = new BooleanConverter();
		}
		return binder;
	}	
	
    @Override
    protected void onDataChanged() {
        // The selected state picks the expanded look from the expander drawable.
        expanderImage.setSelected(value != null && value);
        refreshView();
    }

	@Override
	public void onClick(View view) {
		// Treats a null value as collapsed before toggling.
		Boolean v = !(value != null && value);
		// Worked case: from null, v is true and true is stored; from true, v is false and null is
		// stored. onDataChanged then updates the image.
		setValue(v ? v : null);
        onDataChanged();
	}
}
