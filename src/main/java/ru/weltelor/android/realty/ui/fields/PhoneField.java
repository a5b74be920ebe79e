/*
 * Keeps a list of phone entries, each made of a code and a number, and lets the user add, edit and
 * remove them. The first phone is shown in a fixed main row. The others are inflated as rows into
 * a container, and each row and its remove button are tagged with their list index. Tapping a row,
 * or the add button tagged with the list size, calls editPhone, which stores the index in
 * editIndex and opens a shared dialog. OK then builds an item from the inputs and stores it at
 * that index through addPhone. Each change rebuilds the rows in onDataChanged and notifies
 * listeners.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.weltelor.android.realty.model.objects.PhoneItem;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.fields.binding.Converter;
import ru.weltelor.android.realty.ui.fields.binding.PhoneListConverter;

public final class PhoneField extends BaseField<ArrayList<PhoneItem>> implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener, View.OnFocusChangeListener {

    /**
     * Created lazily by getValueBinder.
     */
    protected PhoneListConverter phoneBinder;

    private LinearLayout mainLayout;

    private LinearLayout phonesContainer;

    private TextView addButton;

    private AlertDialog dialog;

    private EditText codeField;

    private EditText numberField;

    private View addView;

    /**
     * List index that the dialog edits or inserts at; -1 when no dialog is in progress.
     */
    private int editIndex = -1;

    /**
     * Kept for the toasts shown by addPhone.
     */
    private Context context;

    private ItemClickListener itemClickListener;
    private RemoveClickListener removeListener;

    public PhoneField(Context context) {
        super(context);
        value = new ArrayList<PhoneItem>();
        this.context = context;
    }

    private String formatPhone(PhoneItem phoneItem) {
        String result = getResources().getString(R.string.phone_format_main, phoneItem.code, phoneItem.number);
        return !TextUtils.isEmpty(phoneItem.extra) ? (result + getResources().getString(R.string.phone_format_extra, phoneItem.extra)) : result;
    }

    /**
     * A phone passes when its code and number together have exactly 10 characters, e.g. a
     * 3-character code and a 7-character number; the extra part is not counted.
     */
    private static boolean isValidNumber(PhoneItem phone) {
        return phone.code.length() + phone.number.length() == 10;
    }

    /**
     * Inserts at editIndex, so editIndex must be between 0 and the list size. An item that
     * contains already finds in the list is not added, and a toast is shown instead. An invalid
     * number is still stored, but after the rebuild the field is marked invalid and a second toast
     * explains why.
     */
    private void addPhone(PhoneItem item) {
        if (!value.contains(item)) {
            value.add(editIndex, item);
        } else {
            Toast.makeText(context, R.string.phones_already_added, Toast.LENGTH_LONG).show();
        }
        setShowInvalid(!isValid());
        onDataChanged();
        notifyValueChanged(false);

        if (!isValidNumber(item)) {
            setShowInvalid(true);
            Toast.makeText(context, R.string.phones_wrong_number, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The dialog has no input for the extra part, so it is set to an empty string.
     */
    private PhoneItem getCurrentPhoneItem() {
        PhoneItem item = new PhoneItem();
        item.setCode(codeField.getText().toString());
        item.setNumber(numberField.getText().toString());
        item.setExtra("");

        return item;
    }

    /**
     * Dividers and phone rows alternate in the container, and updateStarVisibility relies on this
     * order to find rows.
     */
    private void addDivider() {
        View divider = new View(getContext());
        divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.basic_light_gray));
        int height = getResources().getDimensionPixelOffset(R.dimen.divider_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        phonesContainer.addView(divider, params);
    }

    /**
     * The base check must pass, and then every phone must have a valid number; the loop stops at
     * the first failure. An empty list returns the base result.
     */
    @Override
    public final boolean isValid() {
        boolean valid = super.isValid();

        for (PhoneItem item : value) {
            valid = valid & isValidNumber(item);
            if (!valid) {
                break;
            }
        }

        return valid;
    }

    @Override
    public final boolean isEmpty() {
        return value == null || value.size() == 0;
    }

    @Override
    protected final void initViews() {
        // Attaches the inflated layout directly to this field.
        rootView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.field_phones, this, true);
    }

    @Override
    protected final void refreshView() {
        super.refreshView();
        // The add button's tag equals the list size, so tapping it opens the dialog for a new slot
        // at the end.
        addButton.setTag(value.size());
    }

    /**
     * The main row turns red only when invalid marks are shown and the list is empty or its first
     * number fails. Extra rows sit at odd container positions after a divider. With two phones the
     * container holds divider, row, divider, so (3 - 1) / 2 = 1 row, and value[1] maps to child 1.
     * Rows are only turned red here; onDataChanged recreates them.
     */
    @Override
    protected final void updateStarVisibility() {
        super.updateStarVisibility();
        TextView phoneTextView = (TextView) mainLayout.findViewById(R.id.control_phone_text);
        if (phoneTextView != null) {
            boolean isValid = isInvalidShown() == false || !(value.size() <= 0 || !isValidNumber(value.get(0)));
            int hintColor = isValid ? R.color.basic_gray : R.color.basic_red;
            int textColor = isValid ? R.color.accent : R.color.basic_red;
            phoneTextView.setHintTextColor(ContextCompat.getColor(getContext(), hintColor));
            phoneTextView.setTextColor(ContextCompat.getColor(getContext(), textColor));
        }
        int currentChildCount = (phonesContainer.getChildCount() - 1) / 2;
        for (int i = 1; i < Math.min(value.size(), currentChildCount + 1); i++) {
            int index = i - 1;
            if (!isValidNumber(value.get(i))) {
                setPhoneViewInvalid(phonesContainer.getChildAt(index * 2 + 1));
            }
        }
    }

    private void setPhoneViewInvalid(View view) {
        TextView text = (TextView) view.findViewById(R.id.control_phone_text);
        if (text != null) {
            text.setTextColor(ContextCompat.getColor(getContext(), R.color.basic_red));
        }
    }

    /**
     * The main row and its remove button are tagged 0, so with an empty list the main row opens
     * the dialog for the first phone. The add button stays hidden until a phone exists. The dialog
     * content is inflated once and reused.
     */
    @Override
    protected final void createContent() {
        mainLayout = (LinearLayout) findViewById(R.id.main_phone);
        starView = mainLayout.findViewById(R.id.field_star);
        addButton = (TextView) findViewById(R.id.button_control_phone_add);
        phonesContainer = (LinearLayout) findViewById(R.id.control_phones_container);

        itemClickListener = new ItemClickListener();
        removeListener = new RemoveClickListener();
        mainLayout.setOnClickListener(itemClickListener);
        mainLayout.setTag(0);
        addButton.setOnClickListener(itemClickListener);
        addButton.setVisibility(View.GONE);
        View removeRow = mainLayout.findViewById(R.id.control_phone_remove);
        removeRow.setTag(0);
        removeRow.setOnClickListener(removeListener);

        addView = LayoutInflater.from(getContext()).inflate(R.layout.field_phones_add, null);

        codeField = (EditText) addView.findViewById(R.id.control_phone_code);
        codeField.setOnFocusChangeListener(this);
        codeField.addTextChangedListener(new CodeTextWatcher());
        numberField = (EditText) addView.findViewById(R.id.control_phone_number);
    }

    @Override
    public final Converter<ArrayList<PhoneItem>> getValueBinder() {
        if (phoneBinder == null) {
            phoneBinder = new PhoneListConverter();
        }
        return phoneBinder;
    }

    @Override
    protected final void onDataChanged() {
        if (value.size() > 0) {
        	// Three phones fill the field: the add button hides and no trailing divider is added.
        	final boolean isPhonesCountFull = (value.size() == 3);
            addButton.setVisibility(isPhonesCountFull ? View.GONE : View.VISIBLE);
            mainLayout.findViewById(R.id.control_phone_remove).setVisibility(View.VISIBLE);
            TextView text = (TextView) mainLayout.findViewById(R.id.control_phone_text);
            text.setText(formatPhone(value.get(0)));

            // All extra rows are recreated from scratch, each after a divider, with tags set to
            // their list index for editing and removal.
            phonesContainer.removeAllViews();
            for (int i = 1; i < value.size(); i++) {
                addDivider();
                View v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_phone, phonesContainer, false);
                v.findViewById(R.id.field_star).setVisibility(View.GONE);
                phonesContainer.addView(v);
                v.setTag(i);
                v.setOnClickListener(itemClickListener);
                text = (TextView) v.findViewById(R.id.control_phone_text);
                text.setText(formatPhone(value.get(i)));
                View removeRow2 = v.findViewById(R.id.control_phone_remove);
                removeRow2.setTag(i);
                removeRow2.setOnClickListener(removeListener);
            }
            if (!isPhonesCountFull) {
                addDivider();
            }
        } else {
            addButton.setVisibility(View.GONE);
            mainLayout.findViewById(R.id.control_phone_remove).setVisibility(View.GONE);
            ((TextView) mainLayout.findViewById(R.id.control_phone_text)).setText("");
            phonesContainer.removeAllViews();
        }
        refreshView();
    }

    /**
     * An index inside the list fills the inputs for editing; any other index, such as the list
     * size, clears them for a new phone. The dialog is built once and reused.
     */
    protected final void editPhone(Integer index) {
        editIndex = index;

        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setPositiveButton(android.R.string.ok, this);
            builder.setOnCancelListener(this);
            builder.setView(addView);
            dialog = builder.create();
        }

        if (editIndex >= 0 && editIndex < value.size()) {
            PhoneItem p = value.get(editIndex);
            codeField.setText(p.code);
            numberField.setText(p.number);
        } else {
            codeField.setText("");
            numberField.setText("");
        }
        codeField.requestFocus();
        dialog.setTitle(label);
        dialog.show();
    }

    /**
     * Cancelling keeps the list unchanged and clears the edit index.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        setShowInvalid(!isValid());
        refreshView();
        editIndex = -1;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PhoneItem item = getCurrentPhoneItem();
        // Editing removes the old entry first, so addPhone puts the new one back at the same
        // position. A new phone is inserted at editIndex, which is normally the list size.
        if (editIndex >= 0 && editIndex < value.size()) {
            value.remove(editIndex);
            addPhone(item);
        } else {
            addPhone(item);
        }
        refreshView();
        editIndex = -1;
    }

    /**
     * Only the code input registers this listener; it keeps the keyboard visible while that input
     * has focus.
     */
    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private final class ItemClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            Integer index = (Integer) v.getTag();
            if (index != null) {
                editPhone(index);
            }
        }
    }

    private final class RemoveClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            Integer index = (Integer) v.getTag();
            if (index != null) {
                // intValue selects List.remove(int), which removes by position; passing the
                // Integer would call remove(Object) and search for an equal element instead.
                value.remove(index.intValue());
                setShowInvalid(!isValid());
                notifyValueChanged(false);
                onDataChanged();
            }
        }
    }

    private final class CodeTextWatcher implements TextWatcher {

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            // Once the code reaches 5 characters, focus moves to the number input.
            if (s.length() == 5) {
                numberField.requestFocus();
            }
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public final void afterTextChanged(Editable s) {
        }
    }
}
