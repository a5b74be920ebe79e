/*
 * Shows the fields of one form page from a FormController as list rows, one row per SearchParams,
 * in the order of the controller's page map. notifyDataSetChanged reloads that map for formId and
 * rebuilds the position lists from it, so the list stays empty until it is first called. getView
 * picks a field widget by the params' type and reuses the widget left in a recycled row's frame or
 * creates one. It then binds the common properties, pushes the stored value from field.label and
 * attaches the controller as the change listener. In most cases it finally sets the invalid
 * marker, whose rule showHidden widens.
 */
package ru.weltelor.android.realty.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import ru.weltelor.android.realty.model.form.FormController;
import ru.weltelor.android.realty.model.search.SearchParams;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.fields.AddressField;
import ru.weltelor.android.realty.ui.fields.AddressesField;
import ru.weltelor.android.realty.ui.fields.ActionField;
import ru.weltelor.android.realty.ui.fields.BaseField;
import ru.weltelor.android.realty.ui.fields.ButtonField;
import ru.weltelor.android.realty.ui.fields.CheckBoxField;
import ru.weltelor.android.realty.ui.fields.CityField;
import ru.weltelor.android.realty.ui.fields.EmailField;
import ru.weltelor.android.realty.ui.fields.ExpanderField;
import ru.weltelor.android.realty.ui.fields.HeaderField;
import ru.weltelor.android.realty.ui.fields.MapAreaField;
import ru.weltelor.android.realty.ui.fields.MinMaxField;
import ru.weltelor.android.realty.ui.fields.MinMaxField2;
import ru.weltelor.android.realty.ui.fields.MultiChoiceField;
import ru.weltelor.android.realty.ui.fields.NumberWithUnitField;
import ru.weltelor.android.realty.ui.fields.NumericField;
import ru.weltelor.android.realty.ui.fields.NumericRangeField;
import ru.weltelor.android.realty.ui.fields.PhoneField;
import ru.weltelor.android.realty.ui.fields.PhotoField;
import ru.weltelor.android.realty.ui.fields.RangeUnitField;
import ru.weltelor.android.realty.ui.fields.SelectField;
import ru.weltelor.android.realty.ui.fields.TextAreaField;
import ru.weltelor.android.realty.ui.fields.TextField;

public final class FieldListAdapter extends ArrayAdapter<Object> {
    /**
     * Receives value changes from every editable widget and also supplies the page map,
     * invalid-name flags, upload session and notification builders used during binding.
     */
    protected FormController controller;
    protected LayoutInflater inflater;
    protected int formId;
    /**
     * Three snapshots of the same page map, replaced together in notifyDataSetChanged: lookup by
     * name, names by position, and params by position.
     */
    protected LinkedHashMap<String, SearchParams> fieldsByName = new LinkedHashMap<>();
    protected ArrayList<String> fieldNames = new ArrayList<>();
    protected ArrayList<SearchParams> fields = new ArrayList<>();

    /**
     * When set, invalid fields are marked even while still empty.
     */
    protected boolean showHidden = false;

    public FieldListAdapter(Context context, FormController controller, int formId) {
        // The layout passed here is never used for rows, because getView is overridden and builds
        // each row itself.
        super(context, android.R.layout.simple_list_item_1);

        this.controller = controller;
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.formId = formId;
    }

    /**
     * Positions map through fieldNames to the params stored under that name in fieldsByName.
     */
    private SearchParams getFieldAt(int position) {
        return fieldsByName.get(fieldNames.get(position));
    }

    /**
     * Applies the properties common to every type; the label comes from field.code and the
     * important flag from field.multiSelect. The change listener is cleared here so that, in
     * getView, the controller is attached again only after the stored value has been pushed into
     * the reused widget.
     */
    private static void bindField(BaseField<?> baseField, SearchParams field){
        baseField.setName(field.name);
        baseField.setLabel(field.code);
        baseField.setImportant(field.multiSelect);
        baseField.setDependsResolved(field.enabled);
        baseField.setOnValueChangedListener(null);
    }

    /**
     * Uses the params' equals over the position list and returns -1 when the params are absent.
     */
    public final int indexOfField(SearchParams field) {
        return fields.indexOf(field);
    }

    /**
     * Goes through the overridden notifyDataSetChanged, so the page map is reloaded as well as the
     * rows redrawn.
     */
    public final void setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
        notifyDataSetChanged();
    }

    /**
     * A field is marked when the controller has flagged its name, or when it is invalid and either
     * non-empty or showHidden is set. Example: an empty invalid field stays unmarked until
     * setShowHidden(true), while a filled invalid one is marked at once.
     */
    private boolean shouldShowInvalid(BaseField<?> field) {
        final boolean empty = field.isEmpty();
        final boolean invalid = !field.isValid();

        return (((showHidden || !empty) && invalid) || this.controller.hasInvalidField(field.getName()));
    }

    @Override
    public final int getCount() {
        return fieldNames.size();
    }

    @Override
    public final Object getItem(int position) {
        return getFieldAt(position);
    }

    @Override
    public final int getItemViewType(int position) {
        // The params type doubles as the view type, so ListView only hands back rows that were
        // built for the same type.
        return getFieldAt(position).type;
    }

    @Override
    public final int getPosition(Object item) {
        // Only SearchParams items can be passed; the cast fails for anything else.
        return indexOfField((SearchParams) item);
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        // Each row is a frame whose first child is the field widget; a new frame starts with no
        // child.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.field_item_frame, parent, false);
        }

        FrameLayout frameLayout = (FrameLayout) convertView.findViewById(R.id.fr);

        // Null for a new frame; for a recycled row it is the widget created earlier for the same
        // view type, which the casts below rely on.
        View currentView = frameLayout.getChildAt(0);
        SearchParams field = getFieldAt(position);
        // field.label carries the stored value as text. Types 0, 5, 7 and 15 take it directly, and
        // the others decode it with their widget's own binder. In each case the listener is set
        // after the value, following bindField.
        switch (field.type) {
            case 0:
                TextField textField = (TextField) currentView;
                if (textField == null) {
                    textField = new TextField(getContext());
                    frameLayout.addView(textField.getView());
                }

                bindField(textField, field);
                textField.setValue(field.label);
                textField.setOnValueChangedListener(this.controller);
                textField.setShowInvalid(shouldShowInvalid(textField));

                break;
            case 1:
            case 8:
                SelectField selectField = (SelectField) currentView;
                if (selectField == null) {
                    selectField = new SelectField(getContext());
                    frameLayout.addView(selectField.getView());
                }

                // Null clears a neutral value left from a recycled row; only a single-select
                // params with a non-null unit uses that unit as its neutral value.
                String neutralValue = null;
                if (!field.multiSelect && field.unit != null) {
                    neutralValue = field.unit;
                }
                selectField.setNeutralValue(neutralValue);

                bindField(selectField, field);
                // Values are set before the selection that refers to them; types 1 and 8 share
                // this widget.
                selectField.setValues(field.getValues());
                selectField.setSelected(field.label);
                selectField.setOnValueChangedListener(this.controller);
                selectField.setShowInvalid(shouldShowInvalid(selectField));

                break;
            case 2:
                HeaderField headerField = (HeaderField) currentView;
                if (headerField == null) {
                    headerField = new HeaderField(getContext());
                    frameLayout.addView(headerField);
                }

                // Headers get only the common properties: no value, listener or invalid marker.
                bindField(headerField, field);

                break;
            case 3:
                CheckBoxField checkBoxField = (CheckBoxField) currentView;
                if (checkBoxField == null) {
                    checkBoxField = new CheckBoxField(getContext());
                    frameLayout.addView(checkBoxField);
                }

                bindField(checkBoxField, field);
                // The controller supplies the pre-change listener for this field's name, set
                // before the change listener.
                checkBoxField.setValue(checkBoxField.getValueBinder().deserialize(field.label));
                checkBoxField.setPreChangeListener(controller.createFieldView(field.name));
                checkBoxField.setOnValueChangedListener(this.controller);
                checkBoxField.setShowInvalid(shouldShowInvalid(checkBoxField));

                break;
            case 4:
                MultiChoiceField multiChoiceField = (MultiChoiceField) currentView;
                if (multiChoiceField == null) {
                    multiChoiceField = new MultiChoiceField(getContext());
                    frameLayout.addView(multiChoiceField.getView());
                }

                bindField(multiChoiceField, field);
                multiChoiceField.setValues(field.getValues());
                // The label decodes through the selected-indexes binder over the values set just
                // before.
                multiChoiceField.setSelected(multiChoiceField.getSelectedIndexesBinder().deserialize(field.label));
                multiChoiceField.setOnValueChangedListener(this.controller);
                multiChoiceField.setShowInvalid(shouldShowInvalid(multiChoiceField));

                break;
            case 5:
                TextAreaField textAreaField = (TextAreaField) currentView;
                if (textAreaField == null) {
                    textAreaField = new TextAreaField(getContext());
                    frameLayout.addView(textAreaField.getView());
                }

                bindField(textAreaField, field);
                textAreaField.setValue(field.label);
                textAreaField.setOnValueChangedListener(this.controller);
                // Text areas get the controller's focus listener and, unlike most value types, no
                // invalid marker.
                textAreaField.setOnFocusChangeListener(this.controller.focusChangeListener);

                break;
            case 6:
                PhoneField phoneField = (PhoneField) currentView;
                if (phoneField == null) {
                    phoneField = new PhoneField(getContext());
                    frameLayout.addView(phoneField.getView());
                }

                bindField(phoneField, field);
                phoneField.setValue(phoneField.getValueBinder().deserialize(field.label));
                phoneField.setOnValueChangedListener(this.controller);
                phoneField.setShowInvalid(shouldShowInvalid(phoneField));

                break;
            case 7:
                EmailField emailField = (EmailField) currentView;
                if (emailField == null) {
                    emailField = new EmailField(getContext());
                    frameLayout.addView(emailField.getView());
                }

                bindField(emailField, field);
                emailField.setValue(field.label);
                emailField.setOnValueChangedListener(this.controller);
                emailField.setShowInvalid(shouldShowInvalid(emailField));

                break;
            case 9:
                NumberWithUnitField numberWithUnitField = (NumberWithUnitField) currentView;
                if (numberWithUnitField == null) {
                    numberWithUnitField = new NumberWithUnitField(getContext());
                    frameLayout.addView(numberWithUnitField);
                }

                bindField(numberWithUnitField, field);
                // Options are set before the value, and a notification builder from the controller
                // for this field's name is attached last.
                numberWithUnitField.setOptions(field.getValues());
                numberWithUnitField.setValue(numberWithUnitField.getValueBinder().deserialize(field.label));
                numberWithUnitField.setOnValueChangedListener(this.controller);
                numberWithUnitField.setShowInvalid(shouldShowInvalid(numberWithUnitField));
                numberWithUnitField.setNotificationBuilder(this.controller.createFieldNotification(field.name));

                break;
            case 10:
                PhotoField photoField = (PhotoField) currentView;
                if (photoField == null) {
                    photoField = new PhotoField(getContext());
                    frameLayout.addView(photoField);
                }

                bindField(photoField, field);
                // The upload session is given before the value is decoded, and the controller
                // itself follows.
                photoField.setFormPhotoController(this.controller.getUploadSession());
                photoField.setValue(photoField.getValueBinder().deserialize(field.label));
                photoField.setController(this.controller);
                photoField.setOnValueChangedListener(this.controller);
                photoField.setShowInvalid(shouldShowInvalid(photoField));

                break;
            case 11:
                // City, address and address-list fields also receive the controller itself, after
                // the listener and invalid marker.
                CityField cityField = (CityField) currentView;
                if (cityField == null) {
                    cityField = new CityField(getContext());
                    frameLayout.addView(cityField.getView());
                }

                bindField(cityField, field);
                cityField.setValue(cityField.getValueBinder().deserialize(field.label));
                cityField.setOnValueChangedListener(this.controller);
                cityField.setShowInvalid(shouldShowInvalid(cityField));
                cityField.setController(this.controller);

                break;
            case 12:
                MinMaxField2 minMaxField2 = (MinMaxField2) currentView;
                if (minMaxField2 == null) {
                    minMaxField2 = new MinMaxField2(getContext());
                    frameLayout.addView(minMaxField2);
                }

                bindField(minMaxField2, field);
                minMaxField2.setValue(minMaxField2.getValueBinder().deserialize(field.label));
                minMaxField2.setOnValueChangedListener(this.controller);
                minMaxField2.setShowInvalid(shouldShowInvalid(minMaxField2));

                break;
            case 13:
                MinMaxField minMaxField1 = (MinMaxField) currentView;
                if (minMaxField1 == null) {
                    minMaxField1 = new MinMaxField(getContext());
                    frameLayout.addView(minMaxField1);
                }

                // Unlike the other cases, comparator and neutral value are set before bindField.
                // The neutral value is an empty string for multiSelect params and a fixed text
                // otherwise.
                minMaxField1.setComparator(field.comparator);
                neutralValue = field.multiSelect ? "" : "любой";
                minMaxField1.setNeutralValue(neutralValue);
                bindField(minMaxField1, field);
                minMaxField1.setValues(field.getValues());
                // The label decodes through the min/max binder into a selected map over the values
                // set just before.
                minMaxField1.setSelectedMap(minMaxField1.getSelectedMinMaxBinder().deserialize(field.label));
                minMaxField1.setOnValueChangedListener(this.controller);
                minMaxField1.setShowInvalid(shouldShowInvalid(minMaxField1));

                break;
            case 14:
                // The range value is decoded by the widget's binder with no option list, unlike
                // type 19.
                NumericRangeField numericRangeField = (NumericRangeField) currentView;
                if (numericRangeField == null) {
                    numericRangeField = new NumericRangeField(getContext());
                    frameLayout.addView(numericRangeField);
                }

                bindField(numericRangeField, field);
                numericRangeField.setValue(numericRangeField.getValueBinder().deserialize(field.label));
                numericRangeField.setOnValueChangedListener(this.controller);
                numericRangeField.setShowInvalid(shouldShowInvalid(numericRangeField));

                break;
            case 15:
                NumericField numericField = (NumericField) currentView;
                if (numericField == null) {
                    numericField = new NumericField(getContext());
                    frameLayout.addView(numericField.getView());
                }

                bindField(numericField, field);
                numericField.setValue(field.label);
                numericField.setOnValueChangedListener(this.controller);
                numericField.setShowInvalid(shouldShowInvalid(numericField));

                break;
            case 16:
                // Types 16 and 17 carry no value: they are bound and given the controller, with no
                // change listener or invalid marker.
                ButtonField infoField = (ButtonField) currentView;
                if (infoField == null) {
                    infoField = new ButtonField(getContext());
                    frameLayout.addView(infoField.getView());
                }

                bindField(infoField, field);
                infoField.setController(controller);

                break;
            case 17:
                ActionField actionField = (ActionField) currentView;
                if (actionField == null) {
                    actionField = new ActionField(getContext());
                    frameLayout.addView(actionField.getView());
                }

                bindField(actionField, field);
                actionField.setController(controller);

                break;
            case 18:
                // Expander and map-area fields (types 18 and 22) take a value and the change
                // listener but no invalid marker.
                ExpanderField expanderField = (ExpanderField) currentView;
                if (expanderField == null) {
                    expanderField = new ExpanderField(getContext());
                    frameLayout.addView(expanderField);
                }

                bindField(expanderField, field);
                expanderField.setValue(expanderField.getValueBinder().deserialize(field.label));
                expanderField.setOnValueChangedListener(this.controller);

                break;
            case 19:
                // Same order as type 9: options, value, listener, invalid marker, then the
                // notification builder.
                RangeUnitField rangeUnitField = (RangeUnitField) currentView;
                if (rangeUnitField == null) {
                    rangeUnitField = new RangeUnitField(getContext());
                    frameLayout.addView(rangeUnitField);
                }

                bindField(rangeUnitField, field);
                rangeUnitField.setOptions(field.getValues());
                rangeUnitField.setValue(rangeUnitField.getValueBinder().deserialize(field.label));
                rangeUnitField.setOnValueChangedListener(this.controller);
                rangeUnitField.setShowInvalid(shouldShowInvalid(rangeUnitField));
                rangeUnitField.setNotificationBuilder(this.controller.createFieldNotification(field.name));

                break;
            case 20:
                AddressField addressField = (AddressField) currentView;
                if (addressField == null) {
                    addressField = new AddressField(getContext());
                    frameLayout.addView(addressField.getView());
                }

                bindField(addressField, field);
                addressField.setValue(addressField.getValueBinder().deserialize(field.label));
                addressField.setOnValueChangedListener(this.controller);
                addressField.setShowInvalid(shouldShowInvalid(addressField));
                addressField.setController(this.controller);

                break;
            case 21:
                AddressesField addressesField = (AddressesField) currentView;
                if (addressesField == null) {
                    addressesField = new AddressesField(getContext());
                    frameLayout.addView(addressesField.getView());
                }

                bindField(addressesField, field);
                addressesField.setValue(addressesField.getValueBinder().deserialize(field.label));
                addressesField.setOnValueChangedListener(this.controller);
                addressesField.setShowInvalid(shouldShowInvalid(addressesField));
                addressesField.setController(this.controller);

                break;
            case 22:
                MapAreaField mapAreaField = (MapAreaField) currentView;
                if (mapAreaField == null) {
                    mapAreaField = new MapAreaField(getContext());
                    frameLayout.addView(mapAreaField);
                }

                bindField(mapAreaField, field);
                mapAreaField.setValue(mapAreaField.getValueBinder().deserialize(field.label));
                mapAreaField.setOnValueChangedListener(this.controller);

                break;
            // Unknown types leave the frame untouched, so a new row for such a type stays empty.
            default:
                new StringBuilder("Can not show field with type=").append(field.type).append(" and name=").append(field.name);
        }

        return convertView;
    }

    @Override
    public final int getViewTypeCount() {
        // Covers the types 0 to 22 handled in getView; the count must exceed the highest type or
        // ListView cannot keep rows apart by type.
        return 23;
    }

    @Override
    public final void notifyDataSetChanged() {
        // Reloads the page from the controller on every notify. Both lists are built from the same
        // map, so positions line up with its keys and values in insertion order.
        this.fieldsByName = this.controller.getPageFieldMap(formId);
        this.fieldNames = new ArrayList<>(fieldsByName.keySet());
        this.fields = new ArrayList<>(fieldsByName.values());

        super.notifyDataSetChanged();
    }
}
