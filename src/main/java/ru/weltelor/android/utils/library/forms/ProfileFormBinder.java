package ru.weltelor.android.utils.library.forms;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.weltelor.android.utils.library.authorization.model.AuthorizationManager;

/**
 * Предоставляет управление значениями на профильной форме.
 */
public abstract class ProfileFormBinder {

    protected AuthorizationManager account; /* Аккаунт */
    protected PreferenceFormStorage storage; /* Хранилище данных */

    /**
     * Конструктор.
     *
     * @param account Аккаунт.
     * @param storage Хранилище данных формы.
     */
    public ProfileFormBinder(@NonNull AuthorizationManager account, @NonNull PreferenceFormStorage storage) {
        this.account = account;
        this.storage = storage;
    }

    /**
     * Возвращает данные формы.
     *
     * @param formId Идентификатор формы.
     * @return Данные формы.
     */
    public abstract FormDataObject getFormData(int formId);

    /**
     * Устанавливает данные для формы.
     *
     * @param formId     Идентификатор формы.
     * @param dataObject Данные формы.
     */
    public abstract void setFormData(int formId, FormDataObject dataObject);

    /**
     * Составляет данные для формы по считаным значениям из хранилища. Если
     * авторизован - берет данные из аккаунта.
     *
     * @return Данные формы.
     */
    public final FormDataObject buildFormData() {
        final FormDataObject result = new FormDataObject();
        /* Данные аккаунта */
        if (account.storage.hasAuth()) {
            String nm = account.getFullName();
            // An empty full name is stored as "", so the name key is always present for an
            // authorized account.
            if (TextUtils.isEmpty(nm)) nm = "";
            else {
                // Only the first space-separated word is kept. For example, "Ivan Petrov" gives
                // "Ivan".
                String[] nmparts = nm.split(" ");
                if (nmparts != null && nmparts.length > 0) nm = nmparts[0];
            }
            result.setValue("name", nm);
            result.setValue("email", account.storage.getLastEmail());
        }
        /* Данные хранилища перекрывают данные аккаунта */
        @SuppressWarnings("serial") final Map<String, String> storageDataObject = storage
                .loadValues(new ArrayList<String>() {{
                    add("name");
                    add("email");
                    add("phone");
                }});
        for (String key : storageDataObject.keySet()) {
            result.setValue(key, storageDataObject.get(key));
        }
        return result;
    }

    /**
     * Сохраняет значения в хранилище.
     *
     * @param dataObject Значения полей, которые следует сохранить.
     * @param fieldNames Имена полей.
     */
    public final void saveFields(FormDataObject dataObject, List<String> fieldNames) {
        // A null dataObject is ignored and nothing is written or removed.
        if (dataObject != null) storage.saveValues(dataObject.getValues(), fieldNames);
    }
}
