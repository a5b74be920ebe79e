/*
 * Runs one ad form (add, edit or search) over one or more list pages: it builds each page's fields
 * from the form structure, keeps the user's input in a FormDataObject, and sends the result to the
 * server or to the hosting activity. The steps that need data (rubric tree, address config, city
 * or house lookup, areas) each start a shared loader and register this controller as observer;
 * update() routes every result back into loadPage, which picks the next missing piece until
 * rebuildPage can fill the page. User edits enter through onValueChanged and applyFieldChange,
 * which may change the form id and rebuild pages. onReset validates, collects the data, waits for
 * pending photo uploads, then posts an add or edit or hands search params to the activity.
 * attachActivity must run before attachListView and any dialog or toast; release removes the
 * controller from every loader it subscribes to.
 */
package ru.weltelor.android.realty.model.form;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.api.params.BaseParams;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.TimedResult;
import ru.weltelor.android.realty.app.captcha.CaptchaRequest;
import ru.weltelor.android.realty.app.location.AddressOption;
import ru.weltelor.android.realty.app.location.City;
import ru.weltelor.android.realty.app.location.LocationLoader;
import ru.weltelor.android.realty.app.myads.MyAdsRepository;
import ru.weltelor.android.realty.app.photos.AppServices;
import ru.weltelor.android.realty.app.RequestManager.ResultHolder;
import ru.weltelor.android.realty.app.rubrics.RubricRepository;
import ru.weltelor.android.realty.helpers.CaptchaLoader;
import ru.weltelor.android.realty.helpers.DualPaneHelper;
import ru.weltelor.android.realty.helpers.FlurryLogger;
import ru.weltelor.android.realty.helpers.LocationPermissionChecker;
import ru.weltelor.android.realty.helpers.NotificationBanner;
import ru.weltelor.android.realty.model.form.structure.ActionFormStructure;
import ru.weltelor.android.realty.model.form.structure.FormStructure;
import ru.weltelor.android.realty.model.form.structure.SearchFormStructure;
import ru.weltelor.android.realty.model.search.SearchParams;
import ru.weltelor.android.realty.model.objects.ParamsDesc;
import ru.weltelor.android.realty.model.objects.PhotoLink;
import ru.weltelor.android.realty.model.objects.RubricNode;
import ru.weltelor.android.realty.model.objects.RubricPath;
import ru.weltelor.android.realty.model.objects.SearchParamsSet;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.activities.AddressActivity;
import ru.weltelor.android.realty.ui.activities.CityActivity;
import ru.weltelor.android.realty.ui.adapter.FieldListAdapter;
import ru.weltelor.android.realty.ui.contract.Checkable;
import ru.weltelor.android.realty.ui.contract.AdvertListView;
import ru.weltelor.android.realty.ui.contract.RubricView;
import ru.weltelor.android.realty.ui.fields.BaseField;
import ru.weltelor.android.realty.ui.fields.binding.AddressOptionConverter;
import ru.weltelor.android.realty.ui.fields.binding.AddressOptionListConverter;
import ru.weltelor.android.realty.ui.fields.binding.BooleanConverter;
import ru.weltelor.android.realty.ui.fields.binding.BoundingBoxConverter;
import ru.weltelor.android.realty.ui.fields.binding.CityConverter;
import ru.weltelor.android.realty.ui.fields.binding.DelegatingConverter;
import ru.weltelor.android.realty.ui.fields.binding.KeyValueListConverter;
import ru.weltelor.android.realty.ui.fields.binding.PhoneListConverter;
import ru.weltelor.android.realty.ui.fields.binding.PhotoMapConverter;
import ru.weltelor.android.realty.ui.fields.binding.TypedMapConverter;
import ru.weltelor.android.realty.ui.fields.binding.ValueTypeConverter;
import ru.weltelor.android.location.library.model.AddressInfo;
import ru.weltelor.android.location.library.model.LocationRecord;
import ru.weltelor.android.location.library.loader.address.CityLocationLoader;
import ru.weltelor.android.location.library.area.AreaRepository;
import ru.weltelor.android.utils.library.storage.VersionedEvent;
import ru.weltelor.android.utils.library.forms.FormDataObject;
import ru.weltelor.android.utils.library.view.EmptyView;
import ru.weltelor.android.utils.mcc.address.AddressConfigLoader;
import ru.weltelor.android.utils.mcc.api.AddressRequest;

public final class FormController implements
        Observer,
        PhotoUploadController.ItemsListener,
        FormListener,
        BaseField.ValueChangedListener {

    /**
     * Parallel to unitFieldNames: entries at the same index pair a value field with its unit
     * field, so "Price" at 0 goes with "PriceUnit" at 0 and "LandArea" at 1 with "AreaUnit" at 1.
     * priceFieldFor, collectFormData and hasAllDependencies rely on this pairing, so both lists
     * must keep the same order and length.
     */
    private static List<String> priceFieldNames = new ArrayList<String>() {
        {
            add("Price");
            add("LandArea");
        }
    };

    private static List<String> unitFieldNames = new ArrayList<String>() {
        {
            add("PriceUnit");
            add("AreaUnit");
        }
    };
    /**
     * Id of the advert being edited; loadAdvert stores it and updateAdvert sends it with the
     * changes.
     */
    private long advertId;

    /**
     * Tracks one pending scroll: prepareField arms it with the last type 18 field it prepared, and
     * applyFieldChange fires scrollToField once a change to a type 18 field has been applied and
     * the list refreshed.
     */
    final class ScrollHelper {

        SearchParams field;
        /**
         * Set by applyFieldChange when the changed field is "Expander"; while true, prepareField
         * leaves the "Expander" value alone instead of forcing it to "1".
         */
        boolean isExpander = false;
        /**
         * True means no scroll is owed; it starts true so nothing scrolls before prepareField has
         * seen a type 18 field.
         */
        boolean scrollPending = true;

        /**
         * Needs currentPage to be an attached page. Index and count are read now, and the scroll
         * is posted to the list's queue so it runs after the current call, once the adapter change
         * just made has been handled.
         */
        public final void scrollToField() {
            final FieldPage page = pages.get(currentPage);
            final int index = page.adapter.indexOfField(field);
            final int count = page.adapter.getCount();
            page.listView.post(new Runnable() {

                @Override
                public void run() {
                    // With ListView.smoothScrollToPosition(position, boundPosition) the list
                    // scrolls toward the last row but stops early if going further would push the
                    // field's row out of view.
                    page.listView.smoothScrollToPosition(count, index);
                }
            });
            // Marks the request as served, so later changes do not scroll again until prepareField
            // arms the helper anew.
            scrollPending = true;
        }
    }

    /**
     * One list page: the ListView, the adapter created for it, and an insertion-ordered map from
     * field name to field that rebuildPage clears and refills.
     */
    final static class FieldPage {
        ListView listView;
        FieldListAdapter adapter;
        LinkedHashMap<String, SearchParams> fieldMap;

        FieldPage(ListView listView, FieldListAdapter adapter) {
            this.listView = listView;
            this.adapter = adapter;
            this.fieldMap = new LinkedHashMap<String, SearchParams>();
        }
    }

    /**
     * Maps a unit field to its value field by shared index, e.g. "AreaUnit" has index 1 and gives
     * "LandArea". An unknown name gives index -1, and get(-1) throws IndexOutOfBoundsException.
     */
    public static String priceFieldFor(String unitFieldName) {
        return priceFieldNames.get(unitFieldNames.indexOf(unitFieldName));
    }

    /**
     * Returns the static list itself, so changing it through this reference changes the pairing
     * for every controller.
     */
    public static Collection<String> getUnitFieldNames() {
        return unitFieldNames;
    }

    public AddDoneListener addDoneListener;
    public EditDoneListener editDoneListener;
    public View.OnFocusChangeListener focusChangeListener;
    /**
     * Passed unchanged to showParams or hideParams when a search is submitted.
     */
    public int actionCode = 1;
    /**
     * Created by the first showProgress call and reused afterwards.
     */
    protected ProgressDialog progressDialog;
    /**
     * Address config for the current rubric, set only when update receives a result whose rubric
     * id and mode match this form. Null until then; loadPage treats null as not loaded, and
     * onFieldChanged, onFlagSet and the field mappers read it, so they need it set.
     */
    protected AddressRequest accessRights;
    /**
     * Stays null until attachCaptcha; an add form whose user is anonymous and whose dictionary
     * requires a captcha calls show2 on it, so attachCaptcha must run before such a submit.
     */
    protected CaptchaDialog captchaDialog = null;
    protected CountListener countListener = null;
    protected ValueListener valueListener = null;
    protected LoadingListener loadingListener = null;

    protected Activity activity;
    protected FormStructure formModel;

    /**
     * Receives the fresh FormDataObject each time notifyFormView replaces the form data.
     */
    protected FormController2 formView;

    /**
     * Current values keyed by field name, plus the form id. notifyFormView swaps in a new object,
     * so a reference taken earlier through getFormData no longer sees later edits.
     */
    protected FormDataObject formData;

    /**
     * Keyed by page key; attachListView(list) uses key -1, and resetForm goes back to -1 for
     * search forms and 0 otherwise.
     */
    protected HashMap<Integer, FieldPage> pages = new HashMap<>();
    /**
     * Nesting depth of showProgress/hideProgress pairs; the dialog appears on the first show and
     * is cancelled only by the hide that brings the count down from 1.
     */
    protected int progressCount = 0;

    protected boolean advancedMode = false;

    /**
     * Reentrancy guard: true while applyFieldChange stores a value and rebuilds, so value
     * callbacks raised by that rebuild are ignored.
     */
    protected boolean fieldUpdating = false;

    /**
     * Location code passed to the last loadAreas call; area events for another parent id are
     * dropped, and isCityChanged compares the current location with it.
     */
    protected String requestedCity = "";

    private ScrollHelper scrollHelper = new ScrollHelper();

    /**
     * Set when this controller started a city lookup on the shared address task; update takes a
     * task event only while this or addressLoadRequested is true.
     */
    private boolean cityRequested;
    /**
     * Set when an edit form started an address lookup to fill in the missing house.
     */
    private boolean addressLoadRequested;

    /**
     * Null for search forms, so add and edit paths may use it but the search path must not.
     */
    protected PhotoUploadController uploadSession;

    /**
     * Optional, set by attachLocation; while null, city, house and area loading are all skipped.
     */
    protected LocationLoader fieldManager;

    /**
     * Kept so a dialog created later by showProgress starts with the latest message.
     */
    protected String progressMessage = "";

    protected int currentPage = -1;

    /**
     * Null means areas were never loaded, which makes isCityChanged true; a failed load stores an
     * empty list instead so the same code is not requested again.
     */
    protected List<AddressInfo> areaAddresses = null;

    /**
     * Names flagged invalid through onValidityChanged, kept without duplicates and saved across
     * recreation by saveState.
     */
    protected ArrayList<String> invalidFields = new ArrayList<>();

    /**
     * Reloads whatever page is current when the retry button of an error view is pressed.
     */
    private View.OnClickListener retryClickListener;

    /**
     * Creates a form controller.
     *
     * @param formView the form view that receives a freshly created form data
     *                 after a successful submit.
     * @param formModel the set of form templates or the query structure
     *                  (parameters).
     * @param formData the storage to keep track of the current form
     *                 state.
     * @param advancedMode passed to the form structure when the field set is built
     */
    public FormController(FormController2 formView,
                          FormStructure formModel,
                          FormDataObject formData,
                          boolean advancedMode) {
        this.formView = formView;
        this.formModel = formModel;
        this.formData = formData;
        this.advancedMode = advancedMode;
        // Only non-search forms get a photo upload session, keyed by a uuid held in formData.
        if (!(formModel instanceof SearchFormStructure)) {
            String uuid = formData.getValue("uuid");
            // A uuid already present in formData is reused, so a form built from saved data keeps
            // the same upload session id.
            if (TextUtils.isEmpty(uuid)) {
                uuid = generateUuid();
                formData.setValue("uuid", uuid);
            }
            uploadSession = new PhotoUploadController(uuid);
            uploadSession.itemsListener = this;
        }
        // Created once and shared by every error view, so the page it reloads is the one current
        // at click time.
        retryClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int page = getCurrentPage();
                loadPage(page);
            }
        };
    }

    /**
     * Also writes the new random uuid into formData, so callers only need the return value for the
     * upload session.
     */
    private String generateUuid() {
        String uuid = UUID.randomUUID().toString();
        formData.setValue("uuid", uuid);
        return uuid;
    }

    public final PhotoUploadController getUploadSession() {
        return uploadSession;
    }

    /**
     * Opens AddressActivity with request code 3; the pick comes back through the activity's
     * onActivityResult. Requires accessRights and an attached activity. The location argument is a
     * fixed string for forms whose id marks them "foreign", the current location code when a
     * CityCode field exists on some page, and the dictionary's default city name otherwise. The
     * picker is locked to internal mode when asked or for search forms, and uses the dual-pane
     * layout only for search forms on dual-pane screens.
     */
    @Override
    public final void onFieldChanged(String fieldName, int value,
                                     boolean internal) {
        Intent intent = new Intent(activity, AddressActivity.class);
        intent.putExtras(
                AddressActivity.buildArguments(fieldName,
                        accessRights.typeIn,
                        accessRights.withoutHouse,
                        accessRights.address.hint,
                        internal || getFormType() == 3,
                        value,
                        isForeign("foreign") ? "???0000000000000000000"
                                : findField("CityCode") != null ?
                                    getLocationText()
                                        :
                                            App.getDictionaryStore().defaultCityName,
                        formData.getFormId(),
                        getFormType(),
                        getDimen(R.dimen.dialog_search_width),
                        getDimen(R.dimen.dialog_search_height),
                        (getFormType() == 3)
                        && DualPaneHelper.isDualPaneScreen(activity)));
        activity.startActivityForResult(intent, 3);
    }

    /**
     * Opens CityActivity with request code 4, using the city hint and title from accessRights;
     * dual-pane only for search forms on dual-pane screens.
     */
    @Override
    public final void onFlagSet(String flagName, boolean shortCity) {
        Intent intent = new Intent(activity, CityActivity.class);
        intent.putExtras(
                CityActivity.createExtras(flagName,
                        accessRights.city.hint,
                        accessRights.city.title,
                        shortCity,
                        getDimen(R.dimen.dialog_search_width),
                        getDimen(R.dimen.dialog_search_height),
                        (getFormType() == 3)
                                && DualPaneHelper.isDualPaneScreen(activity)));
        activity.startActivityForResult(intent, 4);
    }

    @Override
    public final void onValueChanged(String fieldName, String value,
                                     boolean refreshList) {
        applyFieldChange(fieldName, value, refreshList);
    }

    /**
     * Keeps the upload session id and the serialized photo map in formData; collectFormData later
     * turns "Photo" into uploader_sorting and drops it.
     */
    @Override
    public final void onItemsChanged(String uuid, Map<String, PhotoLink> photos) {
        formData.setValue("uuid", uuid);
        formData.setValue("Photo", new PhotoMapConverter().serializeMap(photos));
    }

    /**
     * Opens the address picker with value -2 and sets addressRequested, so a later validatePage()
     * flags "Address" if no address was stored meanwhile.
     */
    @Override
    public final void onFlagChanged(String fieldName, boolean value) {
        onFieldChanged(fieldName, -2, value);
        addressRequested = true;
    }

    /**
     * Adds or removes the name only when its state really changes, keeping the list free of
     * duplicates. A true updateList refreshes the current page's adapter, which requires
     * currentPage to be attached.
     */
    @Override
    public final void onValidityChanged(String fieldName, boolean invalid,
                                        boolean updateList) {
        boolean listed = invalidFields.contains(fieldName);
        if (invalid && !listed) {
            invalidFields.add(fieldName);
        }
        if (!invalid && listed) {
            invalidFields.remove(fieldName);
        }
        if (updateList) {
            getAdapter(currentPage).notifyDataSetChanged();
        }
    }

    /**
     * Acts only for edit forms (type 2), which always have an upload session. The session is
     * marked not loaded before the app services load the advert for the current rubric, and the id
     * is kept for updateAdvert.
     */
    public final void loadAdvert(long advertId) {
        if (getFormType() == 2) {

            PhotoUploadController uploadSession = this.uploadSession;
            RubricParams rubricParams = createRubricParams();

            uploadSession.loaded = false;

            AppServices manager = App.getAppServices();
            manager.loadAdvert(rubricParams, advertId);

            this.advertId = advertId;
        }
    }

    /**
     * Must run before attachListView, since adapters, dialogs and toasts use the activity; it also
     * re-binds the upload session after the activity is recreated.
     */
    public final void attachActivity(Activity activity) {
        this.activity = activity;
        if (uploadSession != null) {
            uploadSession.attach(activity);
        }
    }

    /**
     * A null bundle resets invalidFields to an empty list and addressRequested to false; otherwise
     * both come back from the keys that saveState writes.
     */
    public final void restoreState(Bundle savedInstanceState) {
        if (uploadSession != null && savedInstanceState != null) {
            uploadSession.uploader.restoreState(savedInstanceState.getBundle("mediaProviderState"));
        }
        invalidFields = (savedInstanceState != null) ?
                savedInstanceState.getStringArrayList("invalidFields") : new ArrayList<String>();
        addressRequested = savedInstanceState != null && savedInstanceState.getBoolean("addressRequested", false);
    }

    public final void attachListView(ListView list) {
        attachListView(list, -1);
    }

    /**
     * Only a new key, or a different ListView for a known key, creates a new adapter and FieldPage
     * and starts loadPage; attaching the same list again does nothing. The new page starts with an
     * empty field map.
     */
    public final void attachListView(ListView list, int key) {
        if (!pages.containsKey(key) || !pages.get(key).listView.equals(list)) {
            FieldListAdapter adapter = new FieldListAdapter(activity, this, key);
            list.setAdapter(adapter);
            pages.put(key, new FieldPage(list, adapter));
            loadPage(key);
        }
    }

    /**
     * Runs the check once per request: it flags "Address" invalid when the picker opened through
     * onFlagChanged returned without an Address value, then clears the request flag.
     */
    public final void validatePage() {
        if (addressRequested) {
            onValidityChanged("Address", !formData.hasValue("Address"), true);
            addressRequested = false;
        }
    }

    /**
     * A required field fails when its label, the value prepareField restored, is null; for a price
     * range field it also fails when the converter extracts an empty value part from the label.
     * Failures are flagged without refreshing the list and the result is false if any field
     * failed; fields already flagged are not cleared here.
     */
    public final boolean validatePage(int key) {
        boolean valid = true;
        Iterator<SearchParams> it = getPageFieldMap(key).values()
                .iterator();
        while (it.hasNext()) {
            SearchParams field = it.next();
            if (field.required) {
                boolean ok = field.label != null;
                if (ok) {
                    if (isPriceRangeField(field)) {
                        DelegatingConverter converter = createFieldFormatter(field);
                        String price = converter.extractValue(field.label);
                        ok = !TextUtils.isEmpty(price);
                    }
                }
                if (!ok) {
                    onValidityChanged(field.name, true, false);
                    valid = false;
                }
            }
        }
        return valid;
    }

    /**
     * Starts from the upload session's bundle when there is one, then adds the two keys that
     * restoreState reads back.
     */
    public final Bundle saveState() {
        Bundle outState = uploadSession != null ?
                uploadSession.saveState() : new Bundle();
        outState.putStringArrayList("invalidFields", invalidFields);
        outState.putBoolean("addressRequested", addressRequested);
        return outState;
    }

    /**
     * Callers must check hasPage first: for an unknown key pages.get returns null and reading
     * fieldMap throws NullPointerException.
     */
    public final LinkedHashMap<String, SearchParams> getPageFieldMap(Integer key) {
        return pages.get(key).fieldMap;
    }

    public final boolean hasInvalidField(String name) {
        return invalidFields.contains(name);
    }

    public final void attachCaptcha(CaptchaRequest request) {
        this.captchaDialog = new CaptchaDialog(request);
    }

    public final int getCurrentPage() {
        return currentPage;
    }

    /**
     * Switching pages rebuilds the new one; rebuildPage skips keys with no attached list.
     */
    public final void setCurrentPage(int key) {
        currentPage = key;
        rebuildPage(key);
    }

    public final void removePage(int key) {
        pages.remove(key);
    }

    /**
     * formData is replaced first because loadPage and rebuildPage read it; then every page's
     * fields are cleared, the start page is reloaded, lists return to the top, and invalid flags
     * and the show-hidden mode are reset.
     */
    public final void resetForm() {
        notifyFormView();
        resetUploadSession();
        Integer[] ids = getPageIds();
        for (Integer id : ids) {
            getPageFieldMap(id).clear();
        }
        currentPage = getFormType() == 3 ? -1 : 0;
        loadPage(currentPage);
        for (FieldPage page : pages.values()) {
            page.listView.setSelectionAfterHeaderView();
        }
        invalidFields.clear();
        setLoadingState(false);
    }

    /**
     * Search forms have no session and are left untouched. The old session is released and a new
     * one created under a fresh uuid, which generateUuid also stores in formData; the current page
     * is refreshed so the photo field shows the empty session.
     */
    public final void resetUploadSession() {
        if (uploadSession != null) {
            uploadSession.release();
            uploadSession = new PhotoUploadController(generateUuid());
            uploadSession.itemsListener = this;
            uploadSession.attach(activity);
            if (pages.containsKey(currentPage)) {
                getAdapter(currentPage).notifyDataSetChanged();
            }
        }
    }

    /**
     * Submit entry point, chosen by form type. Add forms (1) validate, then either open the
     * captcha dialog for anonymous users when the dictionary requires it, or submit at once. Edit
     * forms (2) send empty values too, so cleared fields reach the server, and wait for pending
     * photo uploads. Search forms (3) save the query to history and hand it to the activity.
     */
    @Override
    public final void onReset() {
        switch (getFormType()) {
            case 1:
                // checkRequiredFields runs first and the && skips the second check, so only one
                // error toast is shown at a time.
                if (checkRequiredFields() && checkFilledFields()) {
                    if (!App.isAuthorized() && App.getDictionaryStore().captchaRequired) {
                        // The dialog submits on its own after a code is entered, so this path
                        // stops here.
                        captchaDialog.show2();
                        break;
                    }
                    submitForm(collectFormData(false));
                }
                break;
            case 2:
                if (checkRequiredFields() && checkFilledFields()) {
                    FormDataObject data = collectFormData(true);
                    // Progress is shown before the photo check, so the dialog also covers the wait
                    // for uploads; updateAdvert or the edit result then hides it.
                    showProgress();
                    if (uploadSession.hasPending()) {
                        setProgressMessage(R.string.photos_uploading);
                        uploadSession.completionListener = new UpdatePhotoCallback(data);
                        break;
                    }
                    updateAdvert(data);
                }
                break;
            case 3:
                if (checkRequiredFields() && checkFilledFields()) {
                    try {
                        FormDataObject data = collectFormData(false);
                        RubricParams rubricParams = createRubricParams();
                        Params params = new Params(data);
                        ParamsDesc desc = new ParamsDesc(data);
                        // History gets its own copy of the pairs, so later changes made to the
                        // params on the way to the search do not reach the stored entry.
                        Params historyParams = new Params(params.pairs);
                        App.getSearchRepository().saveSearch(rubricParams, historyParams, desc);
                        // A query carrying a "MapArea" value goes to hideParams; any other goes to
                        // showParams.
                        if (data.getValue("MapArea") != null) {
                            ((AdvertListView) activity).hideParams(rubricParams, params, desc, actionCode);
                            break;
                        }
                        ((AdvertListView) activity).showParams(rubricParams, params, desc, actionCode);
                    } catch (ClassCastException e) {
                        throw new ClassCastException(activity.toString()
                                + " must implement AdvertListView");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only "Nearby" gets a checkable view, and only while an activity is attached; every other
     * name gets null.
     */
    public final Checkable createFieldView(String name) {
        if (activity != null) {
            if ("Nearby".equals(name)) {
                return new LocationPermissionChecker(activity);
            }
        }
        return null;
    }

    /**
     * Only "Price" gets a banner, and only while an activity is attached; others get null.
     */
    public final NotificationBanner createFieldNotification(String name) {
        NotificationBanner notification = null;
        if (activity != null) {
            Context context = activity;
            if (name.equals("Price")) {
                String text = context.getString(R.string.notification_price);
                notification = new NotificationBanner(context, name, text);
            }
        }
        return notification;
    }

    /**
     * Builds the copy that is sent: only keys that are fields of the current form's structure,
     * mapped the same way pages are, and non-empty unless keepEmpty is true. Price range values
     * are split into the value field and its unit field, "House" is normalized, "AdvID" is always
     * carried, photos become uploader_sorting, and helper keys are removed.
     */
    protected final FormDataObject collectFormData(boolean keepEmpty) {
        LinkedHashMap<String, SearchParams> structure =
                formModel.getStructure(formData.getFormId(), advancedMode);
        LinkedHashMap<String, SearchParams> fields = createFieldMapper().transform(structure);
        FormDataObject newData = new FormDataObject();
        for (String key : formData.getValues().keySet()) {
            String value = formData.getValue(key);
            if (fields.containsKey(key) && (!TextUtils.isEmpty(value) || keepEmpty)) {
                if (isPriceRangeField(fields.get(key))) {
                    // Range fields are split into a unit and a value
                    SearchParams field = fields.get(key);
                    DelegatingConverter converter = createFieldFormatter(field);
                    String fieldName = field.name;
                    // The range field's name must be in priceFieldNames, or indexOf gives -1 and
                    // get throws. E.g. a "LandArea" value gets its unit under "AreaUnit" and its
                    // number under "LandArea" if one can be extracted.
                    newData.setValue(unitFieldNames.get(priceFieldNames.indexOf(fieldName)),
                            converter.extractType(value));
                    String price = converter.extractValue(value);
                    if (price != null) {
                        newData.setValue(key, price);
                    }
                    continue;
                }
                if (formData.getValue(key) != null) {
                    newData.setValue(key, formData.getValue(key));
                }
            }
        }
        if (formData.hasValue("House")) {
            // The house number is lowercased with spaces removed, e.g. "12 A" becomes "12a".
            newData.setValue("House", formData.getValue("House").toLowerCase().replaceAll(" ", ""));
        }
        if (formData.getValue("AdvID") != null) {
            newData.setValue("AdvID", formData.getValue("AdvID"));
        }
        newData.setFormId(formData.getFormId());
        // Search forms have no photos; for the others the photo order is derived from the
        // serialized "Photo" map before that key is removed.
        if (getFormType() != 3) {
            String photos = newData.getValue("Photo");
            newData.setValue("uploader_sorting", PhotoMapConverter.serializeKeys(photos));
        }
        newData.removeValue("Photo");
        newData.removeValue("Expander");
        newData.removeValue("uuid");
        return newData;
    }

    /**
     * True when any field on page key is in invalidFields; an unknown page or an empty invalid
     * list gives false without iterating.
     */
    public final boolean hasInvalidFields(int key) {
        boolean invalid = false;
        if (invalidFields.size() > 0) {
            Iterator<SearchParams> it =
                    (hasPage(key) ? getPageFieldMap(key) :
                            new LinkedHashMap<String, SearchParams>()
                    ).values().iterator();
            while (it.hasNext()) {
                SearchParams field = it.next();
                if (invalidFields.contains(field.name)) {
                    invalid = true;
                    break;
                }
            }
        }
        return invalid;
    }

    public final FormDataObject getFormData() {
        return formData;
    }

    /**
     * Clears cityRequested first so a late address event is ignored, cancels running loads,
     * unsubscribes from every loader this class subscribes to, releases the upload session,
     * dismisses the progress dialog and drops the listeners.
     */
    public final void release() {
        cityRequested = false;

        App.getRubricRepository().rubrics.holder.deleteObserver(this);
        App.getMyAdsRepository().addLoader.cancelAll();
        App.getMyAdsRepository().addLoader.holder.deleteObserver(this);
        App.getMyAdsRepository().editLoader.cancelAll();
        App.getMyAdsRepository().editLoader.holder.deleteObserver(this);

        App.getAddressConfigLoader().cancelLoad(getModeName());
        App.getAddressConfigLoader().getObservable().deleteObserver(this);

        if (fieldManager != null) {
            fieldManager.cancelDetailsLoad();
            fieldManager.areaTask.changeNotifier.deleteObserver(this);
            fieldManager.addressTask.cancel();
            fieldManager.addressTask.observable.deleteObserver(this);
        }
        if (uploadSession != null) {
            uploadSession.release();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        countListener = null;
        valueListener = null;
        loadingListener = null;
    }

    /**
     * Index -2 means the single "Address" field: it is stored and its invalid flag cleared. Any
     * other index edits the "Addresses" list: an option with the same id and name as an existing
     * one is ignored; an index inside the list replaces that entry, and -1 or an index past the
     * end appends. E.g. with two stored options, index 1 replaces the second and index 5 adds a
     * third.
     */
    public final void onAddressSelected(AddressOption option, int index) {
        addressRequested = false;
        if (option != null) {
            if (index != -2) {
                ArrayList<AddressOption> options = new AddressOptionListConverter()
                        .parseOptions(formData.getValue("Addresses"));
                for (AddressOption existing : options) {
                    if (existing.id.equals(option.id) && existing.name.equals(option.name)) {
                        return;
                    }
                }
                if (index != -1 && index < options.size()) {
                    options.set(index, option);
                } else {
                    options.add(option);
                }
                updateField("Addresses", AddressOptionListConverter.serializeOptions(options));
                return;
            }
            updateField("Address", new AddressOptionConverter().serializeOption(option));
            onValidityChanged("Address", false, false);
        }
    }

    /**
     * A null city leaves the form unchanged.
     */
    public final void onCitySelected(City city) {
        if (city != null) {
            updateField("CityCode", new CityConverter().serializeCity(city));
        }
    }

    /**
     * Ignored while another change is being applied, for names not on any page and when the value
     * equals the stored one (a null previous value always counts as a change). The value is stored
     * and the form id rebuilt from all values; a new id resets CityCode to the structure's default
     * and drops the address fields. Then a new id rebuilds the page or, for a leaf rubric, empties
     * it and requests address config; other changes either update just this field or rebuild the
     * page.
     */
    private void applyFieldChange(String name, String value,
                                  boolean refreshList) {
        if (!fieldUpdating) {
            SearchParams field = findField(name);
            if (field == null) {
                new StringBuilder("there is no '").append(name)
                        .append("' field in adapter");
            } else {
                String prevValue = formData.getValue(name);
                // A null previous value counts as changed even when the new value is null too.
                boolean valueChanged = prevValue == null || !prevValue.equals(value);

                if (valueChanged) {
                    fieldUpdating = true;

                    formData.setValue(name, value);
                    boolean addressChanged = name.equals("MapArea") || name.equals("Addresses")
                            || name.equals("Address") || name.equals("CityCode");
                    String formId = formModel.buildPath(formData.getValues());

                    boolean formIdChanged = !formData.getFormId().equals(formId);
                    if (formIdChanged) {
                        formData.setFormId(formId);
                        // A new form id takes the default CityCode from a fresh form of the
                        // structure.
                        formData.setValue("CityCode", formModel.createFormData().getValue("CityCode"));

                        formData.removeValue("Address");
                        formData.removeValue("Addresses");
                        formData.removeValue("House");
                    }

                    // A different city invalidates any street address picked under the old one.
                    if (name.equals("CityCode")) {
                        formData.removeValue("Address");
                        formData.removeValue("Addresses");
                    }

                    scrollHelper.isExpander = name.equals("Expander");

                    if (formIdChanged) {
                        clearDependentFields(field);
                        // clearDependentFields may have removed values that buildPath reads, so
                        // the id is built again from what remains.
                        formData.setFormId(formModel.buildPath(formData.getValues()));
                        RubricNode node = findRubricTree();

                        // A rubric with no children has no further rubric fields to choose; its
                        // fields come from the address config, so the page is emptied and
                        // loadSearchResults requests it, and update later calls loadPage.
                        boolean searchWithNoSubrubrics = node != null
                                && node.getChildren().size() == 0;

                        if (searchWithNoSubrubrics) {
                            getPageFieldMap(currentPage).clear();
                            FieldListAdapter adapter = getAdapter(currentPage);
                            adapter.notifyDataSetChanged();

                            loadSearchResults();
                        } else {
                            rebuildPage(currentPage);
                        }
                    } else if (!clearDependentFields(field)
                            && !addressChanged) {
                        prepareField(field);
                        if (refreshList) {
                            FieldListAdapter adapter = getAdapter(currentPage);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        rebuildPage(currentPage);
                    }

                    // Cleared only after all rebuilding, so callbacks raised during the rebuild
                    // are ignored.
                    fieldUpdating = false;

                    // Scrolls only when prepareField has armed the helper during this change.
                    if (field.type == 18 && !scrollHelper.scrollPending) {
                        scrollHelper.scrollToField();
                    }
                }
            }
        }
    }

    /**
     * Replaces formData with a fresh default form from the structure and hands it to the view
     * along with the form type.
     */
    private void notifyFormView() {
        formData = formModel.createFormData();
        formView.setFormData(getFormType(), formData);
    }

    /**
     * The message is stored even without a dialog, so the next showProgress uses it.
     */
    private void setProgressMessage(int resId) {
        progressMessage = activity.getString(resId);
        if (progressDialog != null) {
            progressDialog.setMessage(progressMessage);
        }
    }

    private FieldListAdapter getAdapter(Integer key) {
        return pages.get(key).adapter;
    }

    private ListView getListView(Integer key) {
        return pages.get(key).listView;
    }

    /**
     * A copy of the keys, so pages may be added or removed while callers iterate.
     */
    private Integer[] getPageIds() {
        return pages.keySet().toArray(new Integer[pages.size()]);
    }

    /**
     * Goes over a copy of the page ids: a rebuild that changes the step count makes the pager
     * drop pages (removePage) meanwhile.
     */
    private void refreshAllPages() {
        for (int key : getPageIds()) {
            rebuildPage(key);
        }
    }

    /**
     * Does nothing for keys with no attached list. Rubric fields for the page are prepared first,
     * since their values decide the form id; a leaf rubric then adds the filtered structure fields
     * after address mapping, and a field present in both keeps its first position. Listeners get
     * the action button's sortOrder plus one as the count (e.g. 2 gives 3, or 1 with no
     * structure), the form id, and whether the full field set was shown.
     */
    private void rebuildPage(int key) {
        if (pages.containsKey(key)) {
            boolean leafRubric = false;
            getPageFieldMap(key).clear();
            fillPage(formModel.getRubrics(key), key);
            String formId = formModel.buildPath(formData.getValues());
            formData.setFormId(formId);
            RubricNode node = findRubricTree();
            if (node != null
                    && node.getChildren().size() == 0) {
                leafRubric = true;
            }
            if (leafRubric) {
                // Replace the address field with separate city, address and house fields
                LinkedHashMap<String, SearchParams> fieldMap =
                        formModel.getFilteredStructure(formData.getFormId(), advancedMode, key);
                fillPage(createFieldMapper().transform(fieldMap), key);
            }
            FieldListAdapter adapter = getAdapter(key);
            adapter.notifyDataSetChanged();
            if (countListener != null) {
                countListener.onCountChanged(formModel.getStructure(formData.getFormId(), advancedMode) != null
                        ? formModel.getStructure(formData.getFormId(), advancedMode)
                                .get("action_button").sortOrder + 1
                        : 1);
            }
            if (valueListener != null) {
                valueListener.onValueChanged(formData.getFormId());
            }
            if (loadingListener != null) {
                loadingListener.onLoadingChanged(leafRubric);
            }
        }
    }

    /**
     * Add forms only, since it uses the upload session. With photos still uploading,
     * AddPhotoCallback sends the advert once they finish; either way progress stays up until the
     * add result arrives or the offline check fails.
     */
    private void submitForm(FormDataObject formData) {
        if (uploadSession.hasPending()) {
            showProgress();
            setProgressMessage(R.string.photos_uploading);
            uploadSession.completionListener = new AddPhotoCallback(formData);
        } else {
            showProgress();
            uploadAdvert(formData);
        }
    }

    /**
     * Only the first call of a nesting shows the dialog, created once as a non-cancelable spinner
     * with the last stored message.
     */
    private void showProgress() {
        progressCount++;
        if (progressCount <= 1) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activity);
                progressDialog
                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(progressMessage);
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        }
    }

    /**
     * Cancels only when at most one show is outstanding, then decrements. E.g. two shows make the
     * count 2; the first hide leaves the dialog up with count 1, the second cancels it and leaves
     * 0.
     */
    protected final void hideProgress() {
        if (progressDialog != null) {
            if (progressCount <= 1) {
                progressDialog.cancel();
            }
        }
        progressCount--;
    }

    /**
     * A type 18 field always counts as a change but clears nothing. Other fields remove the values
     * of their sub-items except "Area" and count as a change only when they have sub-items.
     */
    private boolean clearDependentFields(SearchParams field) {
        boolean changed;
        if (field.type == 18) {
            changed = true;
        } else {
            ArrayList<String> fields = field.getSubItems();
            if (fields != null && fields.size() != 0) {
                for (String fieldName : fields) {
                    if (!fieldName.equals("Area")) {
                        formData.removeValue(fieldName);
                    }
                }
                changed = true;
            } else {
                changed = false;
            }
        }
        return changed;
    }

    /**
     * Gives null when the structure rejects the form id with IllegalArgumentException, which
     * callers treat as not a leaf rubric.
     */
    private RubricNode findRubricTree() {
        RubricNode node = null;
        try {
            node = formModel.findRubric(formData.getFormId());
        } catch (IllegalArgumentException ignored) {
        }
        return node;
    }

    /**
     * With a CityCode field on some page this is the stored city's id, or "" when it can't be
     * parsed. Otherwise it comes from the "Addresses" list, or else from the single "Address": the
     * common code of those options, or the dictionary's default flags when there are none. The
     * result drives area loading and the address picker.
     */
    private String getLocationText() {
        String cityCode = "";
        if (findField("CityCode") != null) {
            String serialized = formData.getValue("CityCode");
            City city = new CityConverter().parseCity(serialized);
            if (city != null) {
                cityCode = city.id;
            }
        } else {
            List<AddressOption> addresses = new ArrayList<>();
            if (formData.hasValue("Addresses")) {
                String serialized = formData.getValue("Addresses");
                addresses = new AddressOptionListConverter().parseOptions(serialized);
            } else if (formData.hasValue("Address")) {
                final String serialized = formData.getValue("Address");
                addresses = new ArrayList<AddressOption>() {
                    {
                        AddressOption address = new AddressOptionConverter().parseOption(serialized);
                        add(address);
                    }
                };
            }
            if (addresses.size() == 0) {
                cityCode = App.getDictionaryStore().defaultExtFlags;
            } else {
                cityCode = LocationLoader.getCommonCode(addresses);
            }
        }
        return cityCode;
    }

    /**
     * Foreign forms never have a location for area lookup.
     */
    private boolean hasLocation() {
        return !isForeign("foreign")
                && !TextUtils.isEmpty(getLocationText());
    }

    /**
     * Search forms use the multi-address "Addresses" field and other forms the single "Address"
     * field; either mapper reads accessRights when that field is in the structure.
     */
    private FieldMapper createFieldMapper() {
        FieldMapper fieldMapper;
        if (formModel instanceof SearchFormStructure) {
            fieldMapper = new AddressesFieldMapper();
        } else {
            fieldMapper = new AddressFieldMapper();
        }
        return fieldMapper;
    }

    /**
     * Picks the first missing prerequisite and starts its load; update calls loadPage again when
     * it finishes, so the chain advances one step per result. The order is rubric tree (non-edit
     * forms), address config (leaf rubric without matching accessRights), default city, missing
     * house on an edit form, then areas, and only then the page rebuild. Any step found offline
     * shows the connection error with a retry button.
     */
    private void loadPage(int key) {
        boolean noForm = getFormType() != 2 && !formModel.isReady();
        if (noForm) {
            // Fill form
            if (!App.getConnectionMonitor().checkOnline(false)) {
                showEmptyError(R.string.error_connection, retryClickListener);
            } else if (App.getRubricRepository().loadRubrics(true)) {
                App.getRubricRepository().rubrics.holder.addObserver(this);
                clearErrors();
            }
        } else {
            // Request search parameters
            RubricNode node = findRubricTree();
            boolean noFieldGroups = node != null
                    && node.getChildren().size() == 0
                    && (accessRights == null
                    || !accessRights.rubricId.equals(formData.getFormId()));
            if (noFieldGroups) {
                loadSearchResults();
            } else {
                // Non-edit forms with a location loader check whether the stored city is current
                // for the default code, then whether the form's CityCode still holds a valid city;
                // only when both fail is the default city looked up.
                boolean noCity = getFormType() != 2
                        && fieldManager != null
                        && !fieldManager.cityStorage.isCurrent(LocationLoader.getDefaultCityCode());
                if (noCity) {
                    noCity = !new CityConverter()
                            .isValidCity(CityConverter.parseCity(formData.getValue("CityCode")));
                }
                if (noCity) {
                    if (!App.getConnectionMonitor().checkOnline(false)) {
                        showEmptyError(R.string.error_connection, retryClickListener);
                    } else if (fieldManager != null
                            && fieldManager.startAddressLoad(LocationLoader.getDefaultCityCode())) {
                        cityRequested = true;
                        clearErrors();
                    }
                } else {
                    // An edit form whose stored Address has no house looks the address code up
                    // again, and update fills in city, house and address from the answer.
                    boolean noHouse = getFormType() == 2
                            && fieldManager != null
                            && !isForeign("foreign");
                    if (noHouse) {
                        AddressOption address = new AddressOptionConverter()
                                .parseOption(formData.getValue("Address"));
                        noHouse = address != null && TextUtils.isEmpty(address.house);
                    }
                    if (noHouse) {
                        if (!App.getConnectionMonitor().checkOnline(false)) {
                            showEmptyError(R.string.error_connection, retryClickListener);
                        } else {
                            String addressCode = new AddressOptionConverter()
                                    .parseOption(formData.getValue("Address")).id;
                            if (addressCode != null
                                    && fieldManager != null
                                    && fieldManager.startAddressLoad(addressCode)) {
                                addressLoadRequested = true;
                                clearErrors();
                            }
                        }
                    } else {
                        // Areas are reloaded only when a location exists and differs from the last
                        // request; otherwise the page is built from what is already loaded.
                        boolean noAreas = hasLocation() && isCityChanged();
                        if (noAreas) {
                            loadAreas(getLocationText());
                        } else {
                            rebuildPage(key);
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts every page's empty view into the loading state and tells the loading listener the form
     * is not ready; each attached list must have an EmptyView as its empty view.
     */
    private void clearErrors() {
        Iterator<Integer> it = pages.keySet().iterator();
        while (it.hasNext()) {
            int key = it.next();
            EmptyView emptyView = (EmptyView) getListView(key).getEmptyView();
            emptyView.showLoading("");
        }
        if (loadingListener != null) {
            loadingListener.onLoadingChanged(false);
        }
    }

    /**
     * Shows the message with a retry button in every page's empty view, so a page with no fields
     * shows the error instead of a blank list.
     */
    private void showEmptyError(int resId, View.OnClickListener clickListener) {
        Iterator<Integer> iterator = pages.keySet().iterator();
        while (iterator.hasNext()) {
            int key = iterator.next();
            EmptyView emptyView = (EmptyView) getListView(key).getEmptyView();
            emptyView.showEmptyWithAction(activity.getString(resId),
                    activity.getString(R.string.error_button), clickListener);
        }
        if (loadingListener != null) {
            loadingListener.onLoadingChanged(false);
        }
    }

    /**
     * True when areas were never loaded or the location differs from the last requested code;
     * always false without a location loader.
     */
    private boolean isCityChanged() {
        return fieldManager != null
                && (areaAddresses == null
                || !requestedCity.equals(getLocationText()));
    }

    /**
     * The code is recorded even when nothing starts, so isCityChanged stays false for it and the
     * same code is not requested again. An empty code, a foreign form or no location loader
     * returns false without any network check; otherwise any running details load is cancelled
     * before the area load, and the result is true only when the load started.
     */
    private boolean loadAreas(String city) {
        requestedCity = city;
        boolean loaded = true;
        if (TextUtils.isEmpty(city) || isForeign("foreign")
                || fieldManager == null) {
            loaded = false;
        } else {
            fieldManager.cancelDetailsLoad();
            if (!App.getConnectionMonitor().checkOnline(false)) {
                loaded = false;
                showEmptyError(R.string.error_connection, retryClickListener);
            } else {
                boolean started = fieldManager.areaTask.load(city);
                if (started) {
                    clearErrors();
                } else {
                    loaded = false;
                }
            }
        }
        return loaded;
    }

    private boolean hasPage(int pageKey) {
        return pages.containsKey(pageKey);
    }

    private static boolean isPriceRangeField(SearchParams field) {
        return field.type == 9 || field.type == 19;
    }

    /**
     * Returns null for types other than 9 and 19, so callers must know the field is a price range
     * field.
     */
    private static DelegatingConverter createFieldFormatter(SearchParams field) {
        DelegatingConverter converter;
        switch (field.type) {
            case 9:
                converter = new ValueTypeConverter();
                break;
            case 19:
                converter = new TypedMapConverter();
                break;
            default:
                converter = null;
                break;
        }
        return converter;
    }

    /**
     * Called by fillPage for every field of a page and by applyFieldChange for a single changed
     * field. It sets the field's options, restores its label from formData (dropping values that
     * fail their converter's check) and sets whether it is enabled.
     */
    private void prepareField(SearchParams field) {
        // Fill the options of location and rubric fields
        if (field.type == 1 || field.type == 4) {
            // Area options come from the loaded areas for the current location; a changed location
            // empties them and starts a load, and the area event then refreshes all pages.
            if (field.name.equals("Area")) {
                if (hasLocation()) {
                    if (isCityChanged()) {
                        field.values = new LinkedHashMap<>();
                        loadAreas(getLocationText());
                    } else {
                        field.values = toAddressMap(areaAddresses);
                    }
                } else {
                    field.values = new LinkedHashMap<>();
                }
            } else if (field.name.equals(formModel.getSubRubricKey())) {
                if (formData.getValue(formModel.getRubricKey()) != null) {
                    field.values = formModel.getValues(
                            formData.getValue(formModel.getRubricKey()));
                } else {
                    field.values = new LinkedHashMap<>();
                }
            } else if (field.name.equals(formModel.getSubSubRubricKey())) {
                if (formData.getValue(formModel.getSubRubricKey()) != null) {
                    field.values = formModel.getNestedValues(
                            formData.getValue(formModel.getRubricKey()),
                            formData.getValue(formModel.getSubRubricKey()));
                } else {
                    field.values = new LinkedHashMap<String, String>();
                }
            }
        }
        // Price units depend on the rubric, subRubric and subSubRubric
        if (field.type == 19 || field.type == 9) {
            if (field.name.equals("Price")) {
                String rubric = formData.getValue(formModel.getRubricKey());
                String subRubric = formData.getValue(formModel.getSubRubricKey());
                String subSubRubric = formData.getValue(formModel.getSubSubRubricKey());
                field.values = App.getAppSettings().buildPriceMap(rubric, subRubric, subSubRubric);
                // Only a type 9 "Price" field is made required; a type 19 one is not.
                field.required = field.type == 9;
            }
        }
        // Register a scroll request and open the expander if one of its fields is filled
        if (field.type == 18) {
            scrollHelper.scrollPending = false;
            scrollHelper.field = field;
            // Skipped when the change being applied is to "Expander" itself, so the value just set
            // is not overridden here.
            if (!scrollHelper.isExpander) {
                ArrayList<String> names = field.getSubItems();
                for (String name : names) {
                    if (formData.getValues().containsKey(name)) {
                        formData.setValue("Expander", "1");
                        break;
                    }
                }
            }
        }
        // Restore field value, dropping values that can't be parsed
        String fieldValue = formData.getValue(field.name);
        boolean invalid;
        switch (field.type) {
            case 1:
            case 8:
            case 11:
                AddressOptionConverter converter1 = new AddressOptionConverter();
                invalid = !converter1.isValidSerialized(fieldValue);
                break;
            case 3:
                PhoneListConverter converter3 = new PhoneListConverter();
                invalid = !converter3.isValidSerialized(fieldValue);
                break;
            case 4:
                KeyValueListConverter converter2 = new KeyValueListConverter();
                Map<String, String> map = field.getValues();
                // A type 4 value must be well formed and must also pass containsAllKeys against
                // the field's current options, or the whole value is dropped.
                boolean validList = converter2.isValidSerialized(fieldValue)
                        && converter2.containsAllKeys(KeyValueListConverter.parseKeyValues(fieldValue), map);
                invalid = !validList;
                break;
            case 6:
                BooleanConverter converter5 = new BooleanConverter();
                invalid = !converter5.isValidSerialized(fieldValue);
                break;
            case 20:
                AddressOptionConverter converter6 = new AddressOptionConverter();
                invalid = !converter6.isValidSerialized(fieldValue);
                break;
            case 22:
                BoundingBoxConverter converter4 = new BoundingBoxConverter();
                invalid = !converter4.isValidSerialized(fieldValue);
                break;
            default:
                invalid = false;
                break;
        }
        if (invalid) {
            fieldValue = null;
        }
        field.label = fieldValue;

        // Written back so formData and the label agree, which also removes a value that failed its
        // check.
        formData.setValue(field.name, fieldValue);

        // A field with dependencies is enabled only when every field it depends on has a value.
        if (field.getItems().size() > 0) {
            field.enabled = hasAllDependencies(field);
        }
    }

    /**
     * Disabled fields are left off the page, as are option fields (types 1 and 4) with no options
     * and a type 22 field when no "MapArea" value exists. Fields go into the page map in the order
     * of the given map.
     */
    private void fillPage(LinkedHashMap<String, SearchParams> fields, int key) {
        Iterator<SearchParams> it = fields.values().iterator();
        while (it.hasNext()) {
            boolean selected = true;
            SearchParams field = it.next();
            prepareField(field);
            if (field.enabled) {
                switch (field.type) {
                    case 1:
                    case 4:
                        if (field.getValues().size() <= 0) {
                            selected = false;
                        }
                        break;
                    case 22:
                        selected = formData.getValues().containsKey("MapArea");
                        break;
                    default:
                        break;
                }
                if (selected) {
                    getPageFieldMap(key).put(field.name, field);
                }
            }
        }
    }

    /**
     * The current page is searched first, then the other pages in HashMap order; null when no page
     * has the field.
     */
    private SearchParams findField(String fieldName) {
        if (hasPage(currentPage)
                && getPageFieldMap(currentPage).containsKey(fieldName)) {
            return getPageFieldMap(currentPage).get(fieldName);
        }
        Iterator<FieldPage> iterator = pages.values().iterator();
        while (iterator.hasNext()) {
            FieldPage page = iterator.next();
            if (page.fieldMap.containsKey(fieldName)) {
                return page.fieldMap.get(fieldName);
            }
        }
        return null;
    }

    /**
     * The token is added only for an authorized user; deal, rubric and subrubric come from the
     * form's three rubric keys, and any of them may be null.
     */
    private RubricParams createRubricParams() {
        RubricParams params = new RubricParams();
        if (App.isAuthorized()) {
            params.token = App.getAuthManager().storage.loadAuth().token;
        }
        params.regId = "74";
        params.deal = formData.getValue(formModel.getRubricKey());
        params.rubric = formData.getValue(formModel.getSubRubricKey());
        params.subrubric = formData.getValue(formModel.getSubSubRubricKey());
        return params;
    }

    /**
     * Requests the address config for the current rubric in mode 2 on large screens and 1
     * otherwise, tagged with this form's mode name, and subscribes only when a load started.
     * Offline shows the connection error.
     */
    private boolean loadSearchResults() {
        boolean started = true;
        if (!App.getConnectionMonitor().checkOnline(false)) {
            started = false;
            showEmptyError(R.string.error_connection, retryClickListener);
        } else {
            boolean large = activity.getResources().getBoolean(R.bool.large_screen);
            int mode = large ? 2 : 1;
            if (App.getAddressConfigLoader().startLoad(mode, createRubricParams(), getModeName())) {
                App.getAddressConfigLoader().getObservable().addObserver(this);
                clearErrors();
            } else {
                started = false;
            }
        }
        return started;
    }

    /**
     * Mirrors getFormType: search is 3, edit 2, add 1. The name tags config requests so update can
     * ignore results meant for another form.
     */
    private String getModeName() {
        String modeName;
        if (formModel instanceof SearchFormStructure) {
            modeName = "search";
        } else if (formModel instanceof ActionFormStructure) {
            modeName = "edit";
        } else {
            modeName = "add";
        }
        return modeName;
    }

    private int getFormType() {
        int type;
        if (formModel instanceof SearchFormStructure) {
            type = 3;
        } else if (formModel instanceof ActionFormStructure) {
            type = 2;
        } else {
            type = 1;
        }
        return type;
    }

    /**
     * Offline ends the progress at once; otherwise the form data plus upload params go to the add
     * loader and update handles the result.
     */
    private void uploadAdvert(FormDataObject formData) {
        setProgressMessage(R.string.adv_uploading);
        if (!App.getConnectionMonitor().checkOnline(true)) {
            hideProgress();
        } else {
            BaseParams baseParams = createBaseParams();
            Params params = new Params(formData);
            params.addAll(createUploadParams());
            App.getMyAdsRepository().addLoader.holder
                    .addObserver(this);
            App.getMyAdsRepository().addAdvert(baseParams, params);
        }
    }

    /**
     * Same as uploadAdvert but through the edit loader with the stored advertId.
     */
    private void updateAdvert(FormDataObject formData) {
        setProgressMessage(R.string.adv_updating);
        if (!App.getConnectionMonitor().checkOnline(true)) {
            hideProgress();
        } else {
            BaseParams baseParams = createBaseParams();
            Params params = new Params(formData);
            params.addAll(createUploadParams());
            App.getMyAdsRepository().editLoader.holder.addObserver(this);
            App.getMyAdsRepository().editAdvert(baseParams, advertId,
                    params);
        }
    }

    private static BaseParams createBaseParams() {
        BaseParams baseParams = new BaseParams();
        baseParams.regId = "74";
        if (App.isAuthorized()) {
            baseParams.token = App.getAuthManager().storage.loadAuth().token;
        }
        return baseParams;
    }

    /**
     * Needs the upload session, so it is used only by add and edit forms.
     */
    private Params createUploadParams() {
        Params params = new Params();
        params.addString("uploader_uuid", uploadSession.adId);
        params.addString("deal", formData.getValue(formModel.getRubricKey()));
        params.addString("rubric", formData.getValue(formModel.getSubRubricKey()));
        params.addString("subrubric", formData.getValue(formModel.getSubSubRubricKey()));
        return params;
    }

    /**
     * With a populated current page the value goes through applyFieldChange, which may rebuild the
     * page; otherwise it is only stored, and the next loadPage reads it.
     */
    private void updateField(String name, String value) {
        if (hasPage(currentPage) && getPageFieldMap(currentPage).size() > 0) {
            applyFieldChange(name, value, true);
        } else {
            formData.setValue(name, value);
        }
    }

    /**
     * Passes showHidden to every attached adapter; failed validation sets it to true and resetForm
     * to false.
     */
    public final void setLoadingState(boolean showHidden) {
        Integer[] ids = getPageIds();
        for (int id: ids) {
            FieldListAdapter adapter = getAdapter(id);
            adapter.setShowHidden(showHidden);
        }
    }

    /**
     * A field with no dependencies counts as satisfied. For "Price" or "LandArea" found on some
     * page, the converter must extract a non-null value part; any other dependency just needs a
     * non-null value. The loop stops at the first missing one.
     */
    private boolean hasAllDependencies(SearchParams field) {
        boolean allExist;
        ArrayList<String> itemNames = field.getItems();
        if (itemNames != null && itemNames.size() != 0) {
            allExist = true;
            for (int i = 0; i < itemNames.size(); i++) {
                String itemName = itemNames.get(i);

                boolean hasValue;
                SearchParams itemField;
                if (priceFieldNames.contains(itemName) && (itemField = findField(itemName)) != null) {
                    String itemValue = formData.getValue(itemName);
                    DelegatingConverter converter = createFieldFormatter(itemField);
                    hasValue = converter.extractValue(itemValue) != null;
                } else {
                    hasValue = formData.getValue(itemName) != null;
                }

                if (!hasValue) {
                    allExist = false;
                    break;
                }
            }
        } else {
            allExist = true;
        }
        return allExist;
    }

    /**
     * Compares the second segment of the form id with the given code.
     */
    private boolean isForeign(String foreignCode) {
        return RubricPath.segment(formData.getFormId(), 1).equals(
                foreignCode);
    }

    /**
     * Subscribes to the area and address tasks of the given loader; release unsubscribes from
     * both.
     */
    public final void attachLocation(LocationLoader manager) {
        this.fieldManager = manager;
        this.fieldManager.areaTask.changeNotifier.addObserver(this);
        this.fieldManager.addressTask.observable.addObserver(this);
    }

    public final void setLoadingListener(LoadingListener listener) {
        this.loadingListener = listener;
    }

    public final void setCountListener(CountListener listener) {
        this.countListener = listener;
    }

    public final void setValueListener(ValueListener listener) {
        this.valueListener = listener;
    }

    /**
     * Passes when no field is invalid or when "Price" is the only invalid one, e.g. ["Price"]
     * passes and ["Price", "House"] fails. A failure shows hidden fields and a toast.
     */
    private boolean checkFilledFields() {
        boolean ok = invalidFields.size() == 0
                || invalidFields.size() == 1
                && invalidFields.get(0).equals("Price");
        if (!ok) {
            setLoadingState(true);
            Toast.makeText(activity, R.string.error_filling, Toast.LENGTH_LONG)
                    .show();
        }
        return ok;
    }

    /**
     * Checks only the current page's required fields, showing hidden fields and a toast on
     * failure.
     */
    private boolean checkRequiredFields() {
        boolean ok = validatePage(currentPage);
        if (!ok) {
            setLoadingState(true);
            Toast.makeText(activity, R.string.error_important_fields,
                    Toast.LENGTH_LONG).show();
        }
        return ok;
    }

    /**
     * Set by onFlagChanged, cleared by validatePage() and onAddressSelected, and saved across
     * recreation.
     */
    private boolean addressRequested = false;

    private int getDimen(int id) {
        return activity.getResources().getDimensionPixelSize(id);
    }

    /**
     * Every observed loader reports here and is told apart by the observable's type; each success
     * usually ends in loadPage or a page rebuild, and each failure in a toast or an error view.
     */
    @Override
    public final void update(Observable observable, Object data) {
        boolean cityLevel = false;
        if (observable instanceof ResultHolder) {
            FlurryLogger.logDataUpdate("FormController",
                    (ResultHolder) observable);
        } else if (data instanceof VersionedEvent) {
            FlurryLogger.logObservableUpdate("FormController", observable,
                    (VersionedEvent) data);
        }

        if (observable instanceof RubricRepository.RubricSource) {
            TimedResult result = ((RubricRepository.RubricSource) observable).result;
            // A failed rubric load shows the retry error; a success hands the tree to the
            // structure and continues the load chain.
            if (result.errorCode != 0L) {
                showEmptyError(R.string.sf_load_failed, retryClickListener);
            } else {
                formModel.applyRubricTree((SearchParamsSet) result.result);
                loadPage(currentPage);
            }
        } else if (observable instanceof AddressConfigLoader.ConfigObservable) {
            AddressConfigLoader.RequestEntry result =
                    (AddressConfigLoader.RequestEntry) data;
            if (result.errorCode == 0L) {
                // Results for another form id or mode are stale and ignored.
                boolean sameForm = result.request.rubricId
                        .equals(formData.getFormId())
                        && result.request.formType.equals(getModeName());
                if (sameForm) {
                    accessRights = result.request;
                    loadPage(currentPage);
                }
            } else {
                // A failed config load toasts when the page already shows fields and shows the
                // error view when it is empty.
                if (hasPage(currentPage)
                        && getPageFieldMap(currentPage).size() > 0) {
                    Toast.makeText(activity, R.string.sf_load_failed,
                            Toast.LENGTH_LONG).show();
                } else {
                    showEmptyError(R.string.sf_load_failed, retryClickListener);
                }
            }
        } else if (observable instanceof AreaRepository.AreaChangeNotifier) {
            AreaRepository.AreaLoadedEvent event = (AreaRepository.AreaLoadedEvent) data;
            // A version 0 event is taken only when its parent id matches the last requested code;
            // any other version stores an empty list, so isCityChanged stops reporting a change
            // and the load is not retried in a loop.
            if (event.version == 0) {
                boolean codeMatches = event.parentId.equals(requestedCity);
                if (codeMatches) {
                    areaAddresses = event.areas;
                    refreshAllPages();
                }
            } else {
                areaAddresses = new ArrayList<>();
                refreshAllPages();
            }
        } else if (observable instanceof CityLocationLoader.Task && (cityRequested || addressLoadRequested)) {
            // Only the form that started the lookup takes its result: the loader is shared.
            CityLocationLoader.Event event = (CityLocationLoader.Event) data;
            // The city comes from the lookup when it returned a record, else from the stored city,
            // else the default city; the form's CityCode is set and the chain continues, now past
            // the city step.
            if (cityRequested) {
                cityRequested = false;
                City city;
                if (event.version == 0 && event.record != null) {
                    city = new City(event.record);
                    fieldManager.cityStorage.saveCity(city);
                } else if (fieldManager.cityStorage.loadCity() == null) {
                    city = LocationLoader.getDefaultCity();
                } else {
                    city = fieldManager.cityStorage.loadCity();
                }
                String serialized = new CityConverter().serializeCity(city);
                formData.setValue("CityCode", serialized);
                loadPage(currentPage);
            } else if (event.version == 0) {
                addressLoadRequested = false;
                LocationRecord record = event.record;
                formData.removeValue("Address");
                if (record != null) {
                    boolean withCity = accessRights.city.isEnabled();
                    if (LocationLoader.getCodeLevel(record.getKey()) == 6L) {
                        cityLevel = true;
                    }
                    if (withCity) {
                        City city;
                        if (cityLevel) {
                            city = new City(LocationLoader.trimCode(record.getKey()));
                        } else {
                            city = new City(record.getKey());
                        }
                        city.name = cityLevel ? record.getFooter() : record.getTag();
                        String serialized = new CityConverter().serializeCity(city);
                        formData.setValue("CityCode", serialized);
                    }
                    if (!withCity || cityLevel) {
                        AddressOption option = new AddressOption(record.getKey());
                        option.house = record.getTag();
                        option.normal = withCity ? record.getTag() : record.getLabel();
                        String serialized = new AddressOptionConverter().serializeOption(option);
                        formData.setValue("Address", serialized);
                    }
                }
                loadPage(currentPage);
            } else if (hasPage(currentPage)
                    && getPageFieldMap(currentPage).size() > 0) {
                Toast.makeText(activity, R.string.fc_load_areas_failed,
                        Toast.LENGTH_LONG).show();
            } else {
                showEmptyError(R.string.sf_load_failed, retryClickListener);
            }
        } else if (observable instanceof MyAdsRepository.AddTask) {
            // Each add result unsubscribes and ends one progress level. An error shows the server
            // message as HTML; success notifies the listener, makes the activity refresh (it must
            // implement RubricView) and starts a fresh form.
            MyAdsRepository.AddTask task = (MyAdsRepository.AddTask) observable;
            App.getMyAdsRepository().addLoader.holder
                    .deleteObserver(this);
            hideProgress();
            TimedResult result = task.result;
            if (result.errorCode != 0L) {
                Toast.makeText(activity, Html.fromHtml(result.message),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, R.string.fc_add_done,
                        Toast.LENGTH_LONG).show();
                if (addDoneListener != null) {
                    addDoneListener.onAddDone();
                }
                try {
                    RubricView controller = (RubricView) activity;
                    controller.refresh();
                } catch (ClassCastException e) {
                    throw new ClassCastException(activity.toString()
                            + " must implement IMyController");
                }
                notifyFormView();
            }
        } else if (observable instanceof MyAdsRepository.EditTask) {
            // Same pattern for edits; success reopens the current rubric in the activity instead
            // of starting a new form.
            MyAdsRepository.EditTask task = (MyAdsRepository.EditTask) observable;
            App.getMyAdsRepository().editLoader.holder
                    .deleteObserver(this);
            hideProgress();
            TimedResult result = task.result;
            if (result.errorCode != 0L) {
                Toast.makeText(activity, Html.fromHtml(result.message),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, R.string.fc_edit_done,
                        Toast.LENGTH_LONG).show();
                if (editDoneListener != null) {
                    editDoneListener.onEditDone();
                }
                try {
                    RubricView controller = (RubricView) activity;
                    controller.onRubricOpened(createRubricParams());
                } catch (ClassCastException e) {
                    throw new ClassCastException(activity.toString()
                            + " must implement IMyController");
                }
            }
        }
    }

    /**
     * Maps each street to its city; a repeated street keeps the last city, and the HashMap does
     * not keep the list's order.
     */
    private static Map<String, String> toAddressMap(List<AddressInfo> addresses) {
        HashMap<String, String> map = new HashMap<>();
        for (AddressInfo info: addresses) {
            map.put(info.getStreet(), info.getCity());
        }
        return map;
    }

    private interface FieldMapper {
        LinkedHashMap<String, SearchParams> transform(LinkedHashMap<String, SearchParams> fieldMap);
    }

    /**
     * Replaces the "Address" entry with up to three fields, CityCode (type 11), Address (type 20)
     * and House (type 0), each added only when accessRights enables it, all in the old entry's
     * position with its sortOrder. A map without "Address" is returned unchanged.
     */
    private final class AddressFieldMapper implements FieldMapper {

        @Override
        public LinkedHashMap<String, SearchParams> transform(LinkedHashMap<String, SearchParams> fieldMap) {
            if (fieldMap.containsKey("Address")) {
                LinkedHashMap<String, SearchParams> newFieldMap = new LinkedHashMap<>();
                boolean replaced = false;
                for (String fieldName : fieldMap.keySet()) {
                    if (!replaced && fieldName.equals("Address")) {
                        SearchParams oldField = fieldMap.get(fieldName);
                        if (accessRights.city.isEnabled()) {
                            SearchParams cityField = new SearchParams(
                                    11,
                                    "CityCode",
                                    accessRights.city.title,
                                    accessRights.city.visibility == 2,
                                    activity.getString(R.string.any),
                                    null,
                                    null,
                                    null,
                                    oldField.sortOrder
                            );
                            newFieldMap.put("CityCode", cityField);
                        }
                        if (accessRights.address.isEnabled()) {
                            SearchParams addressField = new SearchParams(
                                    20,
                                    "Address",
                                    accessRights.address.title,
                                    accessRights.address.visibility == 2,
                                    activity.getString(R.string.any),
                                    null,
                                    null,
                                    null,
                                    oldField.sortOrder
                            );
                            newFieldMap.put("Address", addressField);
                        }
                        if (accessRights.house.isEnabled()) {
                            SearchParams houseField = new SearchParams(
                                    0,
                                    "House",
                                    accessRights.house.title,
                                    accessRights.house.visibility == 2,
                                    null,
                                    null,
                                    null,
                                    null,
                                    oldField.sortOrder
                            );
                            newFieldMap.put("House", houseField);
                        }
                        replaced = true;
                    } else {
                        SearchParams field = fieldMap.get(fieldName);
                        newFieldMap.put(fieldName, field);
                    }
                }
                fieldMap = newFieldMap;
            }
            return fieldMap;
        }
    }

    /**
     * Same as AddressFieldMapper but for the "Addresses" entry, whose replacement uses type 21.
     */
    private final class AddressesFieldMapper implements FieldMapper {

        @Override
        public LinkedHashMap<String, SearchParams> transform(LinkedHashMap<String, SearchParams> fieldMap) {
            if (fieldMap.containsKey("Addresses")) {
                LinkedHashMap<String, SearchParams> newFieldMap = new LinkedHashMap<>();
                boolean replaced = false;
                for (String fieldName : fieldMap.keySet()) {
                    if (!replaced && fieldName.equals("Addresses")) {
                        SearchParams oldField = fieldMap.get(fieldName);
                        if (accessRights.city.isEnabled()) {
                            SearchParams cityField = new SearchParams(
                                    11,
                                    "CityCode",
                                    accessRights.city.title,
                                    accessRights.city.visibility == 2,
                                    activity.getString(R.string.any),
                                    null,
                                    null,
                                    null,
                                    oldField.sortOrder
                            );
                            newFieldMap.put("CityCode", cityField);
                        }
                        if (accessRights.address.isEnabled()) {
                            SearchParams addressField = new SearchParams(
                                    21,
                                    "Addresses",
                                    accessRights.address.title,
                                    accessRights.address.visibility == 2,
                                    activity.getString(R.string.any),
                                    null,
                                    null,
                                    null,
                                    oldField.sortOrder
                            );
                            newFieldMap.put("Addresses", addressField);
                        }
                        if (accessRights.house.isEnabled()) {
                            SearchParams houseField = new SearchParams(
                                    0,
                                    "House",
                                    accessRights.house.title,
                                    accessRights.house.visibility == 2,
                                    null,
                                    null,
                                    null,
                                    null,
                                    oldField.sortOrder
                            );
                            newFieldMap.put("House", houseField);
                        }
                        replaced = true;
                    } else {
                        SearchParams field = fieldMap.get(fieldName);
                        newFieldMap.put(fieldName, field);
                    }
                }
                fieldMap = newFieldMap;
            }
            return fieldMap;
        }
    }

    /**
     * Captcha step of an anonymous add: the dialog is built once, reused, and submits the form
     * itself once a code is entered.
     */
    private final class CaptchaDialog extends CaptchaLoader
            implements View.OnClickListener {

        private AlertDialog dialog;
        private ImageView captchaImage;
        private ProgressBar captchaProgress;
        private EditText captchaInput;

        public CaptchaDialog(CaptchaRequest request) {
            super(request);
        }

        @Override
        public final Dialog createDialog() {
            if (dialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // The null listener is replaced in onShow; with its own listener the button does
                // not close the dialog, which stays open until onClick dismisses it.
                builder.setPositiveButton(R.string.add_adv, null);

                LayoutInflater inflater = LayoutInflater.from(activity);
                View content = inflater.inflate(R.layout.field_captcha, null);
                captchaImage = (ImageView) content.findViewById(R.id.captcha_code);
                captchaProgress = (ProgressBar) content.findViewById(R.id.captcha_progress);
                captchaInput = (EditText) content.findViewById(R.id.captcha_text);
                captchaImage.setOnClickListener(this);

                builder.setView(content);
                builder.setTitle(R.string.captcha_dialog_title);

                dialog = builder.create();
                dialog.setOnDismissListener(this);
                dialog.setOnShowListener(this);
            }
            return dialog;
        }

        /**
         * The input is cleared and the submit button disabled until a new image arrives.
         */
        @Override
        public final void onLoading() {
            captchaInput.setText("");
            captchaImage.setVisibility(View.GONE);
            captchaProgress.setVisibility(View.VISIBLE);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }

        @Override
        public final void onCaptchaLoaded(Bitmap captchaBitmap) {
            showCaptchaImage(captchaBitmap);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        }

        @Override
        public final void onShow(DialogInterface dialogInterface) {
            super.onShow(dialogInterface);
            AlertDialog alertDialog = (AlertDialog) dialogInterface;
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(this);
        }

        /**
         * Error code -2 shows the service-unavailable message, any other code the load-failed one;
         * both leave the warning icon in place of the image.
         */
        @Override
        public final void onCaptchaError(long errorCode) {
            int resId = errorCode == -2L
                    ? R.string.error_service_unavailable : R.string.fcc_load_failed;
            Toast.makeText(activity, resId, Toast.LENGTH_LONG).show();
            showCaptchaImage(null);
        }

        @Override
        public final void onOffline() {
            Toast.makeText(activity, R.string.error_connection, Toast.LENGTH_LONG).show();
            showCaptchaImage(null);
        }

        /**
         * A tap on the image loads a new captcha. The submit button refuses an empty code;
         * otherwise it collects the form data, adds the entered code as "captcha_code", submits,
         * and closes the dialog.
         */
        @Override
        public final void onClick(View view) {
            if (view.equals(captchaImage)) {
                loadCaptcha();
            } else {
                String captchaCode = captchaInput.getText().toString();
                if (TextUtils.isEmpty(captchaCode)) {
                    Toast.makeText(activity, R.string.error_captcha_empty, Toast.LENGTH_LONG).show();
                } else {
                    FormDataObject formData = collectFormData(false);
                    formData.setValue("captcha_code", captchaInput.getText().toString());
                    submitForm(formData);
                    dialog.dismiss();
                }
            }
        }

        /**
         * A null bitmap shows a gray-tinted warning icon; the image keeps its click listener, so
         * tapping it retries.
         */
        private void showCaptchaImage(Bitmap bitmap) {
            captchaImage.setVisibility(View.VISIBLE);
            captchaProgress.setVisibility(View.GONE);
            if (bitmap != null) {
                captchaImage.setImageBitmap(bitmap);
            } else {
                ImageView errorView = captchaImage;
                Context context = errorView.getContext();
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_warning_black_36dp);
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTintList(drawable, ContextCompat.getColorStateList(context, R.color.light_gray));
                errorView.setImageDrawable(drawable);
            }
        }
    }

    /**
     * Called with true when rebuildPage showed a leaf rubric's full field set, and with false when
     * a load starts or an error view is shown.
     */
    public interface LoadingListener {
        void onLoadingChanged(boolean ready);
    }

    public interface AddDoneListener {
        void onAddDone();
    }

    public interface EditDoneListener {
        void onEditDone();
    }

    public interface ValueListener {
        void onValueChanged(String formId);
    }

    /**
     * Receives the action button's sortOrder plus one, or 1 when the form has no structure.
     */
    public interface CountListener {
        void onCountChanged(int count);
    }

    /**
     * Waits for pending photo uploads, then sends the edit; the listener clears itself first so it
     * runs once.
     */
    private final class UpdatePhotoCallback implements
            PhotoUploadController.CompletionListener {

        private FormDataObject formData;

        public UpdatePhotoCallback(FormDataObject formData) {
            this.formData = formData;
        }

        @Override
        public final void onDone() {
            uploadSession.completionListener = null;
            updateAdvert(formData);
        }
    }

    /**
     * Waits for pending photo uploads, then checks the invalid fields again before sending the
     * add; if the check fails it ends the progress that submitForm started.
     */
    private final class AddPhotoCallback implements
            PhotoUploadController.CompletionListener {

        private FormDataObject formData;

        public AddPhotoCallback(FormDataObject formData) {
            this.formData = formData;
        }

        @Override
        public final void onDone() {
            uploadSession.completionListener = null;
            if (checkFilledFields()) {
                uploadAdvert(formData);
            } else {
                hideProgress();
            }
        }
    }
}
