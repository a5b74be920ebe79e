/*
 * Shows search results as a main child fragment (a list or a map), plus a details or placeholder
 * child beside it when the list is in dual-pane mode. Arguments or saved state supply the rubric,
 * filter and description parcelables and three ints; searchType picks a SearchStrategy that builds
 * the list child and the title. The fragment observes its main child and several repository
 * holders, and update() routes search, details and save results into the specify banner, the
 * cached selected advert and toasts. For nearby searches, MyLocationProvider feeds
 * LocationCallback, and fixes become a bounding box pushed into params and both children.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.util.LocationUtils;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.AppSettings;
import ru.weltelor.android.realty.app.LocationProvider;
import ru.weltelor.android.realty.app.RequestManager;
import ru.weltelor.android.realty.app.TimedResult;
import ru.weltelor.android.realty.app.myads.MyAdsRepository;
import ru.weltelor.android.realty.app.favorites.FavoritesRepository;
import ru.weltelor.android.realty.app.queries.DataRepository;
import ru.weltelor.android.realty.app.search.SearchRepository;
import ru.weltelor.android.realty.app.sort.SortState;
import ru.weltelor.android.realty.helpers.FlurryLogger;
import ru.weltelor.android.realty.helpers.MyLocationProvider;
import ru.weltelor.android.realty.helpers.SaveQueryDialog;
import ru.weltelor.android.realty.model.objects.AdvFull;
import ru.weltelor.android.realty.model.objects.AdvShort;
import ru.weltelor.android.realty.model.objects.ExtendedQuery;
import ru.weltelor.android.realty.model.objects.ParamsDesc;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.contract.AdvertCardView;
import ru.weltelor.android.realty.ui.contract.MapView2;
import ru.weltelor.android.realty.ui.contract.PanelView;
import ru.weltelor.android.realty.ui.views.LocationNotificationView;
import ru.weltelor.android.realty.ui.views.SpecifyNotificationView;
import ru.weltelor.android.utils.library.ArrayUtils;
import ru.weltelor.android.utils.library.ViewAnimator;

/**
 * Search result screen that hosts a main child (list or map) in R.id.fragment1 and, when
 * dualPane is set, a detail child in R.id.fragment2. It observes the search, details and
 * saved-query tasks and routes their results to the children. The *_FLAG bits record which
 * lifecycle steps ran, so each teardown step undoes only what its setup step did.
 */
public class CommonSearchResultFragment extends BaseFragment implements Observer, PanelView.PanelListener, AdvertCardView {
    /**
     * Each flag is a distinct power of two, so addFlag, hasFlag and toggleFlag can set and test
     * all six independently inside one int.
     */
    private static final int CALLBACK_ATTACHED_FLAG = 1;
    private static final int OBSERVERS_SUBSCRIBED_FLAG = 1 << 1;
    private static final int VIEW_CREATED_FLAG = 1 << 2;
    private static final int ACTIVITY_CREATED_FLAG = 1 << 3;
    private static final int STARTED_FLAG = 1 << 4;
    private static final int RESUMED_FLAG = 1 << 5;

    /**
     * Values of searchType. onCreate maps each one to a SearchStrategy and throws for any other
     * value. TYPE_RUBRIC is also the default used when "Type" is absent.
     */
    private static final int TYPE_RUBRIC = 1;
    private static final int TYPE_MY_ADS = 2;
    private static final int TYPE_FAVOURITES = 3;

    /**
     * Values of viewType. Only TYPE_LIST enables dual pane, and it is the default when the
     * "viewType" argument is missing.
     */
    private static final int TYPE_LIST = 1;
    private static final int TYPE_MAP = 2;

    /**
     * onRequestPermissionsResult uses this code to tell this fragment's own location request apart
     * from results it must forward to its children.
     */
    private static final int LOCATION_REQUEST_CODE = 2;

    /**
     * Child FragmentManager tags. tagForViewType maps viewType to the list or map tag, and
     * createChildFragment maps every tag to the fragment class it builds.
     */
    private static final String TAG_MAP = "map";
    private static final String TAG_LIST = "list";
    private static final String TAG_DETAILS = "details";
    private static final String TAG_DUMMY = "dummy";

    /**
     * Set as locationManager.listener in onCreateView; turns tracking events into the states of
     * locationNotification.
     */
    private class LocationCallback implements MyLocationProvider.TrackingCallback {

        /**
         * Set by any network or GPS fix and cleared when a search starts; switchViewType only
         * applies a newer location once this is true.
         */
        boolean locationReady = false;
        /**
         * Recomputed at each search start; false once the user has dismissed the loaded message,
         * which stops every loading and loaded prompt.
         */
        private boolean locationPending = true;

        /**
         * Marks the location as ready, then offers an action whose label matches the current view:
         * list or map. Any other viewType just hides the notification.
         */
        private void applyLocationAction() {
            locationReady = true;
            if (locationPending) {
                switch (viewType) {
                    case TYPE_LIST:
                        locationNotification.showMessageWithAction(R.string.location_loaded_message, false, true, R.string.location_list_loaded_action);
                        break;
                    case TYPE_MAP:
                        locationNotification.showMessageWithAction(R.string.location_loaded_message, false, true, R.string.location_map_loaded_action);
                        break;
                    default:
                        locationNotification.hide(false);
                }
            }
        }

        @Override
        public void onSearchStarted() {
            final LocationProvider locationProvider = locationManager.source;

            // Read from shared prefs here rather than once, so a dismissal made during this
            // screen's life takes effect on the next search.
            locationPending = !App.getCommonPrefs().isLoadedNotify();
            locationReady = false;

            // The network provider is checked first; GPS updating is consulted only when network
            // is unavailable. With neither available this stays false and no spinner is shown.
            boolean locationUpdating = false;
            if (locationProvider.isProviderAvailable(LocationManager.NETWORK_PROVIDER)) {
                locationUpdating = locationProvider.networkUpdating;
            } else if (locationProvider.isProviderAvailable(LocationManager.GPS_PROVIDER)) {
                locationUpdating = locationProvider.gpsUpdating;
            }

            // A GPS hint is stale once GPS is available, so it is hidden before the new search
            // decides what to show.
            if (locationNotification.isGpsMessage() && locationProvider.isProviderAvailable(LocationManager.GPS_PROVIDER)) {
                locationNotification.hide(false);
            }

            // The spinner appears only if the user has not opted out and the chosen provider is
            // actually updating.
            if (locationPending && locationUpdating) {
                locationNotification.showLoading();
            }
        }

        @Override
        public void onSearchStopped() {
            locationNotification.hide(true);
        }

        @Override
        public void onNetworkLocation() {
            // Network and GPS fixes lead to the same action; the callback does not track which
            // source delivered the fix.
            applyLocationAction();
        }

        @Override
        public void onGpsLocation() {
            applyLocationAction();
        }
    }

    /**
     * One subclass per searchType, chosen in onCreate. Each builds the list child, the arguments
     * for that child (also reused by checkAuth) and the action bar title.
     */
    private abstract class SearchStrategy {
        public abstract Fragment createFragment();

        public abstract Bundle createArguments();

        public abstract String getTitle();
    }

    /**
     * Shared mutable filter. onCreate and checkAuth strip its "Nearby" key, and applyLocation
     * stores a bounding box in it. Children and queries always get copies made with new
     * Params(params.pairs).
     */
    private Params params;
    private RubricParams rubricParams;
    private ParamsDesc paramsDesc;

    /**
     * searchType is fixed after onCreate and decides the strategy; viewType changes through
     * switchViewType; type comes from the "Type" argument and affects the title and menu.
     */
    protected int searchType;
    protected int viewType;
    private int type;

    private SearchStrategy strategy;

    protected SortState sortState;
    private String queryTitle;
    /**
     * Note of the last successful search result. A result with a different note counts as a new
     * query and re-arms the specify banner.
     */
    private String lastQueryKey = "";
    /**
     * Restored from saved state and also set from the "Nearby" filter value. Every location
     * request returns early while this is false.
     */
    boolean nearbySearch = false;

    /**
     * selectedAdv is set by showShortAdvertAt in list mode. selectedFull is filled by a details
     * result only when its advId matches, and is cleared whenever the selection changes.
     */
    protected AdvShort selectedAdv;
    protected AdvFull selectedFull;

    /**
     * mainFragment sits in R.id.fragment1. detailFragment sits in R.id.fragment2 and may be a
     * details child or a placeholder; either can be null.
     */
    private ChildFragment mainFragment;
    private ChildFragment detailFragment;

    protected SpecifyNotificationView specifyNotification;
    protected LocationNotificationView locationNotification;

    /**
     * specifyShown limits the banner to once per query. specifyVisibility and specifyText carry
     * the banner state from onStop into the next onCreateView.
     */
    private boolean specifyShown = false;
    private int specifyVisibility = View.GONE;
    private String specifyText = "";


    protected int orientation;


    /**
     * The host activity, cast in onAttach and cleared in onDetach; used in single pane and for map
     * navigation.
     */
    private AdvertCardView queryController;
    private MapView2 advClickListener;

    MyLocationProvider locationManager;
    private LocationCallback locationCallback;

    private SaveQueryDialog savedSearchManager;

    /**
     * Null parcelables are left out, so readers get null for that key. The keys match those read
     * in onCreate and written in onSaveInstanceState.
     */
    public static Bundle createArguments(RubricParams rubricParams, Params params, ParamsDesc paramsDesc, int type, int searchType, int viewType) {
        Bundle args = new Bundle();

        if (null != rubricParams)
            args.putParcelable("base", rubricParams);

        if (null != params)
            args.putParcelable("filter", params);

        if (null != paramsDesc)
            args.putParcelable("desc", paramsDesc);
        args.putInt("Type", type);
        args.putInt("searchType", searchType);
        args.putInt("viewType", viewType);

        return args;
    }

    /**
     * Any viewType other than list or map falls back to the list tag.
     */
    private static String tagForViewType(int viewType) {
        String tag = "list";
        switch (viewType) {
            case TYPE_LIST:
                tag = TAG_LIST;
                break;
            case TYPE_MAP:
                tag = TAG_MAP;
                break;
        }
        return tag;
    }

    /**
     * Reuses a child already known by this tag by re-attaching it, or else creates one and adds
     * it. The commit is asynchronous, so the returned fragment may not be added yet when this
     * returns.
     */
    private ChildFragment attachChildFragment(int containerId, String tag) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (null == fragment) {
            fragment = createChildFragment(tag);
            fragmentTransaction.add(containerId, fragment, tag);
        } else {
            fragmentTransaction.attach(fragment);
        }
        fragmentTransaction.commit();
        return (ChildFragment) fragment;
    }

    /**
     * With noChange, this fragment is detached and re-attached so its whole view is rebuilt and
     * onCreateView picks a layout for the new pane mode. Otherwise only the main child is swapped.
     */
    private void switchView(int newViewType, boolean noChange) {
        if (noChange) {
            getFragmentManager()
                    .beginTransaction()
                    .detach(this)
                    .attach(this)
                    .commitAllowingStateLoss();
        } else {
            // The old tag comes from the current viewType, so the caller must update viewType only
            // after this call, as switchViewType does.
            Fragment oldFragment = getChildFragmentManager().findFragmentByTag(tagForViewType(viewType));
            Fragment newFragment = getChildFragmentManager().findFragmentByTag(tagForViewType(newViewType));

            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            // Detaching keeps the old child in the manager, so switching back later re-attaches
            // the same instance with its state.
            fragmentTransaction.detach(oldFragment);

            if (null == newFragment) {
                newFragment = createChildFragment(tagForViewType(newViewType));
                // replace also removes any other fragment still added to fragment1.
                fragmentTransaction.replace(R.id.fragment1, newFragment, tagForViewType(newViewType));
            } else {
                fragmentTransaction.attach(newFragment);
            }

            fragmentTransaction.commit();

            // Updated at once even though the commit is pending; switchViewType flushes pending
            // transactions before using it.
            mainFragment = (ChildFragment) newFragment;
        }
    }

    /**
     * Builds a square-ish box around the fix. For example, an accuracy of 50 m gives distance 2050
     * m: the north edge is the latitude 2050 m due north (bearing 0), the east edge is the
     * longitude 2050 m due east (90), and so on for 180 and 270.
     */
    private void applyLocation(Location location, boolean animate) {
        final GeoPoint geoPoint = LocationUtils.toGeoPoint(location);
        // bounding box reaching 2000 m plus the accuracy around the location
        final double distance = location.getAccuracy() + 2000;
        final double numberN = geoPoint.destinationPoint(distance, 0).getLatitude();
        final double numberE = geoPoint.destinationPoint(distance, 90).getLongitude();
        final double numberS = geoPoint.destinationPoint(distance, 180).getLatitude();
        final double numberW = geoPoint.destinationPoint(distance, 270).getLongitude();

        final BoundingBoxE6 boundingBox = new BoundingBoxE6(numberN, numberE, numberS, numberW);
        // Storing the box in params makes later child arguments and saved queries use it as well.
        params.setBoundingBox(boundingBox);

        // applyBoundsAt records the fix time in each child; switchViewType compares later fixes
        // against the main child's time.
        mainFragment.applyBoundsAt(boundingBox, location.getTime(), animate);
        if (null != detailFragment)
            detailFragment.applyBoundsAt(boundingBox, location.getTime(), animate);
    }

    /**
     * Runs the removal at once so the child is gone before the caller goes on. Only the main child
     * is unsubscribed; any other fragment passed here is treated as the detail child.
     */
    private void removeChildFragment(Fragment fragment) {
        if (null != fragment) {
            getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            getChildFragmentManager().executePendingTransactions();

            if (fragment == mainFragment) {
                unobserveChild(mainFragment);
                mainFragment = null;
            } else {
                detailFragment = null;
            }
        }
    }

    /**
     * Detaches rather than removes, so the child keeps its state for a later attach; pending work
     * is flushed so the container is free at once.
     */
    private void detachChildByTag(String tag) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (null != fragment) {
            getChildFragmentManager().beginTransaction()
                    .detach(fragment)
                    .commitAllowingStateLoss();
            getChildFragmentManager().executePendingTransactions();
        }
    }

    @Override
    protected final String getScreenName() {
        return "CommonSearchResultFrag";
    }

    /**
     * Error results are ignored. queryTitle is kept for saving the query. A new note resets the
     * banner; for the same query, the banner is considered once per query, on a later page.
     */
    private void handleSearchResult(TimedResult<Void, ExtendedQuery> eventResult) {
        if (eventResult.errorCode == 0) {
            ExtendedQuery query = eventResult.result;
            queryTitle = query.queryDesc;

            if (!lastQueryKey.equals(query.note)) {
                lastQueryKey = query.note;
                resetSpecify();

            } else if (!specifyShown) {
                // Items seen so far, with a page size of 50. For example, page 3 with 20 items
                // gives 2 * 50 + 20 = 120.
                final long pagedCount = (query.page - 1L) * 50L + query.count;

                // True only when the items seen so far equal total, that is, once every
                // result has been paged in.
                final boolean hasMorePages = pagedCount == query.total;
                // The banner also requires that the total is below the number found.
                final boolean hasLimit = query.total < query.totalFound;

                // For example, total 120, pagedCount 120 and totalFound 500 show the banner with
                // 120 as the count. specifyShown then blocks it until resetSpecify runs.
                if (hasMorePages && hasLimit) {
                    final long count = query.total;
                    specifyNotification.setText(getString(R.string.specify_message, count));

                    ViewAnimator.slide(specifyNotification, true, true);
                    specifyShown = true;
                }
            }
        }
    }

    /**
     * A new selection drops the cached full advert, so a stale one is never replayed for a
     * different entry.
     */
    private void setSelectedAdv(AdvShort advShort) {
        selectedAdv = advShort;
        selectedFull = null;
    }

    /**
     * Children whose getObservable returns null, as EmptyChildFragment does, are skipped.
     */
    private void unobserveChild(ChildFragment fragment) {
        if (null != fragment && null != fragment.getObservable()) {
            fragment.getObservable().deleteObserver(this);
        }
    }

    private static RubricParams readRubricParams(Bundle args) {
        return args.getParcelable("base");
    }

    /**
     * For rubric searches: the list child gets a fresh copy of params, so changes made by the
     * child never reach this fragment's filter.
     */
    private class RubricStrategy extends SearchStrategy {

        @Override
        public Fragment createFragment() {
            Fragment fragment = Fragment.instantiate(getActivity(), SearchResultListFragment.class.getName());
            final Bundle args = createArguments();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Bundle createArguments() {
            return SearchResultListFragment.newArguments(rubricParams, new Params(params.pairs), paramsDesc);
        }

        @Override
        public String getTitle() {
            // The title is a nested lookup in the region's detail names, keyed by deal, then
            // rubric, then subrubric.
            return AppSettings.getDetailNames(App.getAppSettings().getRegion())
                    .get(rubricParams.deal)
                    .get(rubricParams.rubric)
                    .get(rubricParams.subrubric);
        }
    }

    /**
     * For the my-ads search type: like the rubric strategy, but it builds a MyAdsFragment and also
     * passes type.
     */
    private class MyAdsStrategy extends SearchStrategy {

        @Override
        public Fragment createFragment() {
            Fragment fragment = Fragment.instantiate(getActivity(), MyAdsFragment.class.getName());
            final Bundle args = createArguments();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Bundle createArguments() {
            return MyAdsFragment.createArguments(rubricParams, new Params(params.pairs), paramsDesc, type);
        }

        @Override
        public String getTitle() {
            return getString(R.string.title_my_ads);
        }
    }

    /**
     * For the favourites search type: builds a FavAdsFragment and passes type; the title is a
     * fixed string.
     */
    private class FavouritesStrategy extends SearchStrategy {
        @Override
        public Fragment createFragment() {
            Fragment fragment = Fragment.instantiate(getActivity(), FavAdsFragment.class.getName());
            final Bundle args = createArguments();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Bundle createArguments() {
            return FavAdsFragment.createArguments(rubricParams, new Params(params.pairs), paramsDesc, type);
        }

        @Override
        public String getTitle() {
            return getString(R.string.title_favourites);
        }
    }

    private static Params readParams(Bundle args) {
        return args.getParcelable("filter");
    }

    private static ParamsDesc readParamsDesc(Bundle args) {
        return args.getParcelable("desc");
    }

    /**
     * Dual pane is allowed only in list mode. If that toggle changed the dual-pane state, the
     * whole fragment is rebuilt; otherwise only the main child is swapped.
     */
    private void switchViewType(int newViewType) {
        setDualPaneEnabled(newViewType == TYPE_LIST);
        boolean noChange = (getChangeFlags() & dualPaneChangedFlag) == dualPaneChangedFlag;
        resetSpecify();

        // The old main child is unsubscribed before the swap. The new one is subscribed only if
        // started; otherwise onStart will subscribe it.
        if (!noChange)
            unobserveChild(mainFragment);
        switchView(newViewType, noChange);
        // Flushes the swap so the new main child is added before its location time is read below.
        getChildFragmentManager().executePendingTransactions();
        viewType = newViewType;
        if (!noChange && hasFlag(STARTED_FLAG))
            mainFragment.getObservable().addObserver(this);

        // A newer fix is applied only when the search is nearby, a fresh GPS fix exists, the
        // callback has reported, and the best location is later than the main child's
        // locationTime. Without a fresh fix, tracking is requested instead.
        if (MyLocationProvider.hasLocationPermission(getActivity())) {
            boolean hasNewerLocation = true;
            if (nearbySearch && locationManager.hasFreshGpsFix()) {
                Location location = locationManager.source.getBestLocation();
                if (!locationCallback.locationReady
                        || null == location
                        || location.getTime() <= mainFragment.getLocationTime()) {
                    hasNewerLocation = false;
                }
            } else {
                hasNewerLocation = false;
            }

            if (hasNewerLocation) {
                updateLocation(false);
            } else if (!locationManager.hasFreshGpsFix()) {
                requestLocation();
            }
        }

        // The menu depends on isListMode, so it is rebuilt after viewType changes.
        setActionBarTitle(getTitle());
        getActivity().supportInvalidateOptionsMenu();
        refreshActionBar();
    }

    /**
     * A details child that already exists takes the new arguments through its checkAuth instead of
     * being replaced, which keeps its instance.
     */
    private void showDetails(Bundle args) {
        final FragmentManager fragmentManager = getChildFragmentManager();
        detailFragment = (AdvListFragment) fragmentManager.findFragmentByTag(TAG_DETAILS);
        if (null == detailFragment) {
            detailFragment = new AdvListFragment();
            detailFragment.setArguments(args);
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.fragment2, detailFragment, TAG_DETAILS)
                    .commitAllowingStateLoss();
        } else {
            detailFragment.checkAuth(args);
        }
    }

    /**
     * Refreshing is enabled only in list mode.
     */
    private void refreshActionBar() {
        authController.setRefreshing(isListMode());
    }

    /**
     * Re-reads all arguments and hands them to the current main child. The title is redone only
     * when type changes, because getTitle depends on it.
     */
    @Override
    public final void checkAuth(Bundle args) {
        rubricParams = readRubricParams(args);
        params = readParams(args);
        paramsDesc = readParamsDesc(args);

        int type = args.getInt("Type", TYPE_RUBRIC);

        if (this.type != type) {
            this.type = type;

            setActionBarTitle(getTitle());
        }

        // Nearby counts only when its removed value equals "1"; here an absent value turns
        // nearbySearch off, while onCreate only ORs it in.
        final String nearby = params.remove("Nearby");
        nearbySearch = !TextUtils.isEmpty(nearby) && nearby.equals("1");

        Params clonedParams = new Params(params.pairs);

        // requestLocation may store a bounding box in params. The list arguments are copied from
        // params after that call by the strategy, while clonedParams was copied before it.
        requestLocation();

        final Bundle args2 = isListMode() ? strategy.createArguments() : PermissionFragment.createArguments(rubricParams, clonedParams, paramsDesc, this.searchType);
        mainFragment.checkAuth(args2);

        // In dual-pane list mode the detail pane shows the placeholder until an advert is picked
        // again.
        if (dualPane && isListMode()) {
            showDummyDetails();
        }
    }

    /**
     * Handles both add and delete query results: success shows a toast, and an error code goes to
     * the navigation controller with a save-error text.
     */
    private void handleSaveResult(TimedResult result) {
        if (result.errorCode == 0) {
            Toast.makeText(getActivity(), R.string.sr_saved, Toast.LENGTH_LONG).show();
        } else {
            navigationController.showError(result.errorCode, getString(R.string.sr_error_save_query));
        }
    }

    /**
     * True when type is 2. getTitle and onCreateOptionsMenu branch on it.
     */
    private boolean isFavouritesType() {
        return this.type == 2;
    }

    /**
     * Every child gets its own params copy. An unrecognised tag falls back to the strategy's list
     * child.
     */
    private Fragment createChildFragment(String tag) {
        Params clonedParams = new Params(params.pairs);

        switch (tag) {
            case TAG_LIST: {
                return strategy.createFragment();
            }
            case TAG_MAP: {
                Fragment fragment = Fragment.instantiate(getActivity(), PermissionFragment.class.getName());
                fragment.setArguments(PermissionFragment.createArguments(rubricParams, clonedParams, paramsDesc, searchType));
                return fragment;
            }
            case TAG_DETAILS: {
                return Fragment.instantiate(getActivity(), AdvListFragment.class.getName());
            }
            case TAG_DUMMY: {
                return Fragment.instantiate(getActivity(), DummyFragment.class.getName());
            }
        }

        return strategy.createFragment();
    }

    /**
     * True for the my-ads and favourites search types. Those types hide some menu items and
     * require authorisation for menu actions.
     */
    private boolean isNotListType() {
        return this.searchType != TYPE_RUBRIC;
    }

    private String getTitle() {
        return isFavouritesType() ? getString(R.string.title_fav_search) : strategy.getTitle();
    }

    /**
     * Steps in order: a non-nearby search stops here; a missing permission triggers an
     * asynchronous request whose grant calls this again; a missing network provider shows the
     * unavailable notice.
     */
    private void requestLocation() {
        if (!nearbySearch)
            return;

        if (!MyLocationProvider.hasLocationPermission(getActivity())) {
            MyLocationProvider.requestLocationPermissionFromFragment(this, LOCATION_REQUEST_CODE, false);
            return;
        }

        if (!locationManager.hasNetworkProvider()) {
            locationNotification.showUnavailable();
            return;
        }

        final Location location = locationManager.source.getBestLocation();

        // The last known location is applied at once, without animation, so results are not
        // delayed until tracking delivers a fix.
        if (null != location) {
            applyLocation(location, false);
        }

        // Tracking starts only when no fresh GPS fix exists. Otherwise the GPS hint appears only
        // if nothing is updating, the GPS fallback fails and the user has not dismissed the hint.
        if (!locationManager.hasFreshGpsFix()) {
            locationManager.startTracking();
        } else if (!(
                locationManager.isUpdating()
                        || locationManager.tryGpsFallback()
                        || App.getCommonPrefs().isGpsNotify()
        )) {
            locationNotification.showGpsMessage();
        }
    }

    @Override
    public final void showShortAdvert(AdvShort entry, RubricParams rubricParams) {
        showShortAdvertAt(entry, rubricParams, 0);
    }

    /**
     * Hides the banner without animation and re-arms it so the next qualifying result can show it
     * again.
     */
    private void resetSpecify() {
        hideSpecify(false);
        specifyShown = false;
    }

    @Override
    public final void showShortAdvertAt(AdvShort entry, RubricParams rubricParams, int flags) {
        // Bit value 2 of flags asks the details pane to scroll to the top.
        final boolean scrollToTop = (flags & 2) == 2;
        if (isListMode())
            setSelectedAdv(entry);

        // In dual-pane list mode the advert opens in the detail pane, and a null entry puts the
        // placeholder back. Otherwise a non-null entry goes to the activity with 0 in list mode or
        // 1 in map mode.
        if (dualPane && isListMode()) {
            if (entry != null)
                showDetails(AdvListFragment.createArguments(entry.advId, rubricParams, false, scrollToTop));
            else {
                showDummyDetails();
            }
        } else {
            if (entry != null)
                queryController.showShortAdvertAt(entry, rubricParams, (isListMode() ? 0 : 1));
        }
    }

    /**
     * A copy of the filter whose box is replaced by the main child's visible bounds when it
     * reports any; a null bound keeps the box already in params.
     */
    private Params buildParams() {
        final Params clonedParams = new Params(params.pairs);
        BoundingBoxE6 boundingBox = mainFragment.getBounds();
        if (null != boundingBox)
            clonedParams.setBoundingBox(boundingBox);
        return clonedParams;
    }

    private boolean hasSelectedAdv() {
        return null != this.selectedAdv;
    }

    /**
     * Prefers the cached full advert, which avoids reloading details when the panes are rebuilt.
     */
    private void loadSelectedAdv() {
        if (null != this.selectedFull)
            showFullAdvert(this.selectedFull, this.rubricParams);
        else
            showShortAdvertAt(this.selectedAdv, this.rubricParams, 0);
    }

    private void showDummyDetails() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(TAG_DUMMY);
        if (null == fragment)
            fragment = createChildFragment(TAG_DUMMY);

        if (null != fragment) {
            detailFragment = (ChildFragment) fragment;
            // Unlike attachChildFragment, this replace adds the placeholder without a tag. The
            // menu is invalidated because the detail child changed.
            getChildFragmentManager().beginTransaction().replace(R.id.fragment2, fragment).commit();
        }

        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Applies the best location, then calls onDeactivated on both children. The GPS hint is hidden
     * if the fallback succeeds or the user dismissed it, and shown otherwise.
     */
    protected final void updateLocation(boolean animate) {
        applyLocation(locationManager.source.getBestLocation(), animate);
        mainFragment.onDeactivated();
        if (null != detailFragment)
            detailFragment.onDeactivated();
        if (locationManager.tryGpsFallback() || App.getCommonPrefs().isGpsNotify())
            locationNotification.hide(false);
        else
            locationNotification.showGpsMessage();
    }

    @Override
    public final void showFullAdvert(AdvFull full, RubricParams rubricParams) {
        // In dual pane the full advert always goes to the detail pane; in single pane only
        // non-null adverts are forwarded to the activity.
        if (dualPane) {
            showDetails(AdvListFragment.createArguments(full, rubricParams));
        } else {
            if (full != null) {
                queryController.showFullAdvert(full, rubricParams);
            }
        }
    }

    @Override
    public final void onHidden() {
        // Refreshes the auth token stored in rubricParams before the main child is told it is
        // hidden.
        rubricParams.token = App.getAuthManager().storage.loadAuth().token;
        if (null != mainFragment) {
            mainFragment.onHidden();
        }
    }

    /**
     * A dual-pane change switches between single and dual pane, which needs a full rebuild. Leaving
     * dual pane in list mode reopens the selected advert through the activity.
     */
    @Override
    protected final void onDualPaneChanged(boolean dualPane) {
        switchView(viewType, true);
        if (!dualPane && isListMode() && hasSelectedAdv())
            loadSelectedAdv();
    }

    public final SortState getSortState() {
        return sortState;
    }

    protected final void hideSpecify(boolean animate) {
        ViewAnimator.slide(specifyNotification, false, animate);
    }

    public final boolean isListMode() {
        return viewType == TYPE_LIST;
    }

    protected final void switchToList() {
        switchViewType(TYPE_LIST);
    }

    /**
     * When the filter holds a "query" id, the saved link is reopened through showMapAdverts with
     * that id parsed as a long; otherwise the filter is sent through showMapFilter. Large screens
     * pass a null box.
     */
    protected final void performQuery() {
        String linkId = params.get("query");

        BoundingBoxE6 boundingBox = largeScreen ? null : mainFragment.getBounds();

        if (null != linkId)
            advClickListener.showMapAdverts(searchType, rubricParams, Long.parseLong(linkId), boundingBox);
        else {
            final Params clonedParams = new Params(params.pairs);
            // "Nearby" was stripped from params on creation, so it is added back for the receiving
            // screen.
            if (nearbySearch)
                clonedParams.addString("Nearby", "1");

            advClickListener.showMapFilter(searchType, rubricParams, clonedParams, paramsDesc, boundingBox);
        }
    }

    public final void clearSelection() {
        setSelectedAdv(null);
    }

    /**
     * Title and refresh state are set only if onAttach finished binding the activity callbacks.
     */
    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        if (hasFlag(CALLBACK_ATTACHED_FLAG)) {
            setActionBarTitle(getTitle());
            refreshActionBar();

            addFlag(ACTIVITY_CREATED_FLAG);
        }
    }

    /**
     * The host activity must implement both AdvertCardView and MapView2; if either cast fails,
     * attaching throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        FragmentActivity activity = getActivity();

        try {
            queryController = (AdvertCardView) activity;
            advClickListener = (MapView2) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IQueryController, OnAdvClickListener");
        }

        addFlag(CALLBACK_ATTACHED_FLAG);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Saved state takes priority over arguments; the defaults are TYPE_RUBRIC for both types
        // and list view.
        if (savedInstance == null)
            savedInstance = getArguments();

        if (savedInstance != null) {
            rubricParams = readRubricParams(savedInstance);
            params = readParams(savedInstance);
            paramsDesc = readParamsDesc(savedInstance);

            type = savedInstance.getInt("Type", TYPE_RUBRIC);

            searchType = savedInstance.getInt("searchType", TYPE_RUBRIC);
            viewType = savedInstance.getInt("viewType", TYPE_LIST);

            nearbySearch = savedInstance.getBoolean("NearbySearch", false);
        }

        // Subscriptions made from here on are undone in onDestroy only when
        // OBSERVERS_SUBSCRIBED_FLAG is set.
        errorHandler.bindPanelListener(this);

        switch (searchType) {
            case TYPE_RUBRIC:
                strategy = new RubricStrategy();
                break;
            case TYPE_MY_ADS:
                strategy = new MyAdsStrategy();
                break;
            case TYPE_FAVOURITES:
                strategy = new FavouritesStrategy();
                break;
            default:
                throw new RuntimeException("Unknown type '" + searchType + "' of SearchStrategy");
        }


        orientation = getActivity().getResources().getConfiguration().orientation;
        savedSearchManager = new SaveQueryDialog(getActivity());

        locationManager = new MyLocationProvider(getActivity(), App.getLocationProvider());

        sortState = new SortState(getActivity());
        // Key 11 with false matches ChildFragment's default sortKey 11 and sortAsc false.
        sortState.select(11, false);



        // params must be non-null here, so the arguments need a "filter" entry. Saved params no
        // longer hold "Nearby", so the OR keeps the flag restored from "NearbySearch".
        String nearby = params.remove("Nearby");
        nearbySearch |= !TextUtils.isEmpty(nearby) && nearby.equals("1");

        setHasOptionsMenu(true);

        // Search result events arrive through update() from creation until onDestroy.
        App.getSearchRepository().searchParamsCache.holder.addObserver(this);

        addFlag(OBSERVERS_SUBSCRIBED_FLAG);
    }

    /**
     * Item ids match onOptionsItemSelected: 3 is map, 4 is list, 7 is the sort submenu, 11 to 19
     * are sort keys, and 1, 2, 5 and 6 are query actions. Keys 14, 15, 18 and 19 appear only when
     * SortState allows them for this rubric.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        if (isListMode()) {
            MenuItem mapItem = menu.add(0, 3, 1000, R.string.ab_map);
            mapItem.setIcon(R.drawable.ic_map_white_24dp);
            MenuItemCompat.setShowAsAction(mapItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        } else {
            MenuItem listItem = menu.add(0, 4, 1000, R.string.ab_list);
            listItem.setIcon(R.drawable.ic_view_list_white_24dp);
            MenuItemCompat.setShowAsAction(listItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }

        SubMenu qsItem = menu.addSubMenu(0, 7, 1000, R.string.ab_filter);
        MenuItem dateMenuItem = qsItem.add(0, 11, 0, R.string.ab_filter_date);
        dateMenuItem.setIcon(sortState.getDirectionIcon(11));

        MenuItemCompat.setShowAsAction(dateMenuItem, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

        MenuItem priceMenuItem = qsItem.add(0, 12, 0, R.string.ab_filter_price);
        priceMenuItem.setIcon(sortState.getDirectionIcon(12));
        MenuItemCompat.setShowAsAction(dateMenuItem, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

        MenuItem addressMenuItem = qsItem.add(0, 13, 0, R.string.ab_filter_address);
        addressMenuItem.setIcon(sortState.getDirectionIcon(13));
        MenuItemCompat.setShowAsAction(dateMenuItem, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

        if (SortState.isAvailable(14, rubricParams)) {
            MenuItem buildingItem = qsItem.add(0, 14, 0, R.string.ab_filter_building_area);
            buildingItem.setIcon(sortState.getDirectionIcon(14));
            MenuItemCompat.setShowAsAction(buildingItem, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        }

        if (SortState.isAvailable(15, rubricParams)) {
            MenuItem landAreaItem = qsItem.add(0, 15, 0, R.string.ab_filter_land_area);
            landAreaItem.setIcon(sortState.getDirectionIcon(15));
            MenuItemCompat.setShowAsAction(landAreaItem, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        }

        if (SortState.isAvailable(18, rubricParams)) {
            MenuItem roomCountItem = qsItem.add(0, 18, 0, R.string.ab_filter_room_count);
            roomCountItem.setIcon(sortState.getDirectionIcon(18));
            MenuItemCompat.setShowAsAction(roomCountItem, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        }

        if (SortState.isAvailable(19, rubricParams)) {
            MenuItem floorItem = qsItem.add(0, 19, 0, R.string.ab_filter_floor);
            floorItem.setIcon(sortState.getDirectionIcon(19));
            MenuItemCompat.setShowAsAction(floorItem, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        }

        MenuItem photoMenuItem = qsItem.add(0, 16, 0, R.string.ab_filter_photo);
        photoMenuItem.setIcon(sortState.getDirectionIcon(16));
        MenuItemCompat.setShowAsAction(photoMenuItem, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

        // The submenu's own item is the action bar sort button and always shows.
        MenuItem ordersMenuItem = qsItem.getItem();
        ordersMenuItem.setIcon(R.drawable.ic_sort_white_24dp);
        MenuItemCompat.setShowAsAction(ordersMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        // For types other than 2: searches of the my-ads or favourites type in list mode put ids 5
        // and 6 in the overflow. Otherwise one search icon shows, with id 5 for those search types
        // and 1 for rubric searches.
        if (!isFavouritesType()) {
            if (isNotListType() && isListMode()) {
                MenuItemCompat.setShowAsAction(menu.add(0, 5, 1000, R.string.ab_my_search), MenuItemCompat.SHOW_AS_ACTION_NEVER);
                MenuItemCompat.setShowAsAction(menu.add(0, 6, 1000, R.string.ab_my_select), MenuItemCompat.SHOW_AS_ACTION_NEVER);
            } else {
                MenuItem newQueryItem = menu.add(0, isNotListType() ? 5 : 1, 1000, R.string.ab_my_search);
                newQueryItem.setIcon(R.drawable.ic_search_white_24dp);
                MenuItemCompat.setShowAsAction(newQueryItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            }
        } else {
            // Type 2 gets an optional refresh (6) plus change-query (1) and save-query (2), always
            // in the overflow.
            if (isNotListType() && isListMode()) {
                MenuItemCompat.setShowAsAction(menu.add(0, 6, 1000, R.string.ab_my_select), MenuItemCompat.SHOW_AS_ACTION_NEVER);
            }

            MenuItemCompat.setShowAsAction(menu.add(0, 1, 1000, R.string.ab_change_query), MenuItemCompat.SHOW_AS_ACTION_NEVER);
            MenuItemCompat.setShowAsAction(menu.add(0, 2, 1000, R.string.ab_save_query), MenuItemCompat.SHOW_AS_ACTION_NEVER);
        }

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstance) {
        // Dual pane must be decided before the layout is chosen below, because the dual-pane
        // container is used only in dual-pane list mode.
        setDualPaneEnabled(isListMode());
        getChangeFlags();

        View view = layoutInflater.inflate(dualPane && isListMode()
                ? R.layout.dualpane_fragment_container
                : R.layout.common_fragment_container, null);

        specifyNotification = (SpecifyNotificationView) view.findViewById(R.id.specify_notification);
        specifyNotification.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSpecify(true);
            }
        });
        specifyNotification.setSpecifyClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performQuery();
            }
        });
        // Restores the banner state captured in onStop, so a rebuilt view shows the same banner.
        specifyNotification.setVisibility(specifyVisibility);
        specifyNotification.setText(specifyText);

        locationNotification = (LocationNotificationView) view.findViewById(R.id.location_update);
        locationNotification.setLoadedClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateLocation(true);
            }
        });
        // Cancelling stores an opt-out: on the GPS hint it sets gpsNotify; on the loaded message
        // it sets loadedNotify, which LocationCallback reads to suppress later prompts.
        locationNotification.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locationNotification.isGpsMessage()) {
                    App.getCommonPrefs().setGpsNotify(true);
                } else {
                    final boolean isLoaded = locationNotification.messageRes == R.string.location_loaded_message;
                    if (isLoaded) {
                        App.getCommonPrefs().setLoadedNotify(true);
                    }
                }
            }
        });

        // A new callback per view, since it drives this view's notification.
        locationCallback = new LocationCallback();
        locationManager.listener = locationCallback;

        final FragmentManager fragmentManager = getChildFragmentManager();


        // A child of the other view type left in fragment1 is detached, not removed, so it can be
        // re-attached later before the right child is attached.
        ChildFragment fragment1 = (ChildFragment) fragmentManager.findFragmentById(R.id.fragment1);
        if (isListMode()) {
            if (fragment1 != null && !fragment1.getTag().equals(TAG_LIST))
                detachChildByTag(fragment1.getTag());

            mainFragment = attachChildFragment(R.id.fragment1, TAG_LIST);

            // The placeholder is attached only when no detail child is already held, such as a
            // details pane kept from before.
            if (dualPane && detailFragment == null)
                detailFragment = attachChildFragment(R.id.fragment2, TAG_DUMMY);
        } else {
            if (fragment1 != null && !fragment1.getTag().equals(TAG_MAP))
                detachChildByTag(fragment1.getTag());

            mainFragment = attachChildFragment(R.id.fragment1, TAG_MAP);
        }

        // In single pane anything in fragment2 is removed. In dual pane only a details child that
        // is not the current detail is dropped.
        if (!dualPane) {
            removeChildFragment(fragmentManager.findFragmentById(R.id.fragment2));
        } else {
            Fragment fragment2 = fragmentManager.findFragmentByTag(TAG_DETAILS);
            if (fragment2 != null && detailFragment != fragment2)
                removeChildFragment(fragmentManager.findFragmentByTag(TAG_DETAILS));
        }

        // Re-shows the selection after a rebuild into dual-pane list mode.
        if (dualPane && isListMode() && hasSelectedAdv())
            loadSelectedAdv();

        addFlag(VIEW_CREATED_FLAG);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the child references, the panel listener and the search cache observer, but only
        // if onCreate reached its subscriptions.
        if (hasFlag(OBSERVERS_SUBSCRIBED_FLAG)) {
            mainFragment = null;
            detailFragment = null;
            errorHandler.removePanelListener(this);
            App.getSearchRepository().searchParamsCache.holder.deleteObserver(this);

            toggleFlag(OBSERVERS_SUBSCRIBED_FLAG);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Leaving the screen turns refreshing back on for the shared controller.
        if (hasFlag(VIEW_CREATED_FLAG)) {
            authController.setRefreshing(true);

            toggleFlag(VIEW_CREATED_FLAG);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (hasFlag(CALLBACK_ATTACHED_FLAG)) {
            // Clearing the activity references means they must not be used after detach.
            queryController = null;
            advClickListener = null;

            toggleFlag(CALLBACK_ATTACHED_FLAG);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // For the my-ads and favourites search types, every item needs an authorised user;
        // otherwise the item goes to the superclass.
        final boolean isOptionsItemEnabled = !isNotListType() || App.isAuthorized();
        if (isOptionsItemEnabled)
            switch (item.getItemId()) {
                case 1: {
                    performQuery();
                    break;
                }
                case 2: {
                    // Unauthorised users save through the overload that also takes paramsDesc,
                    // with the current visible bounds.
                    if (!App.isAuthorized()) {
                        SaveQueryDialog.saveQueryWithoutAll(savedSearchManager, rubricParams, buildParams(), paramsDesc, queryTitle);
                        return true;
                    }

                    if (App.getConnectionMonitor().checkOnline(true)) {
                        // A filter that already carries a "query" id came from a saved query, so
                        // only a toast is shown.
                        boolean hasQueryLinkId = params.containsKey("query");
                        if (hasQueryLinkId) {
                            Toast.makeText(getActivity(), R.string.sr_already_saved, Toast.LENGTH_LONG).show();
                        } else {
                            Params queryParams = buildParams();

                            // add order parameter
                            if (sortState.hasSelection()) {
                                queryParams.addString("order", sortState.getSelectedLabel());
                                queryParams.addString("dir", sortState.getDirection());
                            }

                            SaveQueryDialog.saveQueryWithoutAll(savedSearchManager, rubricParams, queryParams, queryTitle);

                        }
                    }
                    break;
                }
                case 3: {
                    switchViewType(TYPE_MAP);
                    break;
                }
                case 4: {
                    switchViewType(TYPE_LIST);
                    break;
                }
                case 5: {
                    // Handled by the activity, which gets the search type to pick the mode.
                    advClickListener.setMapMode(searchType);
                    break;
                }
                case 6: {
                    // Reloads the main child with false passed as refreshLocation.
                    mainFragment.refresh(false);
                    break;
                }
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                // Selects the pressed key, flips that option's stored ascending flag and passes
                // the resulting direction to both children, where setSort triggers onActivated. Id
                // 17 is handled here even though the menu never adds it.
                case 19: {
                    int key = item.getItemId();

                    // select the sort key and flip its direction
                    sortState.selected = key;
                    SortState.SortOption sortItem = sortState.options.get(sortState.selected);
                    sortItem.ascending = !sortItem.ascending;

                    getActivity().supportInvalidateOptionsMenu();
                    mainFragment.setSort(key, sortState.getDirection().equals("asc"));
                    if (null != detailFragment)
                        detailFragment.setSort(key, sortState.getDirection().equals("asc"));
                    break;
                }
                default:
                    result = super.onOptionsItemSelected(item);
            }
        else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        // toggleFlag flips the bit, so this clears RESUMED_FLAG only because onResume set it.
        toggleFlag(RESUMED_FLAG);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (LOCATION_REQUEST_CODE == requestCode) {
            // Location is requested again only if every grant result is 0, which is Android's
            // PERMISSION_GRANTED value. Other request codes go to the children.
            if (ArrayUtils.allZero(grantResults)) {
                requestLocation();
            }
        } else {
            if (null != mainFragment)
                mainFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (null != detailFragment)
                detailFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        addFlag(RESUMED_FLAG);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the same keys that createArguments writes, plus NearbySearch, which survives even
        // though params no longer holds "Nearby".
        super.onSaveInstanceState(outState);

        outState.putInt("viewType", viewType);
        outState.putParcelable("base", rubricParams);

        outState.putParcelable("filter", params);
        outState.putParcelable("desc", paramsDesc);
        outState.putInt("searchType", searchType);
        outState.putInt("Type", type);
        outState.putBoolean("NearbySearch", nearbySearch);
    }

    @Override
    public void onStart() {
        super.onStart();
        // mainFragment must already be set by onCreateView, and its observable is subscribed
        // directly, without the null check that unobserveChild applies.
        mainFragment.getObservable().addObserver(this);

        App.getDataRepository().addRequest.holder.addObserver(this);
        App.getDataRepository().queryRequest.holder.addObserver(this);

        // Tracking is (re)started on each start for nearby searches; onStop stops it.
        requestLocation();

        addFlag(STARTED_FLAG);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Everything onStart set up is undone only if onStart completed; the banner state is kept
        // for the next onCreateView.
        if (hasFlag(STARTED_FLAG)) {
            locationManager.stopTracking();
            unobserveChild(mainFragment);

            App.getDataRepository().addRequest.holder.deleteObserver(this);
            App.getDataRepository().queryRequest.holder.deleteObserver(this);

            specifyVisibility = specifyNotification.getVisibility();
            specifyText = specifyNotification.getText().toString();


            toggleFlag(STARTED_FLAG);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Every observed object is cast to RequestManager.ResultHolder for logging, so each holder
        // this fragment subscribes to must be one.
        FlurryLogger.logDataUpdate(getScreenName(), (RequestManager.ResultHolder) observable);

        if (observable instanceof SearchRepository.SearchParamsSource)
            handleSearchResult(((SearchRepository.SearchParamsSource) observable).result);
        else if (observable instanceof MyAdsRepository.SnapshotTask)
            handleSearchResult(((MyAdsRepository.SnapshotTask) observable).result);
        else if (observable instanceof FavoritesRepository.SnapshotListCache)
            handleSearchResult(((FavoritesRepository.SnapshotListCache) observable).result);
        else if (observable instanceof DataRepository.QueriesAddResult)
            handleSaveResult(((DataRepository.QueriesAddResult) observable).result);
        else if (observable instanceof DataRepository.QueryDeleteResult)
            handleSaveResult(((DataRepository.QueryDeleteResult) observable).result);
        else if (observable instanceof SearchRepository.DetailsSource) {
            // A details result is cached only when an advert is selected, the request succeeded
            // and the advert ids match, so loadSelectedAdv never replays another advert.
            if (null == selectedAdv)
                return;
            TimedResult<Void, AdvFull> eventResult = ((SearchRepository.DetailsSource) observable).result;
            if (eventResult.errorCode == 0 && selectedAdv.advId == eventResult.result.advId)
                selectedFull = eventResult.result;
        }
    }

    /**
     * Base for every child placed by the parent. parent is set in onAttach and cleared in
     * onDetach, and the sort and location time start at the parent's defaults.
     */
    public static abstract class ChildFragment extends BaseFragment {

        protected CommonSearchResultFragment parent;
        protected int sortKey = 11;
        protected boolean sortAsc = false;
        /**
         * Time of the last fix applied through applyBoundsAt. 0 means none yet, so any real fix
         * compares as newer in switchViewType.
         */
        protected long locationTime = 0;

        /**
         * Stores the sort and calls onActivated, which lets subclasses reload with the new order.
         */
        public final void setSort(int sortKey, boolean sortAsc) {
            this.sortKey = sortKey;
            this.sortAsc = sortAsc;

            onActivated();
        }

        public abstract void refresh(boolean refreshLocation);

        public abstract void applyBounds(BoundingBoxE6 boundingBox);

        /**
         * Records the fix time before delegating to applyBounds; the parent compares this time
         * later.
         */
        public void applyBoundsAt(BoundingBoxE6 boundingBox, long timestamp, boolean animate) {
            locationTime = timestamp;
            applyBounds(boundingBox);
        }

        public abstract void onActivated();

        public abstract void onDeactivated();

        public final long getLocationTime() {
            return locationTime;
        }

        public abstract BoundingBoxE6 getBounds();

        public abstract void onHidden();

        public abstract Observable getObservable();

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            try {
                // The parent is cast to CommonSearchResultFragment, so these children may only be
                // hosted by that fragment.
                parent = (CommonSearchResultFragment) getParentFragment();

            } catch (ClassCastException e) {
                throw new ClassCastException("Parent fragment must extends CommonSearchResultFragment");
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            parent = null;
        }
    }

    /**
     * No-op defaults. getBounds returns null, which leaves the filter's box as it is in
     * buildParams, and getObservable returns null.
     */
    public static abstract class EmptyChildFragment extends ChildFragment {

        @Override
        public void refresh(boolean refreshLocation) {
        }

        @Override
        public void applyBounds(BoundingBoxE6 boundingBox) {
        }

        @Override
        public void onActivated() {
        }

        @Override
        public void onDeactivated() {
        }

        @Override
        public BoundingBoxE6 getBounds() {
            return null;
        }

        @Override
        public void onHidden() {
        }

        @Override
        public Observable getObservable() {
            return null;
        }
    }

    /**
     * Keeps sort and location time across recreation. On start, it pushes its sort into the
     * parent's SortState and rebuilds the menu so the sort icons match this child.
     */
    public static abstract class SortableChildFragment extends EmptyChildFragment {

        @Override
        public void onCreate(Bundle savedInstance) {
            super.onCreate(savedInstance);
            if (null != savedInstance) {
                // Defaults match the fields' initial values: key 11, descending, and no fix time.
                sortKey = savedInstance.getInt("sortKey", 11);
                sortAsc = savedInstance.getBoolean("sortAsc");
                locationTime = savedInstance.getLong("locationTime");
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("sortKey", sortKey);
            outState.putBoolean("sortAsc", sortAsc);
            outState.putLong("locationTime", locationTime);
        }

        @Override
        public void onStart() {
            super.onStart();
            if (null != parent) {
                parent.getSortState().select(sortKey, sortAsc);
                parent.getActivity().supportInvalidateOptionsMenu();
            }
        }
    }
}
