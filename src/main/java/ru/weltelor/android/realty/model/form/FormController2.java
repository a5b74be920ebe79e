/*
 * Caches one form structure per numeric form type and keeps the form data for each type, handing
 * both to new FormController instances. createForm gets the structure (built on first use),
 * rejects an authorization status the structure has no layout for, and falls back to fresh data
 * from the structure when none is passed. It then stores that data and gives the stored object to
 * the controller. Structures and data live in two maps keyed by the same type number, so a later
 * createForm for the same type reuses the structure.
 */
package ru.weltelor.android.realty.model.form;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ru.weltelor.android.realty.model.form.structure.ActionFormStructure;
import ru.weltelor.android.realty.model.form.structure.BaseFormStructure;
import ru.weltelor.android.realty.model.form.structure.FormStructure;
import ru.weltelor.android.realty.model.form.structure.SearchFormStructure;
import ru.weltelor.android.utils.library.authorization.model.AuthorizationManager;
import ru.weltelor.android.utils.library.forms.FormDataObject;
import ru.weltelor.android.utils.library.forms.PreferenceFormStorage;
import ru.weltelor.android.utils.library.forms.ProfileFormBinder;

/**
 * Keeps form structures and form data per form type.
 */
public final class FormController2 extends ProfileFormBinder {

    /**
     * Filled lazily by getStructure: one instance per type, reused by every later call for that
     * type.
     */
    private Map<Integer, FormStructure> structures = new HashMap<>(0);
    protected Map<Integer, FormDataObject> data = new HashMap<>();

    public FormController2(@NonNull AuthorizationManager manager, @NonNull PreferenceFormStorage storage) {
        super(manager, storage);
    }

    /**
     * Maps type 1 to BaseFormStructure, 2 to ActionFormStructure and 3 to SearchFormStructure; any
     * other value, such as 4, throws before anything is cached.
     */
    private FormStructure getStructure(final int type) {
        if(structures.containsKey(type))
            return structures.get(type);
        switch (type) {
            case 1:
                structures.put(type, new BaseFormStructure());
                break;
            case 2:
                structures.put(type, new ActionFormStructure());
                break;
            case 3:
                structures.put(type, new SearchFormStructure());
                break;
            default:
                throw new IllegalArgumentException("Unknown type of form structure");
        }
        return structures.get(type);
    }

    public final FormController createForm(final int type, FormDataObject data, final boolean isAuthorized) {
        FormStructure structure = getStructure(type);
        // Fails when the structure holds no layout map for this status, for example
        // ActionFormStructure with isAuthorized false, because it drops that map.
        if(!structure.hasStructure(isAuthorized)) throw new IllegalStateException("Have no form for this authorization status");
        if(data == null) data = structure.createFormData();
        setFormData(type, data);
        // Data is read back from the map after storing, so the controller gets the same object
        // that getFormData returns later for this type.
        return new FormController(this, getStructure(type), getFormData(type), isAuthorized);
    }

    @Override
    public final FormDataObject getFormData(int formType) {
        return  data.get(formType);
    }

    @Override
    public final void setFormData(int formType, FormDataObject data) {
        // A null argument is ignored, so the data already stored for the type stays in place.
        if(data != null)
            this.data.put(formType, data);
    }
}
