/*
 * Main screen: it builds the drawer's routes, swaps fragments in R.id.fragment and answers every
 * callback its fragments cast it to, mostly by opening another fragment or activity. Drawer clicks
 * and most callbacks go through open or showFragment. open either starts an activity, shows a
 * services grid, opens a DialogActivity in dialog mode, or calls showFragment. reload then checks
 * the drawer item and sets the title for what is shown. Auth changes arrive through the
 * AuthStorage listener and rebuild the drawer header and items. While the screen is not resumed
 * (state bit 4 clear), that work waits in pendingAction until onPostResume. If the app data is
 * missing at start, content is built in onAppReady instead of onCreate.
 */
package ru.weltelor.android.realty.ui.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import org.osmdroid.util.BoundingBoxE6;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.location.AddressOption;
import ru.weltelor.android.realty.app.location.City;
import ru.weltelor.android.realty.helpers.FabVisibilityListener;
import ru.weltelor.android.realty.model.objects.AdvFull;
import ru.weltelor.android.realty.model.objects.AdvShort;
import ru.weltelor.android.realty.model.objects.ParamsDesc;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.contract.AddressSelectionView;
import ru.weltelor.android.realty.ui.contract.AdvertCardView;
import ru.weltelor.android.realty.ui.contract.AdvertListView;
import ru.weltelor.android.realty.ui.contract.ErrorView;
import ru.weltelor.android.realty.ui.contract.FabHolder;
import ru.weltelor.android.realty.ui.contract.ListView2;
import ru.weltelor.android.realty.ui.contract.MapView2;
import ru.weltelor.android.realty.ui.contract.PanelView;
import ru.weltelor.android.realty.ui.contract.Refreshable;
import ru.weltelor.android.realty.ui.contract.RubricView;
import ru.weltelor.android.realty.ui.contract.TabLayoutHolder;
import ru.weltelor.android.realty.ui.fragments.AboutFragment;
import ru.weltelor.android.realty.ui.fragments.AddAdvFragment;
import ru.weltelor.android.realty.ui.fragments.AdsListFragment;
import ru.weltelor.android.realty.ui.fragments.AdvListFragment;
import ru.weltelor.android.realty.ui.fragments.AuthorizationFragment;
import ru.weltelor.android.realty.ui.fragments.BaseFragment;
import ru.weltelor.android.realty.ui.fragments.CatalogFragment;
import ru.weltelor.android.realty.ui.fragments.CommonSearchResultFragment;
import ru.weltelor.android.realty.ui.fragments.EditAdvFragment;
import ru.weltelor.android.realty.ui.fragments.FavRubricsFragment;
import ru.weltelor.android.realty.ui.fragments.FeedbackFragment;
import ru.weltelor.android.realty.ui.fragments.MyRubricsFragment;
import ru.weltelor.android.realty.ui.fragments.NewVersionFragment;
import ru.weltelor.android.realty.ui.fragments.QueriesFragment;
import ru.weltelor.android.realty.ui.fragments.SearchFormFragment;
import ru.weltelor.android.realty.ui.params.NavigationParams;
import ru.weltelor.android.realty.ui.views.Collapsible;
import ru.weltelor.android.realty.ui.views.FloatingActionPanel;
import ru.weltelor.android.realty.ui.views.NoAuthView;
import ru.weltelor.android.realty.ui.views.ProfileView;
import ru.weltelor.android.utils.library.authorization.model.AuthStorage;
import ru.weltelor.android.utils.library.authorization.model.AuthorizationManager;
import ru.weltelor.android.utils.library.authorization.model.Photo2;
import ru.weltelor.android.utils.library.filepick.UriListener;
import ru.weltelor.android.utils.library.mcc.api.info.InfoItem;
import ru.weltelor.android.utils.library.mcc.api.info.ServiceInfo;
import ru.weltelor.android.utils.library.mcc.services.ServicesFragment;

/**
 * The app's main screen: a navigation drawer over one fragment container. Drawer items replace
 * the fragment and clear the back stack; screens reached from a fragment (results, rubric
 * lists, login, edit) go on the back stack. Hosts every callback the fragments cast it to.
 */
public class RootActivity extends CommonActivity
    implements PanelView, ErrorView, ListView2, AdvertListView, RubricView, AdvertCardView,
    MapView2, Refreshable, TabLayoutHolder, FabHolder, ServicesFragment.ServicesProvider {

  /**
   * Route flag: the screen opens over the current one and back returns to it.
   */
  private static final int ROUTE_BACK_STACK = 1;

  /**
   * Drawer items in order; an item whose condition fails is not shown.
   */
  private final ArrayList<NavigationParams> routes = new ArrayList<>();
  /**
   * The routes the drawer shows now, in the same order as drawerAdapter's strings. Drawer position
   * i is shownRoutes.get(i) for both the click listener and reload. It is empty while the account
   * list shows its single logout item.
   */
  private final ArrayList<NavigationParams> shownRoutes = new ArrayList<>();
  /**
   * Routes kept by name so that callbacks such as showEmpty, refresh and hide can open them.
   */
  private NavigationParams searchRoute;
  private NavigationParams addRoute;
  private NavigationParams loginRoute;
  private NavigationParams myAdsRoute;
  private NavigationParams feedbackRoute;

  private DrawerLayout drawer;
  private ActionBarDrawerToggle toggle;
  private ArrayAdapter<String> drawerAdapter;
  /**
   * The profile header is expanded: the drawer list shows the account items instead.
   */
  private boolean accountMenuShown;

  /**
   * Created on the first getBinder call, then shared by every caller.
   */
  private FabVisibilityListener store;
  private AuthListener authListener;
  /**
   * Set by a fragment through setListListener; onLoadMore is called on it when the screen changes
   * or the drawer opens.
   */
  private ListView2.ListListener listListener;
  /**
   * Work deferred from auth callbacks while the activity is not resumed (flag 4 clear); run once
   * in onPostResume and then dropped.
   */
  private Runnable pendingAction;

  /**
   * Panel listeners notified on login; a set, so registering the same listener twice has no effect.
   */
  private final HashSet<PanelView.PanelListener> listeners = new HashSet<>();

  /**
   * Every call appends to routes, so the order of calls in buildRoutes is the drawer order. The
   * title is resolved once, here.
   */
  private NavigationParams route(Class<? extends BaseFragment> fragmentClass, Bundle args, int titleRes) {
    NavigationParams route = new NavigationParams();
    route.fragmentClass = fragmentClass;
    route.arguments = args;
    route.title = getString(titleRes);
    routes.add(route);
    return route;
  }

  /**
   * Runs once per instance from initContent, because routes is never cleared and a second run
   * would add every item again.
   */
  private void buildRoutes() {
    searchRoute = route(SearchFormFragment.class, SearchFormFragment.createArguments(1), R.string.title_search);
    route(CatalogFragment.class, null, R.string.root_catalog);
    route(QueriesFragment.class, QueriesFragment.createArguments(1), R.string.root_queries);
    route(FavRubricsFragment.class, null, R.string.title_favourites);
    myAdsRoute = route(MyRubricsFragment.class, null, R.string.title_my_ads);
    addRoute = route(AddAdvFragment.class, null, R.string.root_add);
    // In dialog mode login opens as a dialog of this size.
    loginRoute = route(AuthorizationFragment.class, AuthorizationFragment.createArguments(), R.string.title_authorization)
        .withSize(getResources().getDimensionPixelSize(R.dimen.dialog_auth_width), ViewGroup.LayoutParams.WRAP_CONTENT);
    // Login opens over the current screen, so back returns to it and setVisible can pop it.
    loginRoute.flags = ROUTE_BACK_STACK;
    // Checked each time updateDrawerItems runs, which every auth change triggers through
    // updateHeader, so the login item disappears after a login.
    loginRoute.condition = new NavigationParams.Condition() {
      @Override public boolean check() {
        return !App.isAuthorized();
      }
    };
    feedbackRoute = route(FeedbackFragment.class, null, R.string.title_feedback);
    route(AboutFragment.class, null, R.string.title_about);
    // The services grids are the library's fragment, not a BaseFragment: routes without a class,
    // with the grid's arguments (the sites, or the sister apps, which get this app's name as "from").
    route(null, ServicesFragment.newInstance().getArguments(), R.string.root_services);
    route(null, ServicesFragment.newInstanceFrom(App.getAppName()).getArguments(), R.string.root_apps);
    // A route with activityClass is started as an activity by open and is never checked as the
    // shown screen in reload.
    route(null, null, R.string.title_prefs).activityClass = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
        ? PreferencesHoneycomb.class : Preferences.class;
  }

  /**
   * The order of the checks matters. An activity route wins first, then a route with no fragment
   * class is a services grid. A route with a non-zero minWidth opens as a DialogActivity only in
   * dialog mode; everything else becomes a fragment.
   */
  private void open(NavigationParams route) {
    if (route.activityClass != null) {
      startActivity(new Intent(this, route.activityClass));
    } else if (route.fragmentClass == null) {
      showServices(route);
    } else if (dialogMode && route.minWidth != 0) {
      Intent intent = new Intent(this, DialogActivity.class);
      intent.putExtras(DialogActivity.createArguments(route.fragmentClass, route.arguments, false,
          route.minWidth, route.minHeight));
      startActivity(intent);
    } else {
      // The fragment gets a copy of the route's arguments, so the route's own Bundle stays as it
      // is for later openings. Only login carries ROUTE_BACK_STACK.
      showFragment(route.fragmentClass, route.arguments == null ? null : new Bundle(route.arguments),
          (route.flags & ROUTE_BACK_STACK) != 0);
    }
  }

  /**
   * Shows the fragment in R.id.fragment. Without backStack the back stack is cleared first. A
   * fragment of the same class already shown gets the arguments through checkAuth instead.
   */
  private void showFragment(Class<? extends BaseFragment> cls, Bundle args, boolean backStack) {
    // Navigation ends a running action mode.
    if (listListener != null) {
      listListener.onLoadMore();
    }
    FragmentManager manager = getSupportFragmentManager();
    if (!backStack) {
      // Pops every entry at once. It must be immediate so that findFragmentById below already sees
      // the fragment under the stack.
      manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
    Fragment current = manager.findFragmentById(R.id.fragment);
    // The same class already shown is reused and not replaced. For example, showPage while the
    // search form is shown only passes the new arguments to checkAuth, and no back-stack entry is
    // added even when backStack is true.
    if (current != null && current.getClass() == cls) {
      ((BaseFragment) current).checkAuth(args == null ? new Bundle() : args);
      return;
    }
    FragmentTransaction transaction = manager.beginTransaction()
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        .replace(R.id.fragment, Fragment.instantiate(this, cls.getName(), args));
    if (backStack) {
      transaction.addToBackStack(null);
    }
    transaction.commit();
  }

  private void showServices(NavigationParams route) {
    FragmentManager manager = getSupportFragmentManager();
    // A services grid is always a drawer screen, so the back stack is always cleared first.
    manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    // Nothing is replaced when a grid of the same type is already shown; the title and indicator
    // are still set below.
    if (!isServicesShown(route, manager.findFragmentById(R.id.fragment))) {
      manager.beginTransaction()
          .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
          .replace(R.id.fragment, Fragment.instantiate(this, ServicesFragment.class.getName(), new Bundle(route.arguments)))
          .commit();
    }
    // Not a BaseFragment, so it does not call reload: title and indicator are set here.
    setTitle(route.title);
    toggle.setDrawerIndicatorEnabled(true);
  }

  /**
   * The route's services grid is shown: a ServicesFragment of the same type (sites or apps).
   */
  private static boolean isServicesShown(NavigationParams route, Fragment current) {
    // Sites and apps are told apart only by the "type" int in their arguments.
    return current instanceof ServicesFragment
        && current.getArguments().getInt("type") == route.arguments.getInt("type");
  }

  /**
   * Results of a search: list (viewType 1) or map (2) of CommonSearchResultFragment.
   */
  private void showResults(RubricParams rubric, Params params, ParamsDesc desc, int type, int searchType, int viewType) {
    // A guest saves the results' query with its description (SearchHistoryStore writes it).
    showFragment(CommonSearchResultFragment.class, CommonSearchResultFragment.createArguments(rubric,
        params == null ? new Params() : params, desc == null ? new ParamsDesc() : desc, type, searchType, viewType), true);
  }

  /**
   * Returns null when the container is empty or holds another type.
   */
  private <T extends BaseFragment> T findFragment(Class<T> cls) {
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
    if (cls.isInstance(fragment))
      return cls.cast(fragment);
    else
      return null;
  }

  private void initContent() {
    // The layout's toolbar must become the action bar before setupActionBar, because the
    // NoActionBar theme leaves getSupportActionBar null until then.
    setContentView(R.layout.activity_root);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    setupActionBar();
    drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    // drawer, toggle and drawerAdapter must exist before updateHeader, which fills the adapter and
    // calls reload, which uses the toggle.
    toggle = new ActionBarDrawerToggle(this, drawer, R.string.root_drawer_open, R.string.root_drawer_close);
    drawer.addDrawerListener(toggle);
    drawer.addDrawerListener(new DrawerListener());
    toggle.syncState();
    drawerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, new ArrayList<String>());
    ListView drawerList = (ListView) findViewById(R.id.drawer_list);
    drawerList.setAdapter(drawerAdapter);
    drawerList.setOnItemClickListener(new DrawerItemClickListener());
    // Routes must exist before updateHeader, because updateDrawerItems walks them.
    buildRoutes();
    updateHeader();
    authListener = new AuthListener();
    App.getAuthManager().storage.addListener(authListener);
    // Bit 1 marks built content; onDestroy clears it.
    setState(1);
    // Skips the start screen on recreation, since the restored fragment is already in the container.
    if (getSupportFragmentManager().findFragmentById(R.id.fragment) == null) {
      // A server error shows NewVersionFragment in place of the search form.
      if (App.hasServerError()) {
        showFragment(NewVersionFragment.class, null, false);
      } else {
        open(searchRoute);
      }
      // The drawer opens by itself only on the first start ever, as the stored preference records.
      if (!App.getCommonPrefs().isMenuShownOnFirstStart()) {
        drawer.openDrawer(GravityCompat.START);
        App.getCommonPrefs().setMenuShownOnFirstStart();
      }
    }
  }

  /**
   * Drawer header by auth state: the profile when logged in, the login button otherwise.
   */
  private void updateHeader() {
    // The old header view is removed, and the account list always starts hidden with a new header.
    ViewGroup header = (ViewGroup) findViewById(R.id.drawer_header);
    header.removeAllViews();
    accountMenuShown = false;
    if (App.isAuthorized()) {
      AuthorizationManager manager = App.getAuthManager();
      ProfileView profile = new ProfileView(this);
      profile.setName(manager.getFullName());
      profile.setEmail(manager.storage.getLastEmail());
      Photo2 avatar = manager.getAvatar();
      // Passes null when the avatar has no photo URL.
      profile.setAvatar(AuthorizationManager.hasPhotoUrl(avatar) ? avatar.url : (String) null);
      profile.setAccountDataVisibilityChangedListener(new AccountMenuListener());
      header.addView(profile);
    } else {
      NoAuthView noAuth = new NoAuthView(this);
      noAuth.setAuthButtonClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          drawer.closeDrawer(GravityCompat.START);
          // hide opens the login route.
          hide();
        }
      });
      header.addView(noAuth);
    }
    updateDrawerItems();
  }

  /**
   * Both lists are rebuilt together so that their indexes stay aligned; reload then checks the
   * item again.
   */
  private void updateDrawerItems() {
    shownRoutes.clear();
    drawerAdapter.clear();
    if (accountMenuShown) {
      // In place of the routes only logout is listed, and shownRoutes stays empty.
      drawerAdapter.add(getString(R.string.root_logout));
    } else {
      for (NavigationParams route : routes) {
        if (route.condition == null || route.condition.check()) {
          shownRoutes.add(route);
          drawerAdapter.add(route.title);
        }
      }
    }
    reload();
  }

  private void notifyListeners() {
    // A copy: listeners remove themselves in onHidden.
    for (PanelView.PanelListener panelListener : new ArrayList<>(listeners))
      panelListener.onHidden();
  }

  @Override protected final void setupActionBar() {
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // The home button is what opens the drawer through the toggle.
    getSupportActionBar().setHomeButtonEnabled(true);
  }

  @Override protected final boolean isRootScreen() {
    // CommonActivity then leaves Up to this class's onOptionsItemSelected instead of finishing.
    return true;
  }

  // AdvertListView

  @Override public final void showAdverts(List<AdvShort> list, RubricParams r) {
    // The advert list goes on the back stack, so back returns to the caller.
    showFragment(AdsListFragment.class, AdsListFragment.createArguments(list, r), true);
  }

  @Override public final void showRubric(RubricParams rubric) {
    // Results of the whole rubric with no parameters, in list view.
    showResults(rubric, null, null, 1, 1, 1);
  }

  /**
   * Results of the saved query with this id.
   */
  @Override public final void showAdvertAt(RubricParams r, long queryId, int mode) {
    Params params = new Params();
    // The saved query is passed by id alone: queryId 42 gives params with "query" = 42, type 2 and
    // viewType 1, so the results open as a list.
    params.addLong("query", queryId);
    showResults(r, params, null, 2, mode, 1);
  }

  @Override public final void showParams(RubricParams r, Params params, ParamsDesc desc, int mode) {
    // Same as hideParams, except viewType 1 opens the list.
    showResults(r, params, desc, 2, mode, 1);
  }

  @Override public final void hideParams(RubricParams r, Params params, ParamsDesc desc, int mode) {
    // viewType 2 opens the results as a map.
    showResults(r, params, desc, 2, mode, 2);
  }

  @Override public final void showAdvert(AdvFull adv, RubricParams rubric) {
    // The editor goes on the back stack, over the current screen.
    showFragment(EditAdvFragment.class, EditAdvFragment.createEditArguments(rubric, adv), true);
  }

  @Override public final void showEmpty() {
    // addRoute has no back-stack flag, so opening it clears the back stack.
    open(addRoute);
  }

  @Override public final void showPage(int mode) {
    // No back stack, so the stack is cleared. An already shown search form gets the mode through
    // checkAuth.
    showFragment(SearchFormFragment.class, SearchFormFragment.createArguments(mode), false);
  }

  // RubricView

  @Override public final void onRubricOpened(RubricParams rubric) {
    // Opened rubric: searchType 2, in list view.
    showResults(rubric, null, null, 1, 2, 1);
  }

  @Override public final void onRubricClosed(RubricParams rubric) {
    // Closed rubric: searchType 3, in list view.
    showResults(rubric, null, null, 1, 3, 1);
  }

  @Override public final void refresh() {
    // Goes to the my-adverts drawer screen and clears the back stack.
    open(myAdsRoute);
  }

  // AdvertCardView

  @Override public final void showShortAdvert(AdvShort adv, RubricParams r) {
    // Opens details only when both advert and rubric are present; otherwise nothing happens.
    if ((adv != null) && (r != null)) {
      Intent intent = new Intent(this, DetailsActivity.class);
      intent.putExtras(DetailsActivity.createArguments(adv.advId, r));
      startActivity(intent);
    }
  }

  @Override public final void showShortAdvertAt(AdvShort adv, RubricParams rubric, int position) {
    // position is not used.
    showShortAdvert(adv, rubric);
  }

  @Override public final void showFullAdvert(AdvFull advert, RubricParams params) {
    Intent intent = new Intent(this, DetailsActivity.class);
    // The arguments are built by AdvListFragment, not by DetailsActivity.createArguments as in
    // showShortAdvert.
    intent.putExtras(AdvListFragment.createArguments(advert, params));
    startActivity(intent);
  }

  // MapView2: the search form, to change the query of the results

  @Override public final void showMapAdverts(int searchType, RubricParams r, long queryId, BoundingBoxE6 box) {
    // The form goes on the back stack, so back returns to the results.
    showFragment(SearchFormFragment.class, SearchFormFragment.createQueryArguments(searchType, r, queryId, box), true);
  }

  @Override public final void showMapFilter(int searchType, RubricParams r, Params params, ParamsDesc desc, BoundingBoxE6 box) {
    showFragment(SearchFormFragment.class,
        SearchFormFragment.createParamsArguments(searchType, r, params, desc, box), true);
  }

  @Override public final void setMapMode(int searchType) {
    // Also on the back stack; an already shown form only gets the new arguments.
    showFragment(SearchFormFragment.class, SearchFormFragment.createArguments(searchType), true);
  }

  @Override public final void refreshNow() {
    // Opens the feedback drawer screen.
    open(feedbackRoute);
  }

  // PanelView

  /**
   * Login finished: the login screen opened over another one is closed, and the listeners hear
   * onHidden.
   */
  @Override public final void setVisible(boolean popBack) {
    if (popBack) {
      // Asynchronous pop of the login entry; the listeners are told in the same call, before it is
      // carried out.
      getSupportFragmentManager().popBackStack();
    }
    notifyListeners();
  }

  @Override public final void bindPanelListener(PanelView.PanelListener holder) {
    // Listeners stay registered until removePanelListener; they are not removed after notifying.
    listeners.add(holder);
  }

  /**
   * Opens the login screen.
   */
  @Override public final void hide() {
    // Opens the login screen even when already logged in; the route's condition only hides the
    // drawer item. In dialog mode login is a DialogActivity because the route has a size;
    // otherwise it goes on the back stack.
    open(loginRoute);
  }

  /**
   * Registers the listener and immediately opens the login screen via hide().
   */
  @Override public final void setPanelListener(PanelView.PanelListener panelListener) {
    bindPanelListener(panelListener);
    hide();
  }

  @Override public final void removePanelListener(PanelView.PanelListener holder) {
    listeners.remove(holder);
  }

  // ListView2: the drawer

  /**
   * The listener's onLoadMore ends its action mode; it is called when the drawer opens or the
   * screen changes.
   */
  @Override public final void setListListener(ListView2.ListListener listListener) {
    this.listListener = listListener;
  }

  /**
   * true shows the drawer indicator, false the Up arrow.
   */
  @Override public final void setLoading(boolean drawerIndicator) {
    toggle.setDrawerIndicatorEnabled(drawerIndicator);
  }

  /**
   * false locks the drawer closed (map mode), true unlocks it.
   */
  @Override public final void setRefreshing(boolean active) {
    drawer.setDrawerLockMode(active ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
  }

  /**
   * Marks the drawer item and sets the title of the shown screen; the indicator shows when the
   * screen is a drawer item (empty back stack), Up otherwise.
   */
  @Override public final void reload() {
    // drawer is null until initContent, so calls made before the content is built do nothing.
    if (drawer == null) {
      return;
    }
    Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment);
    ListView drawerList = (ListView) findViewById(R.id.drawer_list);
    // Cleared first, so when no route matches (for example on a results screen) no item stays
    // checked and the title is kept.
    drawerList.clearChoices();
    // Nothing is checked while the account list is shown or the container is empty.
    for (int i = 0; !accountMenuShown && current != null && i < shownRoutes.size(); i++) {
      NavigationParams route = shownRoutes.get(i);
      // Grids match by type and other routes by exact class; activity routes never match.
      if (route.activityClass == null && (route.fragmentClass == null
          ? isServicesShown(route, current) : route.fragmentClass == current.getClass())) {
        drawerList.setItemChecked(i, true);
        setTitle(route.title);
      }
    }
    // The indicator shows when the back stack is empty; one entry (for example after showResults)
    // switches it to Up.
    toggle.setDrawerIndicatorEnabled(getSupportFragmentManager().getBackStackEntryCount() == 0);
  }

  @Override public final void clearList() {
  }

  @Override public final void showCount(int count) {
  }

  @Override public final TabLayout getTabLayout() {
    return (TabLayout) findViewById(R.id.tabs);
  }

  @Override public final FloatingActionButton getFab() {
    return (FloatingActionButton) findViewById(R.id.action_button);
  }

  @Override public final FloatingActionPanel getFabPanel() {
    return (FloatingActionPanel) findViewById(R.id.action_panel);
  }

  @Override public final FabVisibilityListener getBinder() {
    if (store == null) {
      store = new FabVisibilityListener();
    }
    return store;
  }

  // ServicesFragment.ServicesProvider

  @Override public final List<ServiceInfo> onHidden() {
    // The services list comes from the app's services config.
    return App.getServicesConfig().getData().getServices();
  }

  @Override public final List<InfoItem> onLoadMore() {
    // The items come from the same config.
    return App.getServicesConfig().getData().getItems();
  }

  @SuppressWarnings("deprecation")
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The result goes to the shown fragment if it takes it: address and city to the add-advert
    // or search form, images to the add-advert or feedback form.
    Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment);
    // The request codes must match the ones the fragments and pickers were started with.
    switch (requestCode) {
      case 4: // city selection
        if (resultCode == Activity.RESULT_OK && current instanceof AddressSelectionView) {
          // A missing extra still delivers null to the fragment, so it can clear its city.
          City city = data != null && data.hasExtra("City") ? (City) data.getParcelableExtra("City") : null;
          ((AddressSelectionView) current).onCitySelected(city);
        }
        break;
      case 3: // address selection
        if (resultCode == Activity.RESULT_OK && current instanceof AddressSelectionView) {
          AddressOption address = data != null && data.hasExtra("address")
              ? (AddressOption) data.getParcelableExtra("address") : null;
          // A missing position is read as 0.
          int position = data != null ? data.getIntExtra("position", 0) : 0;
          ((AddressSelectionView) current).onAddressSelected(address, position);
        }
        break;
      case 1: // images picked
        if (resultCode == Activity.RESULT_OK && current instanceof UriListener) {
          UriListener fragment = (UriListener) current;
          // Multiple selections arrive as ClipData from API 18; items with a null uri are skipped.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && data.getClipData() != null) {
            ClipData clipData = data.getClipData();
            for (int i = 0; i < clipData.getItemCount(); i++) {
              Uri uri = clipData.getItemAt(i).getUri();
              if (uri != null) {
                fragment.onUriPicked(uri);
              }
            }
          } else if (data.getData() != null) {
            fragment.onUriPicked(data.getData());
          }
        }
        break;
      case 2: // photo captured
        if (current instanceof UriListener) {
          // Called for both success and cancel so the fragment can clean up a pending capture.
          ((UriListener) current).onCaptureResult(resultCode == Activity.RESULT_OK);
        }
        break;
    }
  }

  /**
   * Code 6 comes from LocationPermissionChecker (the form's "Nearby" field), which asks at
   * activity level: the answer goes on to the shown fragment.
   */
  @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                   @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment);
    // Only code 6 is forwarded; other codes stop here after super.
    if (requestCode == 6 && current != null) {
      current.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    // The layout brings its own toolbar as the action bar.
    setTheme(R.style.AppTheme_NoActionBar);
    super.onCreate(savedInstanceState);
    // While the data is missing, initContent waits for onAppReady.
    if (isAppReady()) {
      initContent();
    }
  }

  @Override protected final void onAppReady() {
    // super runs first, but with the NoActionBar theme it skips setupActionBar; initContent calls
    // it after setting the toolbar.
    super.onAppReady();
    initContent();
    // onAppReady only runs while the screen is resumed, and onResume skipped bit 4 because the
    // data was missing, so the bit is set here.
    setState(4);
  }

  @Override protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // toggle is null while the data is still loading.
    if (toggle != null) {
      toggle.syncState();
    }
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (toggle != null) {
      toggle.onConfigurationChanged(newConfig);
    }
  }

  @Override protected void onStart() {
    super.onStart();
    // An analytics session per start, ended in onStop.
    FlurryAgent.onStartSession(this);
  }

  @Override protected void onStop() {
    FlurryAgent.onEndSession(this);
    super.onStop();
  }

  @Override public void onResume() {
    super.onResume();
    if (isAppReady()) {
      // Bit 4 needs built content; onAppReady sets it otherwise.
      setState(4);
    }
  }

  @Override public void onPause() {
    super.onPause();
    // Flag 4 marks the resumed state; cleared here so auth callbacks during pause are deferred.
    clearState(4);
  }

  @Override public void onPostResume() {
    super.onPostResume();
    // Runs after fragments resume, when fragment transactions are allowed; cleared so it runs only
    // once.
    if (pendingAction != null) {
      pendingAction.run();
      pendingAction = null;
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // authListener is null when the content was never built.
    if (authListener != null) {
      App.getAuthManager().storage.removeListener(authListener);
    }
    clearState(1);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // The toggle takes home only while its drawer indicator is on.
    if (toggle != null && toggle.onOptionsItemSelected(item)) {
      return true;
    }
    if (item.getItemId() == android.R.id.home) {
      // Up (the indicator is off): the fragment gets first say, otherwise it acts as back.
      BaseFragment f = findFragment(BaseFragment.class);
      // f is null when the container holds a ServicesFragment or nothing.
      if (f == null || !f.onOptionsItemSelected(item)) {
        onBackPressed();
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Closes the drawer, else lets the fragment go back, else pops the back stack, else exits:
   * without fast exit the first press only shows a hint and a second one within the hint's
   * interval exits.
   */
  @Override public void onBackPressed() {
    // Before the content exists drawer is null, so back acts as usual.
    if (!isAppReady()) {
      super.onBackPressed();
      return;
    }
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
      return;
    }
    BaseFragment f = findFragment(BaseFragment.class);
    if (f != null && f.onBackPressed()) {
      return;
    }
    // Pops screens opened with the back-stack flag, such as results, login or the editor.
    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      getSupportFragmentManager().popBackStack();
      return;
    }
    if (App.getCommonPrefs().isFastExit() || !App.getToastThrottle().showThrottled(
        Toast.makeText(this, R.string.root_exit_hint, Toast.LENGTH_SHORT), R.string.root_exit_hint)) {
      finish();
    }
  }

  private final class DrawerItemClickListener implements AdapterView.OnItemClickListener {
    @Override public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      drawer.closeDrawer(GravityCompat.START);
      if (accountMenuShown) {
        // The only account item: log out; the auth listener then swaps the header.
        App.getAuthManager().storage.clearAuth();
      } else {
        // position indexes shownRoutes, which is filled in the same order as the adapter.
        open(shownRoutes.get(position));
      }
    }
  }

  private final class DrawerListener extends DrawerLayout.SimpleDrawerListener {
    @Override public final void onDrawerOpened(View drawerView) {
      // An open drawer ends a running action mode.
      if (listListener != null) {
        listListener.onLoadMore();
      }
    }

    @Override public final void onDrawerClosed(View drawerView) {
      ViewGroup header = (ViewGroup) findViewById(R.id.drawer_header);
      // Either header view is cast to Collapsible and collapsed on every close.
      if (header.getChildCount() > 0) {
        ((Collapsible) header.getChildAt(0)).collapse();
      }
    }
  }

  private final class AccountMenuListener implements ProfileView.AccountDataVisibilityListener {
    @Override public final void onExpanded() {
      accountMenuShown = true;
      // Swaps the route list for the single logout item.
      updateDrawerItems();
    }

    @Override public final void onCollapsed() {
      accountMenuShown = false;
      // Brings the route list back and checks the shown screen again through reload.
      updateDrawerItems();
    }
  }

  private final class AuthListener implements AuthStorage.AuthListener {
    @Override public final void onAuthorized() {
      onAuthChanged(true);
    }

    @Override public final void onUnauthorized() {
      onAuthChanged(false);
    }

    /**
     * Swaps the drawer header; in dialog mode login ran in another activity, so the listeners
     * hear of it here. While not resumed only the latest event's action is kept.
     */
    private void onAuthChanged(final boolean loggedIn) {
      Runnable action = new Runnable() {
        @Override public void run() {
          updateHeader();
          // The queries screen shown follows the login (guest's or account's queries).
          Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment);
          // The queries screen is told about the login change so that it can follow it.
          if (current instanceof QueriesFragment) {
            ((BaseFragment) current).checkAuth(current.getArguments());
          }
          if (loggedIn && dialogMode) {
            notifyListeners();
          }
        }
      };
      if (hasState(4)) {
        // Resumed: the header and fragments may be changed at once.
        action.run();
      } else {
        // Replaces any earlier deferred action. For example, a logout and then a login while
        // paused run only the login action on resume.
        pendingAction = action;
      }
    }
  }
}
