/*
 * Shows a realty search form in a list, filled from one of three sources that onHidden picks: a
 * stored query fetched by id, search params passed in the arguments, or form data saved when the
 * fragment was recreated. The stored-query path runs in two asynchronous steps. loadQuery
 * subscribes to the params loader, and update receives the query and pulls address keys out of it.
 * If there are any, update subscribes to the location loader for their details; submitRequest then
 * turns the params into form data. Every path ends in startSearch, which builds the form through
 * the form store, after which the caller attaches it to the list view. checkAuth lets new
 * arguments switch an existing instance between the blank default mode and params mode, and
 * lifecycle steps set numbered flags that the matching teardown steps check before undoing their
 * work.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.osmdroid.util.BoundingBoxE6;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.api.ApiUtils;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.RequestManager;
import ru.weltelor.android.realty.app.TimedResult;
import ru.weltelor.android.realty.app.queries.DataRepository;
import ru.weltelor.android.realty.app.location.AddressOption;
import ru.weltelor.android.realty.app.location.City;
import ru.weltelor.android.realty.app.location.LocationLoader;
import ru.weltelor.android.realty.helpers.FlurryLogger;
import ru.weltelor.android.realty.helpers.FormDataBuilder2;
import ru.weltelor.android.realty.model.form.FormController;
import ru.weltelor.android.realty.model.form.FormController2;
import ru.weltelor.android.realty.model.objects.ParamsDesc;
import ru.weltelor.android.realty.model.objects.ParamsItem;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.contract.AddressSelectionView;
import ru.weltelor.android.realty.ui.fields.binding.BoundingBoxConverter;
import ru.weltelor.android.realty.ui.views.InfoView;
import ru.weltelor.android.utils.library.forms.FormDataObject;
import ru.weltelor.android.utils.library.storage.VersionedEvent;
import ru.weltelor.android.utils.library.view.EmptyView;

/**
 * Implements Observer for the two loaders, LoadingListener for the form's readiness, and
 * AddressSelectionView so that picked addresses and cities are passed on to the form.
 */
public class SearchFormFragment extends BaseFragment implements Observer, FormController.LoadingListener,
        AddressSelectionView {

    /**
     * Key for the search type; only types 1, 2 and 3 are ever written under it, and a missing key
     * reads back as 1.
     */
    private static final String EXTRA_SEARCH_TYPE = "SearchType";

    /**
     * Readers for the argument keys written by createQueryArguments and createParamsArguments;
     * each returns null when its key is absent.
     */
    private static RubricParams getRubricParams(Bundle bundle) {
        return bundle.getParcelable("RubricParams");
    }

    private static Params getSearchParams(Bundle bundle) {
        return bundle.getParcelable("SearchParams");
    }

    private static ParamsDesc getParamsDesc(Bundle bundle) {
        return bundle.getParcelable("ParamsDesc");
    }

    private static BoundingBoxE6 getBoundingBox(Bundle bundle) {
        return bundle.getParcelable("BoundingBox");
    }

    /**
     * Builds the base arguments; an unknown type is left out, so createArguments(4) yields an
     * empty bundle and getSearchType then returns 1.
     */
    public static Bundle createArguments(int searchType) {
        final Bundle args = new Bundle();
        if (searchType == 1 || searchType == 2
                || searchType == 3) {
            args.putInt(EXTRA_SEARCH_TYPE, searchType);
        }
        return args;
    }

    /**
     * Arguments for reopening a stored query; a queryId of 0 is not written, and since it reads
     * back as 0 the fragment then skips the query-loading path, which needs an id above zero.
     */
    public static Bundle createQueryArguments(int searchType, RubricParams rubricParams, long queryId, BoundingBoxE6 boundingBox) {
        final Bundle args = createArguments(searchType);
        if (rubricParams != null) {
            args.putParcelable("RubricParams", rubricParams);
        }
        if (queryId != 0) {
            args.putLong("QueryId", queryId);
        }
        if (boundingBox != null) {
            args.putParcelable("BoundingBox", boundingBox);
        }
        return args;
    }

    /**
     * Arguments for a search prefilled from given params; a non-null searchParams makes
     * hasSearchParams true, so onHidden builds the form from them when no query id is set.
     */
    public static Bundle createParamsArguments(int searchType, RubricParams rubricParams, Params searchParams, ParamsDesc paramsDesc, BoundingBoxE6 boundingBox) {
        final Bundle args = createArguments(searchType);
        if (rubricParams != null) {
            args.putParcelable("RubricParams", rubricParams);
        }
        if (searchParams != null) {
            args.putParcelable("SearchParams", searchParams);
        }
        if (paramsDesc != null) {
            args.putParcelable("ParamsDesc", paramsDesc);
        }
        if (boundingBox != null) {
            args.putParcelable("BoundingBox", boundingBox);
        }
        return args;
    }

    public static boolean isDefaultSearchType(int searchType) {
        return searchType == 1;
    }

    /**
     * Title resource for the type label; 2 and 3 have their own labels, and any other value, the
     * default 1 included, falls back to the plain search label.
     */
    public static int getTitleForType(int searchType) {
        switch (searchType) {
            case 2: return R.string.my_search_label;
            case 3: return R.string.favorites_search_label;
        }
        return R.string.search_label;
    }

    public static int getSearchType(Bundle args) {
        return args.getInt(EXTRA_SEARCH_TYPE, 1);
    }

    /**
     * Current search type; it is copied into the form's actionCode in startSearch and decides
     * whether searchTypeView is shown.
     */
    private int searchType = 1;
    private InfoView searchTypeView;

    /**
     * Form store taken from App in onAttach and cleared in onDetach; startSearch uses it to create
     * every form.
     */
    private FormController2 formFactory;
    /**
     * The live form; it is null until the first startSearch and is replaced on each later one.
     */
    private FormController searchForm;
    /**
     * Form data restored from the saved state under "Params"; used when there is neither a query
     * id nor search params, or when the params yield no form data.
     */
    private FormDataObject savedFormData;

    /**
     * Stored query loaded by loadQuery; update edits its params map before submitRequest builds
     * form data from it.
     */
    private ParamsItem searchRequest;
    /**
     * Address options parsed from the query's Address entry, holding only id and house;
     * loadedAddresses holds the details the location loader returns for them.
     */
    private List<AddressOption> addressOptions;
    private List<AddressOption> loadedAddresses;

    private RubricParams rubricParams;
    private Params searchParams;
    private ParamsDesc paramsDesc;
    private long queryId = 0;
    /**
     * Map area limiting the search; it is sent as a single MapArea form value by searchWithForm,
     * or as four degree bounds by submitRequest.
     */
    private BoundingBoxE6 mapBoundingBox;

    private ListView listView;
    private EmptyView emptyView;
    private View actionButtonView;
    /**
     * Error button label and listener shared by every error state; the listener reruns onHidden.
     */
    private String errorButtonText;
    private View.OnClickListener retryClickListener;

    /**
     * True while the fragment shows a blank search rather than one built from a rubric plus a
     * query or params; checkAuth uses it so that leaving params mode resets things only once.
     */
    boolean defaultMode = true;

    /**
     * Applies new arguments to an existing instance. Params mode needs rubricParams plus either a
     * non-zero queryId or searchParams: a new positive queryId reloads the query, otherwise
     * changed searchParams release the current form and build a new one. Without those, an
     * instance in params mode resets its form and returns to default mode, while one already in
     * default mode is left as is.
     */
    @Override
    public void checkAuth(Bundle args) {
        super.checkAuth(args);

        int type = args.getInt(EXTRA_SEARCH_TYPE, 1);
        if (type != this.searchType) {
            this.searchType = type;
            this.searchTypeView.setVisibility(this.searchType == 1 ? View.GONE : View.VISIBLE);
        }

        RubricParams rubricParams = getRubricParams(args);
        long queryId = args.getLong("QueryId", 0L);
        Params searchParams = getSearchParams(args);
        ParamsDesc paramsDesc = getParamsDesc(args);
        // The bounding box is replaced on every call, even when the mode below stays the same.
        mapBoundingBox = getBoundingBox(args);

        if (rubricParams != null && (queryId != 0 || searchParams != null)) {
            setTitleRes(R.string.title_search_params);
            defaultMode = false;
            this.rubricParams = rubricParams;

            // A query id already loaded is not fetched again; for example, with this.queryId 42
            // and args holding 42, control falls to the branch below.
            if (queryId > 0 && queryId != this.queryId) {
                this.queryId = queryId;
                loadQuery();
            } else {
                // Reached only when rubricParams is set and either queryId is not above zero or
                // equals the current one. In the second case searchParams may be null, and the
                // current form is then kept.
                if (searchParams != null && !searchParams.equals(this.searchParams)) {
                    this.searchParams = searchParams;
                    this.paramsDesc = paramsDesc;
                    this.searchForm.release();
                    searchWithForm();
                    this.searchForm.attachListView(listView);
                }

                // Rebuilds the options menu so the refresh item follows isBlankSearch.
                getActivity().supportInvalidateOptionsMenu();
            }
        } else {
            if (!defaultMode) {
                setTitleRes(R.string.title_search);
                if (this.searchForm != null) {
                    this.searchForm.resetForm();
                }
                // rubricParams, searchParams and paramsDesc are taken from the new arguments and
                // may be null; queryId keeps its last value.
                this.rubricParams = rubricParams;
                this.searchParams = searchParams;
                this.paramsDesc = paramsDesc;

                getActivity().supportInvalidateOptionsMenu();
                defaultMode = true;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The form store must be present before startSearch runs; it is dropped again in onDetach.
        formFactory = App.getFormsStore();

        // Flag 1 marks that onAttach ran; onDetach and onActivityCreated check it.
        addFlag(1);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (hasFlag(1)) {
            formFactory = null;
            toggleFlag(1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // Restores form data written by onSaveInstanceState under the same key.
            savedFormData = savedInstanceState != null ? (FormDataObject) savedInstanceState
                    .getParcelable("Params") : null;
        }

        // Arguments seed the same fields checkAuth later updates; missing keys leave search type 1
        // and query id 0.
        final Bundle args = getArguments();
        if (args != null) {
            searchType = getSearchType(args);
            rubricParams = getRubricParams(args);
            searchParams = getSearchParams(args);
            queryId = args.getLong("QueryId", 0L);
            paramsDesc = getParamsDesc(args);
            mapBoundingBox = getBoundingBox(args);
        }

        errorButtonText = getString(R.string.error_button);
        // The retry button reruns the whole source choice in onHidden, not only the request that
        // failed.
        retryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHidden();
            }
        };

        // Flag 2 guards onDestroy's cleanup of loaders, observers and the form.
        addFlag(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.search_form, container, false);
        searchTypeView = (InfoView) view.findViewById(R.id.search_type);
        searchTypeView.setVisibility(isDefaultSearchType(searchType) ? View.GONE : View.VISIBLE);
        searchTypeView.setText(getTitleForType(searchType));

        listView = (ListView) view.findViewById(android.R.id.list);

        emptyView = (EmptyView) view.findViewById(R.id.empty);
        actionButtonView = view.findViewById(R.id.field_action_button);

        Button button = (Button) actionButtonView.findViewById(R.id.control_action_button);
        button.setText(getString(R.string.action_search));
        // searchForm is read at click time; the button's visibility is driven by onLoadingChanged,
        // which startSearch registers with each new form.
        button.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        searchForm.onReset();
                    }
                }
        );

        listView.setEmptyView(emptyView);
        listView.setDivider(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.basic_light_gray)));
        listView.setDividerHeight(getResources().getDimensionPixelOffset(R.dimen.divider_height));

        addFlag(4);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing this fragment as observer of both loaders means later notifications from them
        // no longer reach update.
        if (hasFlag(2)) {
            App.getDataRepository().paramsItemLoader.cancelAll();
            App.getDataRepository().paramsItemLoader.holder.deleteObserver(this);
            App.getLocationLoader().cancelDetailsLoad();
            App.getLocationLoader().notifier.deleteObserver(this);
            if (searchForm != null) {
                searchForm.release();
            }
            toggleFlag(2);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (hasFlag(4)) {
            toggleFlag(4);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (hasFlag(1)) {
            // The title shows whether the fragment starts blank or from a query or params.
            setTitleRes(isBlankSearch() ? R.string.title_search : R.string.title_search_params);
            addFlag(8);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isBlankSearch()) {
            // The refresh item appears only for a blank search; Menu.FIRST is the id that
            // onOptionsItemSelected matches.
            MenuItemCompat.setShowAsAction(menu.add(0, Menu.FIRST, 0, R.string.ab_refresh).setIcon(R.drawable.ic_refresh_white_24dp), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        final int itemId = item.getItemId();
        switch (itemId) {
            // Refresh resets the current form, and the item counts as handled even when no form
            // exists yet.
            case Menu.FIRST:
                if (this.searchForm != null) {
                    this.searchForm.resetForm();
                }
                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only non-null form data is saved, so a fragment recreated before any form existed
        // restores savedFormData as null.
        if (searchForm != null && searchForm.getFormData() != null) {
            outState.putParcelable("Params", searchForm.getFormData());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A later start reuses the existing form and only reattaches the list; loading happens
        // only when no form exists yet.
        if (searchForm != null) {
            searchForm.attachListView(listView);
        } else {
            onHidden();
        }

        addFlag(16);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (hasFlag(16)) {
            toggleFlag(16);
        }
    }

    @Override
    protected String getScreenName() {
        return "SearchFormFragment";
    }

    /**
     * Picks the form source in priority order: a positive query id, then search params, then saved
     * form data. For example, with queryId 0 and searchParams null it builds from savedFormData,
     * which is null on a fresh start.
     */
    private void onHidden() {
        emptyView.showLoading("");
        if (onLoadMore()) {
            loadQuery();
        } else if (hasSearchParams()) {
            searchWithForm();
        } else {
            searchWithSavedForm();
        }
    }

    // обновление данных
    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof RequestManager.ResultHolder) {
            FlurryLogger.logDataUpdate(getScreenName(), (RequestManager.ResultHolder) observable);
        } else {
            // Any observable other than a result holder is expected to deliver a VersionedEvent as
            // data here.
            FlurryLogger.logObservableUpdate(getScreenName(), observable, (VersionedEvent) data);
        }

        if (observable instanceof DataRepository.DataLoadObservable) {
            // Each load result is handled once: the observer is removed before the result is read,
            // and loadQuery adds it again on retry.
            RequestManager.ResultHolder resultObservable = (DataRepository.DataLoadObservable) observable;
            App.getDataRepository().paramsItemLoader.holder.deleteObserver(this);
            TimedResult timedResult = resultObservable.result;

            // A non-zero error code shows the retry action and is passed on to the error display.
            if (timedResult.errorCode != 0) {
                String message = getString(R.string.sf_load_failed);
                emptyView.showEmptyWithAction(message, errorButtonText, retryClickListener);
                navigationController.showErrorIn(timedResult.errorCode, emptyView, message);
            } else {
                searchRequest = (ParamsItem) timedResult.result;

                addressOptions = new ArrayList<>();
                loadedAddresses = new ArrayList<>();

                // Address keys are split into id and house by ApiUtils. Any exception stops the
                // parsing but keeps the options already added, and the Address entry is removed
                // either way, to be written back later only by saveAddressesToRequest.
                if (searchRequest.params.containsKey("Address")) {
                    try {
                        JSONArray jsonArray = new JSONArray(searchRequest.params.get("Address"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            AddressOption option = new AddressOption("");
                            String key = jsonArray.optJSONObject(i).optString("key");
                            option.id = ApiUtils.firstPart(key);
                            option.house = ApiUtils.secondPart(key);
                            addressOptions.add(option);
                        }
                    } catch (Exception e) {
                        // a malformed address list is skipped
                    }

                    searchRequest.params.remove("Address");
                }

                boolean hasAddresses = false;

                // With addresses, the request waits for the location loader's details before it is
                // submitted; without them it is submitted at once.
                if (addressOptions.size() > 0) {
                    hasAddresses = true;
                    App.getLocationLoader().cancelDetailsLoad();
                    App.getLocationLoader().notifier.addObserver(this);
                    App.getLocationLoader().loadDetails(addressOptions);
                }

                if (!hasAddresses) {
                    submitRequest();
                }
            }
        } else if (observable instanceof LocationLoader.ChangeNotifier) {
            LocationLoader.AddressResult addressResult = (LocationLoader.AddressResult) data;
            App.getLocationLoader().notifier.deleteObserver(this);

            // A non-zero version counts as an error code, handled like errorCode above.
            if (addressResult.version != 0) {
                String message = getString(R.string.sf_load_address_failed);
                emptyView.showEmptyWithAction(message, errorButtonText, retryClickListener);
                navigationController.showErrorIn(addressResult.version, emptyView, message);
            } else {
                this.loadedAddresses = addressResult.addresses;

                try {
                    boolean countryOnly = false;
                    // For the "foreign" rubric only the address list is saved and no city
                    // code is derived.
                    if (searchRequest.getRubric().equals("foreign")) {
                        countryOnly = true;
                    }

                    if (countryOnly) {
                        saveAddressesToRequest(false);
                    } else if (this.loadedAddresses.size() == 1 && this.loadedAddresses.get(0).id.endsWith("0000000")) {
                        saveCityCode(this.loadedAddresses.get(0).id, this.loadedAddresses.get(0).name);
                    } else {
                        saveCityCode(LocationLoader.getCommonCode(this.loadedAddresses), LocationLoader.getCommonName(this.loadedAddresses));
                        // Short names are used only when the params hold a CityCode, whether it
                        // was just written or already present.
                        saveAddressesToRequest(searchRequest.params.containsKey("CityCode"));
                    }
                } catch (Exception e) {
                }

                // The request is submitted even if saving the city or addresses threw, carrying
                // whatever was written before the failure.
                submitRequest();
            }
        }
    }

    /**
     * Blank means no search params and no positive query id; this drives the title and the refresh
     * item.
     */
    private boolean isBlankSearch() {
        return !hasSearchParams() && !onLoadMore();
    }

    @Override
    public void onAddressSelected(AddressOption address, int index) {
        if (searchForm != null) {
            searchForm.onAddressSelected(address, index);
        }
    }

    @Override
    public void onCitySelected(City city) {
        if (searchForm != null) {
            searchForm.onCitySelected(city);
        }
    }

    @Override
    public void onLoadingChanged(boolean ready) {
        // The search button is shown only while the rubric's form is ready.
        actionButtonView.setVisibility(ready ? View.VISIBLE : View.GONE);
    }

    private boolean onLoadMore() {
        return queryId > 0;
    }

    private boolean hasSearchParams() {
        return searchParams != null;
    }

    /**
     * Subscribes before requesting so the result reaches update; when offline, nothing is
     * requested and the retry action is shown instead.
     */
    private void loadQuery() {
        if (App.getConnectionMonitor().checkOnline(false)) {
            App.getDataRepository().paramsItemLoader.holder.addObserver(this);
            App.getDataRepository().getQuery(rubricParams, queryId);
        } else {
            emptyView.showEmptyWithAction(getString(R.string.error_connection), errorButtonText, retryClickListener);
        }
    }

    private void searchWithForm() {
        // When the params give no form data, the saved form data is used instead.
        FormDataObject formData = FormDataBuilder2.buildFormData(rubricParams, searchParams, paramsDesc);
        if (formData == null) {
            searchWithSavedForm();
        } else {
            if (mapBoundingBox != null) {
                formData.setValue("MapArea", new BoundingBoxConverter().serializeBox(mapBoundingBox));
            }

            startSearch(formData);
            if (searchForm != null) {
                searchForm.attachListView(listView);
            }
        }
    }

    private void searchWithSavedForm() {
        // savedFormData is passed as it is, and is null when nothing was saved.
        startSearch(savedFormData);
        if (searchForm != null) {
            searchForm.attachListView(listView);
        }
    }

    private void submitRequest() {
        if (mapBoundingBox != null) {
            // E6 coordinates are converted to degrees; for example, a north latitude of 55750000
            // gives 55.75, stored as "55.75".
            searchRequest.params.put("MapYMax", String.valueOf(mapBoundingBox.getLatNorthE6() / 1E6));
            searchRequest.params.put("MapXMax", String.valueOf(mapBoundingBox.getLonEastE6() / 1E6));
            searchRequest.params.put("MapYMin", String.valueOf(mapBoundingBox.getLatSouthE6() / 1E6));
            searchRequest.params.put("MapXMin", String.valueOf(mapBoundingBox.getLonWestE6() / 1E6));
        }
        FormDataObject formData = FormDataBuilder2.buildFormDataFromParams(searchRequest);
        startSearch(formData);
        // Unlike the other callers, this one also checks listView, since it runs from a loader
        // callback.
        if (searchForm != null && listView != null) {
            searchForm.attachListView(listView);
        }
    }

    /**
     * Writes the city as JSON under CityCode only when both code and name are non-empty; otherwise
     * the params stay unchanged.
     */
    private void saveCityCode(String code, String name) throws JSONException {
        if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(name)) {
            City city = new City(code);
            city.name = name;
            searchRequest.params.put("CityCode", city.toJson().toString());
        }
    }

    /**
     * Rewrites Address from the loaded details. With useShortNames, each parent prefix followed by
     * a comma and space is cut from the normal name, so parents ["Region"] turn "Region, Town,
     * Street" into "Town, Street". The AddressOption objects themselves are changed.
     */
    private void saveAddressesToRequest(boolean useShortNames) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (AddressOption loadedAddress : this.loadedAddresses) {
            if (useShortNames) {
                for (String prefix : loadedAddress.parents) {
                    loadedAddress.normal = loadedAddress.normal.replace(prefix + ", ", "");
                }
            }
            jsonArray.put(loadedAddress.toJson());
        }
        searchRequest.params.put("Address", jsonArray.toString());
    }

    /**
     * Replaces searchForm with a newly created form and wires it to the activity, the search type,
     * the location loader and this fragment as loading listener; canApply follows
     * App.isAuthorized. If creation or wiring throws IllegalStateException, the back stack is
     * popped to leave the screen.
     */
    private void startSearch(FormDataObject initialData) {
        try {
            boolean canApply = App.isAuthorized();

            searchForm = formFactory.createForm(3, initialData, canApply);
            searchForm.attachActivity(getActivity());
            searchForm.actionCode = this.searchType;
            searchForm.attachLocation(App.getLocationLoader());
            searchForm.setLoadingListener(this);
        } catch (IllegalStateException e) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
