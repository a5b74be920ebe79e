/*
 * Base for the form's field widgets: it inflates a row layout, holds a typed value, and tells a
 * listener when that value or its shown validity changes. Construction runs initViews and then
 * createContent, so subclasses find the row's views, such as the control container, before filling
 * it. setValue stores the value through setValueInternal, recomputes whether the field should be
 * shown as invalid, lets the subclass redraw in onDataChanged, and finally reports the value
 * serialized by the binder from getValueBinder. Importance marks the field as required: it drives
 * both the star and isValid.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collection;

import ru.weltelor.android.realty.model.form.FormListener;
import ru.weltelor.android.realty.helpers.NotificationBanner;
import ru.weltelor.android.realty.r74.R;

public abstract class BaseField<T> extends LinearLayout implements ValueBinderOwner<T> {

    /**
     * Callback for the field's owner; the key it receives is the name given by setName, which
     * starts as the empty string.
     */
    public static interface ValueChangedListener {

        public abstract void onValueChanged(String key, String value, boolean refreshView);

        /**
         * Invoked from every setShowInvalid call, even when the flag did not change.
         */
        public abstract void onValidityChanged(String key, boolean invalid, boolean refreshView);
    }

    protected T value;
    protected FormListener controller;
    /**
     * Set through setDependsResolved; a change triggers onDataChanged so subclasses can react.
     */
    protected boolean dependsResolved;
    /**
     * When true the field is required: isValid then rejects an empty value and the star is shown.
     */
    protected boolean important;
    protected String label;

    protected TextView labelView;

    protected String name;

    protected ValueChangedListener valueChangedListener;
    /**
     * Result of inflating with this field as the attached root, so after initViews it refers to
     * the field itself.
     */
    protected View rootView;
    /**
     * Slot that createContent implementations fill; it stays null when initViews is overridden
     * without looking it up, as ButtonField does.
     */
    protected FrameLayout controlContainer;

    protected View starView;

    protected NotificationBanner notificationBuilder;

    /**
     * Banner view added to a dialog at most once; subclasses create it only while it is null.
     */
    protected View extraView;

    /**
     * Whether invalid styling is currently requested; changed only through setShowInvalid.
     */
    protected boolean showInvalid;

    /**
     * Subclass overrides of initViews and createContent run here, before the subclass's own field
     * initializers; a field assigned in them must not have an initializer, or that initializer
     * would overwrite it afterwards.
     */
    protected BaseField(final Context context) {
        super(context);
        this.name = "";
        this.label = "";
        this.important = false;
        this.dependsResolved = true;
        this.showInvalid = false;
        this.valueChangedListener = null;

        // initViews must come first: createContent implementations add their views to
        // controlContainer, which initViews finds.
        initViews();
        createContent();
    }

    protected abstract void createContent();

    public FormListener getController() {
        return this.controller;
    }

    public boolean getImportant() {
        return this.important;
    }

    public String getLabel() {
        return this.label;
    }

    public String getName() {
        return this.name;
    }

    public ValueChangedListener getOnValueChangedListener() {
        return this.valueChangedListener;
    }

    public T getValue() {
        return this.value;
    }

    public View getView() {
        return this.rootView;
    }

    /**
     * Hook for redrawing the field after its value, selection or dependency state changes.
     */
    protected abstract void onDataChanged();

    // Reports the serialized value to the listener
    protected void notifyValueChanged(boolean refreshView) {
        if (valueChangedListener != null) {
            // The binder turns the typed value into the string form the listener receives, keyed
            // by the field name.
            valueChangedListener.onValueChanged(getName(), getValueBinder().serialize(this.value), refreshView);
        }
    }

    protected void initViews() {
        inflateFieldLayout(1);
    }

    // layoutType: 0 - horizontal item, 1 - regular item
    protected void inflateFieldLayout(int layoutType) {
        int layoutId;
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (layoutType) {
            case 0:
                layoutId = R.layout.field_horizontal_item;
                break;
            case 1:
                layoutId = R.layout.field_item;
                break;
            default:
                layoutId = 0;
                break;
        }
        // With attachToRoot true the inflater returns the root, this field, so the background and
        // layout params apply to the field itself.
        this.rootView = inflater.inflate(layoutId, this, true);
        this.rootView.setBackgroundResource(getSelectableItemBackground());
        setLayoutParams(getMatchParentLayoutParams());

        // Label
        labelView = (TextView) rootView.findViewById(R.id.field_label_text);
        // ***** Optional star view
        starView = rootView.findViewById(R.id.field_star);
        // ***** Place to injest content construction in child fields
        controlContainer = (FrameLayout) rootView.findViewById(R.id.control_container);
    }

    /**
     * Resolves the theme's selectable item background; returns 0 when the theme lacks the
     * attribute, which leaves no background resource.
     */
    protected int getSelectableItemBackground() {
        Resources.Theme theme = getContext().getTheme();
        TypedValue attribute = new TypedValue();
        return theme.resolveAttribute(android.support.design.R.attr.selectableItemBackground,
                attribute, true) ? attribute.resourceId : 0;
    }

    protected ViewGroup.LayoutParams getMatchParentLayoutParams() {
        return new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    protected void refreshView() {
        updateStarVisibility();
    }

    protected void updateStarVisibility() {
        if (starView != null) {
            starView.setVisibility(important ? View.VISIBLE : View.GONE);
        }
    }

    public final boolean isInvalidShown() {
        return showInvalid;
    }

    /**
     * Only null, "" or an empty list count as empty here; subclasses widen or replace this.
     */
    public boolean isEmpty() {
        return (value == null) || ((value instanceof String) && (value.equals("")))
                || ((value instanceof Collection) && ((Collection) value).isEmpty());
    }

    /**
     * Non-required fields are always valid; a required one is valid once isEmpty, as overridden by
     * the subclass, says false.
     */
    public boolean isValid() {
        return (!getImportant() || !isEmpty());
    }

    public void setController(FormListener controller) {
        this.controller = controller;
    }

    /**
     * onDataChanged runs only when the flag actually flips, so repeated calls with the same value
     * do no redraw.
     */
    public void setDependsResolved(boolean show) {
        boolean dependsChanged = this.dependsResolved != show;
        this.dependsResolved = show;

        if (dependsChanged) onDataChanged();
    }

    public void setImportant(boolean important) {
        this.important = important;
        // Refreshes the star at once, so toggling importance needs no further call.
        updateStarVisibility();
    }

    public void setLabel(String label) {
        this.label = label;
        if (labelView != null) labelView.setText(label);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotificationBuilder(NotificationBanner notificationBuilder) {
        this.notificationBuilder = notificationBuilder;
    }

    public void setOnValueChangedListener(ValueChangedListener listener) {
        this.valueChangedListener = listener;
    }

    /**
     * Styling is redone only on a real change, but the listener hears the validity on every call.
     */
    public void setShowInvalid(boolean showInvalid) {
        if (this.showInvalid != showInvalid) {
            this.showInvalid = showInvalid;
            updateStarVisibility();
        }
        if (valueChangedListener != null) {
            valueChangedListener.onValidityChanged(getName(), showInvalid, false);
        }
    }

    /**
     * Order matters: validity is computed from the stored value after setValueInternal may have
     * normalized it, and onDataChanged then redraws with the updated invalid flag before the
     * listener is told.
     */
    public void setValue(T value) {
        setValueInternal(value);
        setShowInvalid(!isValid());
        onDataChanged();
        notifyValueChanged(false);
    }

    /**
     * Override point for normalizing the value before it is stored; setValue and validation see
     * the normalized form.
     */
    protected void setValueInternal(T value) {
        this.value = value;
    }
}
