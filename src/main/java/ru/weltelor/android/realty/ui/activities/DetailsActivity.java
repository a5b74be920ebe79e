/*
 * Hosts the advert detail screen. On setup it places a list fragment, built from the intent
 * extras, in the container. It then swaps fragments in the inner slot for editing an advert or
 * signing in, pushing each swap on the back stack. It also routes picker results for city,
 * address, images and photos to whichever supported fragment is shown, and keeps a set of panel
 * listeners. Setup runs in onCreate when the app is already ready, or in onAppReady otherwise. In
 * dialog mode an auth listener defers auth events that arrive while not resumed until
 * onPostResume.
 */
package ru.weltelor.android.realty.ui.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.ViewGroup;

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
import ru.weltelor.android.realty.ui.contract.AdvertListView;
import ru.weltelor.android.realty.ui.contract.ErrorView;
import ru.weltelor.android.realty.ui.contract.FabHolder;
import ru.weltelor.android.realty.ui.contract.ListView2;
import ru.weltelor.android.realty.ui.contract.PanelView;
import ru.weltelor.android.realty.ui.contract.RubricView;
import ru.weltelor.android.realty.ui.fragments.AddAdvFragment;
import ru.weltelor.android.realty.ui.fragments.AdvListFragment;
import ru.weltelor.android.realty.ui.fragments.AuthorizationFragment;
import ru.weltelor.android.realty.ui.fragments.BaseFragment;
import ru.weltelor.android.realty.ui.fragments.EditAdvFragment;
import ru.weltelor.android.realty.ui.fragments.FeedbackFragment;
import ru.weltelor.android.realty.ui.fragments.SearchFormFragment;
import ru.weltelor.android.realty.ui.presenter.DetailsPresenter;
import ru.weltelor.android.realty.ui.views.FloatingActionPanel;
import ru.weltelor.android.utils.library.authorization.model.AuthStorage;
import ru.weltelor.android.utils.library.filepick.UriListener;

public class DetailsActivity extends CommonActivity
    implements FabHolder, PanelView, ErrorView,
    AdvertListView, RubricView, ListView2 {

  /**
   * Made lazily by getBinder and reused after that.
   */
  private FabVisibilityListener store;
  private AuthListener authListener;
  /**
   * Holds one deferred auth action at most; a later auth event overwrites an earlier one that has
   * not run yet.
   */
  private Runnable pendingAction;

  /**
   * A set, so binding the same listener twice keeps one entry and it gets onHidden once per
   * setVisible call.
   */
  private final HashSet<PanelView.PanelListener> listeners = new HashSet<>();

  /**
   * The bundle goes into the intent extras, which showInitialFragment hands unchanged to the list
   * fragment as its arguments.
   */
  public static Bundle createArguments(long advId, RubricParams r) {
    return AdvListFragment.createArguments(advId, r, true, false);
  }

  /**
   * Returns the fragment in R.id.fragment only if it is an instance of cls; an empty slot or
   * another type gives null, so callers can try several types in turn.
   */
  private <T extends BaseFragment> T findFragment(Class<T> cls) {
    Fragment fragment = getSupportFragmentManager()
        .findFragmentById(R.id.fragment);
    if (cls.isInstance(fragment))
      return cls.cast(fragment);
    else
      return null;
  }

  private void showInitialFragment() {
    FragmentManager manager = getSupportFragmentManager();
    // Adds the list fragment only when the container is empty, so a recreated activity keeps the
    // fragment the manager restored instead of stacking a second one.
    if (manager.findFragmentById(R.id.fragment_container) == null) {
      Bundle params = getIntent().getExtras();
      manager.beginTransaction()
          .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
          .replace(R.id.fragment_container,
              Fragment.instantiate(this, AdvListFragment.class.getName(), params)).commit();
    }
  }

  private void registerAuthListener() {
    // Outside dialog mode authListener stays null, which onDestroy checks before unregistering.
    if (dialogMode) {
      authListener = new AuthListener();
      App.getAuthManager().storage.addListener(authListener);
    }
  }

  /**
   * Tries AddAdvFragment first and falls back to FeedbackFragment; with neither shown it returns
   * null and picker results are dropped.
   */
  private UriListener findActiveFragment() {
    UriListener listener = findFragment(AddAdvFragment.class);
    if (listener == null) {
      listener = findFragment(FeedbackFragment.class);
    }
    return listener;
  }

  @Override protected final void setupActionBar() {
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().show();
  }

  @Override
  public final void showAdverts(List<AdvShort> list, RubricParams r) {
    // do nothing
  }

  @Override
  public final void showRubric(RubricParams rubric) {
    // do nothing
  }

  @Override
  public final void showAdvertAt(RubricParams r, long id, int position) {
  }

  @Override
  public final void showParams(RubricParams r, Params params, ParamsDesc desc, int requestCode) {
  }

  /**
   * Opens the edit screen for the advert in the inner slot; the back-stack entry lets back or home
   * return to the previous fragment.
   */
  @Override public final void showAdvert(AdvFull adv, RubricParams rubric) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    fragmentManager
        .beginTransaction()
        .addToBackStack(null)
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        .replace(R.id.fragment, Fragment.instantiate(this, EditAdvFragment.class.getName(),
            EditAdvFragment.createEditArguments(rubric, adv)))
        .commit();
  }

  @Override public final void setPanelListener(PanelView.PanelListener panelListener) {
    // Registers the listener and then immediately starts the sign-in flow through hide.
    bindPanelListener(panelListener);
    hide();
  }

  @Override public final void setListListener(ListView2.ListListener listListener) {
  }

  @Override public final void setVisible(boolean visible) {
    // The flag is not read: every bound listener gets onHidden whether visible is true or false.
    for (PanelView.PanelListener panelListener : listeners)
      panelListener.onHidden();
  }

  @Override protected final void onAppReady() {
    // Sets states 1 and 4, which onCreate and onResume set only when the app is already ready,
    // then runs the same layout, listener and initial-fragment setup that onCreate skipped.
    setState(1);
    setState(4);
    super.onAppReady();
    setContentView(R.layout.details_activity);
    registerAuthListener();
    showInitialFragment();
  }

  /**
   * The edited advert is saved: back to the card, which shows it as saved under its own title.
   */
  @Override public final void onRubricOpened(RubricParams rubricParams) {
    // popBackStack is asynchronous, so the title reset and reload request happen before the
    // previous fragment is actually back on screen.
    getSupportFragmentManager().popBackStack();
    setTitle(R.string.app_name);
    DetailsPresenter.reloadDetails();
  }

  @Override public final void hideParams(RubricParams rubric, Params params, ParamsDesc desc, int requestCode) {
  }

  /**
   * Adds the holder to the listener set; removePanelListener removes it.
   */
  @Override public final void bindPanelListener(PanelView.PanelListener holder) {
    listeners.add(holder);
  }

  @Override public final void setLoading(boolean displayProgress) {
  }

  @Override public final void hide() {
    // In dialog mode, sign-in opens in a separate DialogActivity that is not cancelable, with the
    // auth dialog width and wrap-content height. Otherwise AuthorizationFragment replaces the
    // inner slot with a back-stack entry.
    if (dialogMode) {
      Intent intent = new Intent(this, DialogActivity.class);
      intent.putExtras(DialogActivity.createArguments(AuthorizationFragment.class, null, false,
          getResources().getDimensionPixelSize(R.dimen.dialog_auth_width), ViewGroup.LayoutParams.WRAP_CONTENT));
      startActivity(intent);
    } else {
      getSupportFragmentManager()
          .beginTransaction()
          .addToBackStack(null)
          .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
          .replace(R.id.fragment, Fragment.instantiate(this, AuthorizationFragment.class.getName(),
              AuthorizationFragment.createArguments()))
          .commit();
    }
  }

  @Override public final void onRubricClosed(RubricParams rubricParams) {
    getSupportFragmentManager().popBackStack();
  }

  @Override public final void removePanelListener(PanelView.PanelListener holder) {
    listeners.remove(holder);
  }

  @Override public final void setRefreshing(boolean refreshing) {
  }

  @Override public final void showEmpty() {
  }

  @Override public final void showPage(int page) {
  }

  @Override public final void showCount(int count) {
  }

  @Override public final void refresh() {
  }

  @Override public final void clearList() {
  }

  @Override public final void reload() {
  }

  @Override public final FloatingActionButton getFab() {
    // Looked up on each call; returns null if the current layout has no view with that id.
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

  @SuppressWarnings("deprecation")
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results for request codes not listed here are ignored.
    switch (requestCode) {
      case 4: { // city selection
        // Stays null when an OK result has no City extra; the fragment is still notified, with
        // null.
        City city = null;
        if (resultCode == Activity.RESULT_OK) {
          if (data != null && data.hasExtra("City")) {
            city = data.getParcelableExtra("City");
          }
          // The add-advert form is preferred; the search form is tried only when the add form is
          // not the current fragment.
          AddressSelectionView view = findFragment(AddAdvFragment.class);
          if (view == null) {
            view = findFragment(SearchFormFragment.class);
          }
          if (view != null) {
            view.onCitySelected(city);
          }
        }
      }
      break;
      case 3: { // address selection
        AddressOption address = null;
        // Defaults to 0 when the result carries no position extra.
        int position = 0;
        if (resultCode == Activity.RESULT_OK) {
          if (data != null) {
            if (data.hasExtra("address")) {
              address = data.getParcelableExtra("address");
            }
            if (data.hasExtra("position")) {
              position = data.getIntExtra("position", 0);
            }
          }
          AddressSelectionView view = findFragment(AddAdvFragment.class);
          if (view == null) {
            view = findFragment(SearchFormFragment.class);
          }
          if (view != null) {
            view.onAddressSelected(address, position);
          }
        }
      }
      break;
      case 1: { // images picked
        if (resultCode == Activity.RESULT_OK) {
          UriListener fragment = findActiveFragment();
          if (fragment != null) {
            // From API 18, multiple selections arrive as ClipData and each non-null URI is passed
            // on separately, so picking three images gives three onUriPicked calls. Otherwise the
            // single URI from getData is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                data.getClipData() != null) {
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
        }
      }
      break;
      case 2: { // photo captured
        // Unlike the other cases, the fragment is told the outcome even on cancel, as false.
        UriListener fragment = findActiveFragment();
        if (fragment != null) {
          fragment.onCaptureResult(resultCode == Activity.RESULT_OK);
        }
      }
      break;
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When the app is not ready yet, all setup is left to onAppReady.
    if (isAppReady()) {
      setContentView(R.layout.details_activity);
      registerAuthListener();
      showInitialFragment();
      setState(1);
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    if (authListener != null) {
      App.getAuthManager().storage.removeListener(authListener);
    }
    // Clears the state 1 that onCreate or onAppReady set.
    clearState(1);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      // Home goes to the current fragment first; if it does not consume the event, the back stack
      // is popped, or the activity finishes when the stack is empty. Either way the event counts
      // as handled.
      case android.R.id.home: {
        BaseFragment f = findFragment(BaseFragment.class);
        if (f == null || !f.onOptionsItemSelected(item)) {
          boolean isEmpty = getSupportFragmentManager().getBackStackEntryCount() == 0;
          if (!isEmpty) {
            getSupportFragmentManager().popBackStack();
          } else {
            finish();
          }
          handled = true;
        } else {
          handled = true;
        }
      }
      break;
      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override public void onPause() {
    super.onPause();
    if (isAppReady() && hasState(4)) {
      clearState(4);
    }
  }

  @Override public void onPostResume() {
    super.onPostResume();
    // Runs the auth action that was deferred while not resumed, then clears it so it runs only
    // once.
    if (pendingAction != null) {
      pendingAction.run();
      pendingAction = null;
    }
  }

  @Override public void onResume() {
    super.onResume();
    if (isAppReady()) {
      // State 4 is set here and cleared in onPause, so it marks the resumed period that
      // AuthListener checks before deferring.
      setState(4);
    }
  }

  /**
   * While state 4 is present, auth events are ignored here; otherwise an action is stored in
   * pendingAction for onPostResume.
   */
  private final class AuthListener implements AuthStorage.AuthListener {
    @Override public final void onAuthorized() {
      if (!hasState(4)) {
        // After sign-in, the deferred action notifies every panel listener through setVisible.
        pendingAction = new Runnable() {
          @Override public void run() {
            setVisible(false);
          }
        };
      }
    }

    @Override public final void onUnauthorized() {
      if (!hasState(4)) {
        // The stored action is empty, but it still replaces a pending authorized action, so
        // signing out before resuming cancels that onHidden notification.
        pendingAction = new Runnable() {
          @Override public void run() {
          }
        };
      }
    }
  }
}
