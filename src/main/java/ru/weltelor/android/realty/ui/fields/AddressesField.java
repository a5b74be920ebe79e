/*
 * Editable list of addresses: the first sits in the fixed main row and each further one gets its
 * own inflated row in a container below it. onDataChanged rebuilds every row from value, and each
 * row and remove icon carries its list index as a tag. The two inner listeners read that tag to
 * either ask the controller to edit the address or drop it. The add button carries value.size() as
 * its tag, so its taps fall outside the list and request a new address. value starts as an empty
 * list, which the size checks rely on.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.weltelor.android.realty.app.location.AddressOption;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.fields.binding.AddressOptionListConverter;
import ru.weltelor.android.realty.ui.fields.binding.Converter;

public final class AddressesField extends BaseField<ArrayList<AddressOption>> {

    protected AddressOptionListConverter binder;

    private TextView addButton;
    private LinearLayout mainRow;
    private LinearLayout addressesContainer;

    private AddressClickListener itemClickListener;
    private RemoveClickListener removeClickListener;

    public AddressesField(Context context) {
        super(context);
        value = new ArrayList<>();
    }

    /**
     * Adds a full-width separator line, divider_height pixels tall, to the container.
     */
    private void addDivider() {
        View divider = new View(getContext());
        divider.setBackgroundColor(getResources().getColor(R.color.basic_light_gray));
        int height = getResources().getDimensionPixelOffset(R.dimen.divider_height);
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                height);
        addressesContainer.addView(divider, lps);
    }

    @Override
    protected void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.field_addresses, this, true);

        // Only the label is looked up here; the rows, star and buttons are found in createContent.
        labelView = (TextView) rootView.findViewById(R.id.field_label_text);
    }

    @Override
    protected void refreshView() {
        super.refreshView();
        // Keeps the add button's tag one past the last index, e.g. 3 for three addresses, so
        // AddressClickListener treats it as a new entry.
        addButton.setTag(value.size());
    }

    @Override
    protected void createContent() {
        mainRow = (LinearLayout) findViewById(R.id.main_address);

        starView = mainRow.findViewById(R.id.field_star);
        addButton = (TextView) findViewById(R.id.address_add);
        addressesContainer = (LinearLayout) findViewById(R.id.addresses_container);

        itemClickListener = new AddressClickListener();
        removeClickListener = new RemoveClickListener();
        mainRow.setOnClickListener(itemClickListener);
        // The main row always stands for index 0; with an empty list that index is out of range,
        // so a tap there asks for a new address too.
        mainRow.setTag(0);
        addButton.setOnClickListener(itemClickListener);
        // Hidden until at least one address exists; onDataChanged toggles it.
        addButton.setVisibility(View.GONE);
        View rm = mainRow.findViewById(R.id.address_remove);
        rm.setTag(0);
        rm.setOnClickListener(removeClickListener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Converter<ArrayList<AddressOption>> getValueBinder() {
        if (binder == null) binder = new AddressOptionListConverter();
        return binder;
    }


    @Override
    protected void onDataChanged() {
        // Worked case: with three addresses the main row shows address 0 and the container gets
        // divider, row 1, divider, row 2, divider, each row tagged with its index.
        if (value.size() > 0) {
            addButton.setVisibility(View.VISIBLE);
            mainRow.findViewById(R.id.address_remove).setVisibility(View.VISIBLE);
            TextView tv = (TextView) mainRow.findViewById(R.id.address_text);
            tv.setText(value.get(0).normal);

            // Extra rows are discarded and rebuilt on every change, so after a removal the tags
            // match the current indices.
            addressesContainer.removeAllViews();
            for (int i = 1; i < value.size(); i++) {
                addDivider();
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View row = inflater.inflate(R.layout.field_address, addressesContainer, false);
                // Only the main row shows the required star; extra rows copy its label text.
                row.findViewById(R.id.field_star).setVisibility(View.GONE);
                TextView labelTextView = (TextView) row.findViewById(R.id.field_label_text);
                labelTextView.setText(labelView.getText());
                addressesContainer.addView(row);
                row.setTag(i);
                row.setOnClickListener(itemClickListener);
                TextView tvLab = (TextView) row.findViewById(R.id.address_text);
                tvLab.setText(value.get(i).normal);
                View removeImageView = row.findViewById(R.id.address_remove);
                removeImageView.setTag(i);
                removeImageView.setOnClickListener(removeClickListener);
            }
            addDivider();
        } else {
            addButton.setVisibility(View.GONE);
            mainRow.findViewById(R.id.address_remove).setVisibility(View.GONE);
            TextView tv = (TextView) mainRow.findViewById(R.id.address_text);
            tv.setText("");

            addressesContainer.removeAllViews();
        }
        // refreshView runs last so the add button's tag reflects the new count.
        refreshView();
    }

    /**
     * Sends the tapped address and its index to the controller, or an empty string and index -1
     * for the add button or an empty main row.
     */
    private final class AddressClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Integer tag = (Integer) view.getTag();
            if (tag != null) {
                if (tag >= 0 && tag < value.size()) {
                    AddressOption o = value.get(tag);
                    controller.onFieldChanged(o.normal, tag, important);
                } else {
                    controller.onFieldChanged("", -1, important);
                }
            }
        }
    }

    private final class RemoveClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            Integer tag = (Integer) view.getTag();
            if (tag != null) {
                // intValue selects remove(int), removing by position; passing the Integer would
                // call remove(Object) and look for a matching element instead.
                value.remove(tag.intValue());
                // Revalidates so the invalid marking follows the shortened list, then notifies the
                // listener as a user change and rebuilds the rows.
                setShowInvalid(!isValid());
                notifyValueChanged(true);
                onDataChanged();
            }
        }
    }
}
