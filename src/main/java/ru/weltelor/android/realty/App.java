/*
 * Serves as the Android application object and as a static service locator for the rest of the
 * app. onCreate stores the instance and context and configures the image loader. Almost every
 * other getter builds one collaborator on its first call and keeps it in a static field. Most
 * network objects share the ApiClient from getApiService, sometimes re-wrapped through
 * withHandler; the info and services configs get their own ApiClient instead. initData creates
 * these singletons in a fixed order, loads dictionaries through loadConfig, and sets the
 * initialized and serverError flags that isReady and hasServerError report.
 */
package ru.weltelor.android.realty;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.squareup.okhttp.OkHttpClient;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.net.CookiePolicy;

import org.json.JSONObject;

import ru.weltelor.android.location.library.area.AreaCache;
import ru.weltelor.android.realty.api.ApiStatusException;
import ru.weltelor.android.realty.api.ApiVersionChecker;
import ru.weltelor.android.realty.api.CatalogApi;
import ru.weltelor.android.realty.api.FavoritesApi;
import ru.weltelor.android.realty.api.LocationApi;
import ru.weltelor.android.realty.api.MyAdvApi;
import ru.weltelor.android.realty.api.PushApi;
import ru.weltelor.android.realty.api.RegIdParams;
import ru.weltelor.android.realty.api.QueriesApi;
import ru.weltelor.android.realty.api.SettingsApi;
import ru.weltelor.android.realty.api.SupportApi;
import ru.weltelor.android.realty.api.parsers.DictionaryParser;
import ru.weltelor.android.realty.api.request.RealtyRequest;
import ru.weltelor.android.realty.api.response.ResponseConfig;
import ru.weltelor.android.realty.app.AppSettings;
import ru.weltelor.android.realty.app.LocationProvider;
import ru.weltelor.android.realty.app.captcha.CaptchaRequest;
import ru.weltelor.android.realty.app.config.AppConfig;
import ru.weltelor.android.realty.app.favorites.FavoritesRepository;
import ru.weltelor.android.realty.app.format.AdvFormatter;
import ru.weltelor.android.realty.app.guest.GuestNotifyManager;
import ru.weltelor.android.realty.app.guest.GuestPreferences;
import ru.weltelor.android.realty.app.location.CityStorage;
import ru.weltelor.android.realty.app.location.LocationLoader;
import ru.weltelor.android.realty.app.misc.MiscHolder;
import ru.weltelor.android.realty.app.myads.MyAdsRepository;
import ru.weltelor.android.realty.app.prefs.CommonPrefs;
import ru.weltelor.android.realty.app.queries.DataRepository;
import ru.weltelor.android.realty.app.queries.UpdateTracker;
import ru.weltelor.android.realty.app.rubrics.RubricRepository;
import ru.weltelor.android.realty.app.search.SearchHistoryStore;
import ru.weltelor.android.realty.app.search.SearchRepository;
import ru.weltelor.android.realty.app.services.ServicesConfig;
import ru.weltelor.android.realty.app.photos.AppServices;
import ru.weltelor.android.realty.helpers.SaturationFadeDisplayer;
import ru.weltelor.android.realty.model.form.FormController2;
import ru.weltelor.android.realty.model.objects.DictionaryStore;
import ru.weltelor.android.realty.model.objects.ParamInfo;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.presenter.PresenterRegistry;
import ru.weltelor.android.utils.library.ConnectivityChecker;
import ru.weltelor.android.utils.library.DisplayUtils;
import ru.weltelor.android.utils.library.FileStore;
import ru.weltelor.android.utils.library.ToastThrottle;
import ru.weltelor.android.utils.library.UserAgent;
import ru.weltelor.android.utils.library.api.ApiClient;
import ru.weltelor.android.utils.library.api.HttpClientFactory;
import ru.weltelor.android.utils.library.authorization.model.AuthResultValidator;
import ru.weltelor.android.utils.library.authorization.model.AuthorizationManager;
import ru.weltelor.android.utils.library.captcha.api.CaptchaImageApi;
import ru.weltelor.android.utils.library.storage.ChangeLog;
import ru.weltelor.android.utils.library.forms.PreferenceFormStorage;
import ru.weltelor.android.utils.library.image.ImageLoader;
import ru.weltelor.android.utils.library.mcc.api.info.InfoApi;
import ru.weltelor.android.utils.library.mcc.client.MccManager;
import ru.weltelor.android.utils.library.mcc.client.MccSettings;
import ru.weltelor.android.utils.library.mcc.client.ResponseErrorChecker;
import ru.weltelor.android.utils.mcc.api.AddressApi;
import ru.weltelor.android.utils.mcc.address.AddressCache;
import ru.weltelor.android.utils.mcc.address.AddressConfigLoader;

/**
 * Each static field below stays null until its getter first runs, and then holds that one object
 * for the life of the process. Getters that call getInstance or getAppContext therefore need
 * onCreate to have run first.
 */
public class App extends Application {
    protected static ToastThrottle toastThrottle;
    protected static AdvFormatter advFormatter;
    protected static AppSettings appSettings;
    protected static RubricRepository rubricRepository;
    protected static PushApi pushApi;
    protected static AddressConfigLoader addressConfigLoader;
    protected static AddressCache infoPrefs;
    protected static FormController2 formsStore;
    protected static PreferenceFormStorage formsPrefs;
    protected static LocationProvider locationProvider;
    protected static MccManager mccManager;
    private static MccSettings mccSettings;
    protected static MiscHolder miscHolder;
    protected static ImageLoader imageLoader;
    private static AppConfig infoStore;
    private static PresenterRegistry presenterRegistry;
    protected static ApiClient apiService;
    protected static AuthorizationManager authManager;
    protected static DataRepository dataRepository;
    protected static UpdateTracker queriesPrefs;
    protected static LocationLoader locationLoader;
    protected static AreaCache areaPrefs;
    protected static CityStorage locationPrefs;
    protected static ServicesConfig servicesConfig;
    protected static CommonPrefs commonPrefs;
    protected static ChangeLog changeLog;
    protected static ConnectivityChecker connectionMonitor;
    protected static SearchRepository searchRepository;
    protected static SearchHistoryStore searchHistoryStore;
    protected static GuestNotifyManager guestNotifyManager;
    protected static FavoritesRepository favoritesRepository;
    protected static GuestPreferences guestPreferences;
    /**
     * Used only by DataRepository, and kept apart from searchHistoryStore: "guest_info" is built
     * with 50 where "search_info" is built with 10.
     */
    protected static SearchHistoryStore guestPrefs;
    protected static MyAdsRepository myAdsRepository;
    protected static AppServices appServices;
    protected static FileStore eventPrefs;
    protected static FileStore rubricPrefs;
    protected static CaptchaRequest captchaRequest;

    /**
     * Assigned in onCreate and never cleared, so it is null only before onCreate runs.
     */
    private static App instance;
    private static Context appContext;

    /**
     * Written only at the end of initData's online path, so an offline start leaves it as it was.
     */
    protected static boolean initialized = false;
    /**
     * Written only by loadConfig when the server answers with an ApiStatusException. Any later
     * ApiStatusException overwrites it, so it reflects the most recent status error.
     */
    protected static boolean serverError = false;

    /**
     * initData treats null options as online and not already loaded.
     */
    public interface StartupOptions {
        boolean isOffline();
        boolean isAlreadyLoaded();
    }

    /**
     * Returns 0 if the package lookup fails; getMccSettings passes this value on.
     */
    public final int getVersionCode() {
        int versionCode = 0;
        try {
            // Reads the installed package's own versionCode; flags 0 request no extra package
            // details.
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.getMessage();
        }
        return versionCode;
    }

    public static boolean isLargeScreen() {
        // The boolean comes from resources, so the resource qualifiers of the current
        // configuration decide whether it is true.
        return App.getAppContext().getResources().getBoolean(R.bool.large_screen);
    }

    /**
     * 6000 is handed to ToastThrottle unchanged; its unit is defined there.
     */
    public static ToastThrottle getToastThrottle() {
        if (toastThrottle == null) {
            toastThrottle = new ToastThrottle(6000);
        }
        return toastThrottle;
    }

    public static AdvFormatter getAdvFormatter() {
        if (advFormatter == null) {
            // getAppSettings may in turn create the rubric repository and the shared ApiClient, so
            // the first call here can build that whole chain.
            advFormatter = new AdvFormatter(App.getAppContext(), getAppSettings());
        }
        return advFormatter;
    }

    public static AppSettings getAppSettings() {
        if (appSettings == null) {
            // Chain on first call: getAppSettings, then getRubricRepository, then getApiService.
            appSettings = new AppSettings();
            // the session keeps the rubric tree of every rubric load
            getRubricRepository().rubrics.holder.addObserver(appSettings);
        }
        return appSettings;
    }

    public static RubricRepository getRubricRepository() {
        if (rubricRepository == null) {
            rubricRepository = new RubricRepository(new CatalogApi(getApiService()));
        }
        return rubricRepository;
    }

    public static GuestNotifyManager getGuestNotifyManager() {
        if (guestNotifyManager == null) {
            guestNotifyManager = new GuestNotifyManager(getGuestPreferences());
        }
        return guestNotifyManager;
    }

    public static GuestPreferences getGuestPreferences() {
        if (guestPreferences == null) {
            guestPreferences = new GuestPreferences(App.getInstance(), "user_data_info");
        }
        return guestPreferences;
    }

    public static ParamInfo getParamInfo() {
        // getData must hold a ParamInfo at run time, or this cast throws ClassCastException.
        return (ParamInfo) getInfoStore().getData();
    }

    public static MccSettings getMccSettings() {
        if (mccSettings == null) {
            mccSettings = new MccSettings(App.getInstance(), "mcc_prefs", App.getInstance().getVersionCode());
        }
        return mccSettings;
    }

    public static MccManager getMccManager() {
        if (mccManager == null) {
            // Reuses the shared HTTP client but gives it a ResponseErrorChecker handler, so MCC
            // calls are checked the same way as address calls.
            mccManager = new MccManager(getMccSettings(), getApiService().withHandler(new ResponseErrorChecker()));
        }
        return mccManager;
    }

    public static boolean hasCachedConfig() {
        // Uses the same numeric key that loadConfig writes the raw config response under, so true
        // here means loadConfig(true) has a file to parse.
        return getEventPrefs().exists(Long.parseLong("74"));
    }

    public static DictionaryStore getDictionaryStore() {
        return App.getAppSettings().getDictionaryStore();
    }

    public static AddressConfigLoader getAddressConfigLoader() {
        if (addressConfigLoader == null) {
            ApiClient client = App.getApiService().withHandler(new ResponseErrorChecker());
            AddressApi api = new AddressApi(client);
            // infoPrefs is created only here, and only once, even though the field is protected.
            if (infoPrefs == null) {
                infoPrefs = new AddressCache(App.getInstance(), "info_prefs");
            }
            addressConfigLoader = new AddressConfigLoader(api, infoPrefs);
        }
        return addressConfigLoader;
    }

    public static FormController2 getFormsStore() {
        if (formsStore == null) {
            // Forms need the authorization manager, so this call may also create it and the shared
            // ApiClient.
            AuthorizationManager authorization = App.getAuthManager();
            if (formsPrefs == null) {
                formsPrefs = new PreferenceFormStorage(App.getInstance(), "forms_prefs");
            }
            formsStore = new FormController2(authorization, formsPrefs);
        }
        return formsStore;
    }

    public static LocationProvider getLocationProvider() {
        if (locationProvider == null) {
            locationProvider = new LocationProvider(App.getInstance());
        }
        return locationProvider;
    }

    public static MiscHolder getMiscHolder() {
        if (miscHolder == null) {
            miscHolder = new MiscHolder();
        }
        return miscHolder;
    }

    public static ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(App.getAppContext());
        }
        return imageLoader;
    }

    public static DisplayImageOptions getDisplayImageOptions() {
        // A new options object is built on each call, and the result is not cached.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.basic_light_gray)
                .showImageOnFail(R.color.basic_light_gray)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        // The saturation fade is installed only on API 21 and above; older devices keep the
        // library's default displayer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.displayer(new SaturationFadeDisplayer(App.getInstance().getResources().getInteger(
                    R.integer.long_anim_time)));
        }
        return builder.build();
    }

    public static PresenterRegistry getPresenterRegistry() {
        if (presenterRegistry == null) {
            presenterRegistry = new PresenterRegistry();
        }
        return presenterRegistry;
    }

    private static ApiClient getApiService() {
        if (apiService == null) {
            // ACCEPT_ORIGINAL_SERVER is the java.net policy that accepts cookies only from the
            // host that set them.
            CookiePolicy policy = CookiePolicy.ACCEPT_ORIGINAL_SERVER;
            OkHttpClient httpClient = HttpClientFactory.create();
            HttpClientFactory.setCookiePolicy(httpClient, policy);
            ApiVersionChecker versionChecker = new ApiVersionChecker();
            // The user-agent string, not a display name, is what the client receives as its app
            // name.
            String appName = getAppNameShort();
            apiService = new ApiClient(httpClient, versionChecker, appName);
        }
        return apiService;
    }

    private static String getAppNameShort() {
        // An empty value means "not computed yet". If UserAgent throws IllegalStateException, the
        // value stays empty and the next call tries again.
        if (TextUtils.isEmpty(appNameShort)) {
            try {
                appNameShort = new UserAgent(App.getInstance(), App.getAppContext().getString(R.string.app_name_short),
                        App.getInstance().getString(R.string.build)).userAgent;
            } catch (IllegalStateException e) {
                appNameShort = "";
            }
        }
        return appNameShort;
    }

    public static boolean isAuthorized() {
        AuthorizationManager manager = App.getAuthManager();
        // A stored auth token alone is not enough; a stored profile must also be present.
        return manager.storage.hasAuth() && manager.storage.hasProfile();
    }

    public static AuthorizationManager getAuthManager() {
        if (authManager == null) {
            authManager = new AuthorizationManager(App.getInstance());
            ApiClient client = App.getApiService().withHandler(new AuthResultValidator());
            // If the manager was built without an api, no client is attached. The manager is still
            // cached, so this is not tried again.
            if (authManager.api != null) {
                authManager.api.setClient(client);
            }
        }
        return authManager;
    }

    private static AppConfig getInfoStore() {
        if (infoStore == null) {
            // Unlike getApiService, this client is built from the handler alone and does not
            // receive the shared OkHttpClient. appName is set afterwards so requests still carry
            // the user agent.
            ApiClient client = new ApiClient(new ResponseErrorChecker());
            client.appName = App.getAppNameShort();
            infoStore = new AppConfig(new InfoApi(client), App.getMccSettings());
        }
        return infoStore;
    }

    private static PushApi getPushApi() {
        if (pushApi == null) {
            pushApi = new PushApi(getApiService());
        }
        return pushApi;
    }

    /**
     * Tries each size in order and returns the first LruDiskCache that opens. With {10485760,
     * 2097152}, an IOException at 10 MB moves on to 2 MB. Returns null if every size fails or the
     * array is empty.
     */
    private static DiskCache createDiskCache(File cacheDir, int[] sizes) {
        DiskCache diskCache = null;
        int i = 0;
        while (i < sizes.length) {
            int size = sizes[i];
            try {
                diskCache = new LruDiskCache(cacheDir, new HashCodeFileNameGenerator(), size);
                break;
            } catch (IOException e) {
                // try the next size
                i++;
            }
        }
        return diskCache;
    }

    public static DataRepository getDataRepository() {
        if (dataRepository == null) {
            ApiClient client = App.getApiService();
            QueriesApi api = new QueriesApi(client);
            // queriesPrefs and guestPrefs are each created at most once, and are then shared with
            // the repository.
            if (queriesPrefs == null) {
                queriesPrefs = new UpdateTracker(App.getInstance(), "queries_info");
            }
            if (guestPrefs == null) {
                guestPrefs = new SearchHistoryStore(App.getInstance(), "guest_info", 50);
            }
            dataRepository = new DataRepository(api, queriesPrefs, guestPrefs);
        }
        return dataRepository;
    }

    public static LocationLoader getLocationLoader() {
        if (locationLoader == null) {
            // Passes null as the handler, unlike the ResponseErrorChecker clients used for address
            // and MCC calls.
            ApiClient client = App.getApiService().withHandler(null);
            if (areaPrefs == null) {
                areaPrefs = new AreaCache(App.getInstance(), "area_prefs");
            }
            if (locationPrefs == null) {
                locationPrefs = new CityStorage(App.getInstance(), "location_prefs");
            }
            locationLoader = new LocationLoader(client, areaPrefs, locationPrefs);
        }
        return locationLoader;
    }

    public static ServicesConfig getServicesConfig() {
        if (servicesConfig == null) {
            // Built the same way as in getInstore's sibling getInfoStore: a separate handler-only
            // client plus the user agent, paired with the shared MCC settings.
            ApiClient client = new ApiClient(new ResponseErrorChecker());
            client.appName = App.getAppNameShort();
            InfoApi api = new InfoApi(client);
            servicesConfig = new ServicesConfig(api, App.getMccSettings());
        }
        return servicesConfig;
    }

    public static CommonPrefs getCommonPrefs() {
        if (commonPrefs == null) {
            commonPrefs = new CommonPrefs(App.getInstance(), "common_prefs");
        }
        return commonPrefs;
    }

    public static ChangeLog getChangeLog() {
        if (changeLog == null) {
            // If reading or parsing the XML throws, changeLog stays null and this getter returns
            // null. The next call then tries again, so callers must handle null.
            try {
                changeLog = new ChangeLog(App.getInstance().getResources().getXml(R.xml.changes));
            } catch (Exception e) {
                new StringBuilder("ChangesInfo instantiate problem: ").append(e.getMessage());
            }
        }
        return changeLog;
    }

    public static ConnectivityChecker getConnectionMonitor() {
        if (connectionMonitor == null) {
            // 6000 is handed to ConnectivityChecker unchanged; its unit is defined there.
            connectionMonitor = new ConnectivityChecker(App.getInstance(), 6000);
        }
        return connectionMonitor;
    }

    public static void applyCookiePolicy() {
        // Creates the shared client if needed, then applies the same policy getApiService set, for
        // example after something else has replaced the cookie handler.
        OkHttpClient httpClient = App.getApiService().httpClient;
        if (httpClient != null) {
            HttpClientFactory.setCookiePolicy(httpClient, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        }
    }

    public static SearchRepository getSearchRepository() {
        if (searchRepository == null) {
            searchRepository = new SearchRepository(new LocationApi(App.getApiService()));
        }
        return searchRepository;
    }

    public static SearchHistoryStore getSearchHistoryStore() {
        if (searchHistoryStore == null) {
            // Stored as "search_info" with 10, separate from the guest store's "guest_info" with
            // 50.
            searchHistoryStore = new SearchHistoryStore(App.getInstance(), "search_info", 10);
        }
        return searchHistoryStore;
    }

    public static MyAdsRepository getMyAdsRepository() {
        if (myAdsRepository == null) {
            myAdsRepository = new MyAdsRepository(new MyAdvApi(App.getApiService()));
        }
        return myAdsRepository;
    }

    public static FavoritesRepository getFavoritesRepository() {
        if (favoritesRepository == null) {
            favoritesRepository = new FavoritesRepository(new FavoritesApi(App.getApiService()));
        }
        return favoritesRepository;
    }

    public static AppServices getAppServices() {
        if (appServices == null) {
            appServices = new AppServices(new SupportApi(App.getApiService()));
        }
        return appServices;
    }

    public static FileStore getEventPrefs() {
        if (eventPrefs == null) {
            // This store holds the raw config response that loadConfig writes and hasCachedConfig
            // checks.
            eventPrefs = new FileStore(App.getInstance(), "event");
        }

        return eventPrefs;
    }

    public static FileStore getRubricPrefs() {
        if (rubricPrefs == null) {
            // initData deletes this store's prefix-matched files on each online start.
            rubricPrefs = new FileStore(App.getInstance(), "rubric");
        }

        return rubricPrefs;
    }

    public static CaptchaRequest getCaptchaRequest() {
        if (captchaRequest == null) {
            // The settings API uses the shared client as it is, while the captcha image API uses a
            // copy with a null handler.
            captchaRequest = new CaptchaRequest(new SettingsApi(App.getApiService()),
                    new CaptchaImageApi(App.getApiService().withHandler(null)));
        }
        return captchaRequest;
    }

    /**
     * The checks add up rather than exclude each other. With oldVersion 5 the disk cache is
     * cleared and the prefs are migrated; with 8 only the migration runs; with 10 or more nothing
     * runs.
     */
    public static void cleanupOldData(int oldVersion) {
        if (oldVersion < 7) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearDiskCache();
        }
        if (oldVersion < 10) {
            App.getCommonPrefs().migrate();
        }
    }

    public static void initData(StartupOptions options) {
        // pre-init prefs data
        App.getChangeLog();
        App.getMccSettings();
        // On an offline start nothing else runs, so initialized keeps its previous value.
        if (options == null || !options.isOffline()) {
            // pre-init & load prefs
            App.getInfoStore().update();
            App.getAuthManager();
            App.getSearchRepository();
            App.getMyAdsRepository();
            App.getFavoritesRepository();
            App.getDataRepository();
            App.getLocationLoader();
            App.getAppSettings();
            App.getAppServices();
            App.getCaptchaRequest();
            App.getFormsStore();
            // set up MCC
            App.getMccManager();
            App.getServicesConfig().update();
            // get dictionaries: from the server first, then from the cache
            DictionaryStore dictionaries = null;
            // The server is tried first unless options say the data is already loaded; the cache
            // is the fallback. Example: with null options, a failed network load returns null, so
            // if hasCachedConfig is true, loadConfig(true) parses the stored copy. With
            // isAlreadyLoaded true, only the cache is read.
            if (options == null || !options.isAlreadyLoaded()) {
                dictionaries = loadConfig(false);
            }
            if (dictionaries == null && hasCachedConfig()) {
                dictionaries = loadConfig(true);
            }
            if (dictionaries != null) {
                AppSettings settings = App.getAppSettings();
                // The dictionary is assigned to the holder first, because applyDictionaries works
                // from what the holder contains.
                settings.holder.dictionary = dictionaries;
                // apply the loaded dictionaries
                settings.applyDictionaries();
            }
            if (options == null || !options.isOffline()) {
                App.getCommonPrefs().reset(false);
                App.getSearchHistoryStore();
                App.getEventPrefs();
                // delete saved rubric files
                FileStore rubricStore = App.getRubricPrefs();
                // Only files accepted by the store's PrefixFilter in its directory are deleted.
                for (File file : rubricStore.getDirectory().listFiles(rubricStore.new PrefixFilter())) {
                    file.delete();
                }

                // A server status error still counts as initialized, so callers can tell a
                // started-but-erroring app apart from an unloaded one. Example: invalid settings
                // with serverError true gives initialized true, while isReady stays false.
                initialized = App.getAppSettings().isValid() || serverError;
            }
        }
    }

    /**
     * If fromCache is true but no cached file exists, the method falls through to the network
     * branch. Any failure returns null rather than throwing.
     */
    private static DictionaryStore loadConfig(boolean fromCache) {
        DictionaryStore config = null;
        try {
            PushApi requester = App.getPushApi();
            String id = "74";
            if (fromCache && getEventPrefs().exists(Long.parseLong(id))) {
                DictionaryParser parser = new DictionaryParser();
                parser.parse(new JSONObject(getEventPrefs().read(Long.parseLong(id))));
                config = parser.data;
            } else {
                // The last argument is the tag that reloadConfig cancels by name.
                RealtyRequest request = new RealtyRequest("3", "Config", new RegIdParams(requester, id),
                        ResponseConfig.class, "Realty_Config_Load");
                ResponseConfig responseConfig = requester.getClient().execute(request, ResponseConfig.class);
                // The raw response text is stored under the same key, so a later cache load can
                // rebuild the dictionaries with DictionaryParser.
                getEventPrefs().write(Long.parseLong(id), responseConfig.getText());
                config = responseConfig.config;
            }
        } catch (ApiStatusException e) {
            // Only status 1 sets the flag; any other status clears it.
            serverError = e.status == 1L;
            new StringBuilder("Configurations instantiate problem: ").append(e.getMessage());
            config = null;
        } catch (Exception e) {
            new StringBuilder("Configurations instantiate problem: ").append(e.getMessage());
            config = null;
        }
        return config;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void reloadConfig() {
        // Logs the config, then cancels any in-flight request tagged "Realty_Config_Load" that
        // loadConfig started.
        App.getInfoStore().logConfig();
        App.getPushApi().cancel("Realty_Config_Load");
    }

    /**
     * Checks the field directly rather than getAppSettings, so this never creates a session as a
     * side effect.
     */
    public static boolean isReady() {
        return initialized && appSettings != null && appSettings.isValid();
    }

    public static boolean hasServerError() {
        return serverError;
    }

    public static App getInstance() {
        return instance;
    }

    public static String getAppName() {
        return getAppContext().getString(R.string.app_name);
    }

    public static String getErrorServiceUnavailable() {
        return App.getAppContext().getString(R.string.error_service_unavailable);
    }

    public static String getErrorDefault() {
        return App.getAppContext().getString(R.string.error_default);
    }

    public static String qualifyUrl(String urlBase) {
        Uri uri = Uri.parse(urlBase);
        try{
            // Checking if query parameter has been already set. We will not override it.
            if (null == uri.getQueryParameter("from")) {
                Uri.Builder uriBuilder = uri.buildUpon();
                uriBuilder.appendQueryParameter("from",
                        "realty.android." + (isLargeScreen() ? "tablet" : "phone"));
                uri = uriBuilder.build();
            }
        } catch (UnsupportedOperationException e) {
            // this is not hierarchical uri, just skip
            new StringBuilder("qualifyUrl: ").append(e.getMessage());
        }
        return uri.toString();
    }

    /**
     * Public cache for getAppNameShort; an empty value makes the next call recompute it.
     */
    public static String appNameShort = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // Both are set first, because every later getter reaches the context through getInstance
        // or getAppContext.
        instance = this;
        App.appContext = this.getApplicationContext();
        // Flurry
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
        // image loader
        File cacheDir = StorageUtils.getCacheDirectory(getApplicationContext(), true);
        new StringBuilder("cacheDir: ").append(cacheDir);
        Point screenSize = DisplayUtils.getScreenSize(App.getAppContext());
        // Decoded images are capped at twice the longer screen side; for example, 1080x1920 gives
        // 3840 for both width and height.
        int maxSize = Math.max(screenSize.x, screenSize.y) * 2;
        // 10 MB disk cache, falling back to 2 MB; the configuration builds a default one if both fail
        DiskCache diskCache = createDiskCache(cacheDir, new int[]{10485760, 2097152});
        // The same maxSize bounds images kept in memory and images written to disk; weak
        // references let the memory cache release bitmaps under GC pressure.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCacheExtraOptions(maxSize, maxSize)
                .diskCacheExtraOptions(maxSize, maxSize, null)
                .memoryCache(new WeakMemoryCache())
                .diskCache(diskCache)
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .build();

        // The image loader configuration is installed once, at the end of onCreate.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);
    }
}
