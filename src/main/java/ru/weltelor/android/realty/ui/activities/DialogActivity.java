/*
 * Hosts one fragment inside a dialog-styled activity, with the fragment named by class in the
 * launching intent. It turns the callbacks of the screens it implements into activity results or
 * navigation. Params chosen on a search form go back to the caller as result extras and the dialog
 * closes. Tapping a short advert opens DetailsActivity, while refreshNow and setVisible close the
 * dialog. City and address picker results reach the hosted fragment only when it is a search form.
 */
package ru.weltelor.android.realty.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.location.AddressOption;
import ru.weltelor.android.realty.app.location.City;
import ru.weltelor.android.realty.model.objects.AdvFull;
import ru.weltelor.android.realty.model.objects.AdvShort;
import ru.weltelor.android.realty.model.objects.ParamsDesc;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.contract.AddressSelectionView;
import ru.weltelor.android.realty.ui.contract.AdvertCardView;
import ru.weltelor.android.realty.ui.contract.AdvertListView;
import ru.weltelor.android.realty.ui.contract.ErrorView;
import ru.weltelor.android.realty.ui.contract.ListView2;
import ru.weltelor.android.realty.ui.contract.PanelView;
import ru.weltelor.android.realty.ui.contract.Refreshable;
import ru.weltelor.android.realty.ui.contract.TabLayoutHolder;
import ru.weltelor.android.realty.ui.fragments.BaseFragment;
import ru.weltelor.android.realty.ui.fragments.SearchFormFragment;
import ru.weltelor.android.utils.library.view.EmptyView;

public class DialogActivity extends CommonDialogActivity
    implements TabLayoutHolder, PanelView, ErrorView,
    AdvertListView, ListView2, AdvertCardView, Refreshable {

  /**
   * @param cls - fragment class
   * @param bundle - fragment args
   * @param cancelable - is cancelable
   * @param width - dialog width
   * @param height - dialog height
   * @return Bundle with params
   */
  public static Bundle createArguments(Class<? extends BaseFragment> cls, Bundle bundle,
                                       boolean cancelable, int width, int height) {
    // Starts from the bundle buildDialogArguments makes from the size and cancelable flag, then
    // adds the fragment class name under "cls" and its arguments under "args"; onCreate reads both
    // keys back.
    Bundle args = buildDialogArguments(width, height, cancelable);
    args.putString("cls", cls.getName());
    args.putParcelable("args", bundle);
    return args;
  }

  /**
   * Returns the hosted fragment only if it is an instance of cls, otherwise null.
   */
  private <T extends BaseFragment> T findFragment(Class<T> cls) {
    Fragment fragment = getSupportFragmentManager()
        .findFragmentById(R.id.fragment_container);
    if (cls.isInstance(fragment))
      return cls.cast(fragment);
    else
      return null;
  }

  @Override protected final void setupActionBar() {
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override public final void showError(long code, String message) {
  }

  @Override public final void showErrorIn(long code, EmptyView emptyView, String message) {
  }

  @Override
  public final void showAdverts(List<AdvShort> list, RubricParams r) {
    // do nothing
  }

  @Override public final void showRubric(RubricParams r) {
    // do nothing
  }

  @Override
  public final void showAdvertAt(RubricParams r, long id, int position) {
  }

  @Override
  public final void showParams(RubricParams r, Params p, ParamsDesc d, int i) {
    // Packs the rubric, filter params, description and request code under "rubric", "filter",
    // "desc" and "type", returns them with RESULT_OK and closes, so the caller receives them in
    // onActivityResult.
    Intent intent = new Intent();
    intent.putExtra("rubric", r);
    intent.putExtra("filter", p);
    intent.putExtra("desc", d);
    intent.putExtra("type", i);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  @Override public final void showAdvert(AdvFull adv, RubricParams r) {
  }

  @Override public final void showShortAdvert(AdvShort adv, RubricParams r) {
    // Does nothing if either argument is null; otherwise opens DetailsActivity with arguments
    // built from the advert id and rubric.
    if ((adv != null) && (r != null)) {
      Intent intent = new Intent(this, DetailsActivity.class);
      intent.putExtras(DetailsActivity.createArguments(adv.advId, r));
      startActivity(intent);
    }
  }

  @Override public final void showShortAdvertAt(AdvShort adv, RubricParams rubric, int position) {
  }

  @Override public final void setPanelListener(PanelView.PanelListener panelListener) {
  }

  @Override public final void setListListener(ListView2.ListListener listListener) {
  }

  @Override public final void setVisible(boolean visible) {
    // Any call closes the dialog, whatever the flag.
    finish();
  }

  @Override public final void hideParams(RubricParams rubric, Params params, ParamsDesc desc, int requestCode) {
    // Handled the same as showParams, so both paths return the chosen params and finish.
    showParams(rubric, params, desc, requestCode);
  }

  @Override public final void showFullAdvert(AdvFull advert, RubricParams params) {
    // do nothing
  }

  @Override public final void bindPanelListener(PanelView.PanelListener holder) {
  }

  @Override public final void setLoading(boolean displayProgress) {
  }

  @Override public final void hide() {
  }

  @Override public final void removePanelListener(PanelView.PanelListener holder) {
  }

  @Override public final void setRefreshing(boolean refreshing) {
  }

  @Override public final void showEmpty() {
  }

  @Override public final void showPage(int page) {
  }

  @Override public final void showCount(int count) {
  }

  @Override public final TabLayout getTabLayout() {
    return (TabLayout) findViewById(R.id.tabs);
  }

  @Override public final void refreshNow() {
    // Finishes with RESULT_OK and no data intent, so the caller sees only the result code.
    setResult(Activity.RESULT_OK);
    finish();
  }

  @Override public final void clearList() {
  }

  @Override public final void reload() {
  }

  @SuppressWarnings("deprecation")
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only city and address results are handled, and only when the hosted fragment is a search
    // form; other codes are ignored.
    switch (requestCode) {
      case 4: { // city selection
        City city = null;
        if (resultCode == Activity.RESULT_OK) {
          // An OK result without a City extra still notifies the search form, with null.
          if (data != null && data.hasExtra("City")) {
            city = data.getParcelableExtra("City");
          }
          AddressSelectionView view = findFragment(SearchFormFragment.class);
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
          AddressSelectionView view = findFragment(SearchFormFragment.class);
          if (view != null) {
            view.onAddressSelected(address, position);
          }
        }
      }
      break;
    }
  }

  @SuppressWarnings("unchecked")
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When the app is not ready, no layout or fragment is set up here.
    if (isAppReady()) {
      setContentView(R.layout.common_fragment);
      Bundle originArgs = getIntent().getExtras();
      String classname = originArgs.getString("cls");
      Bundle arguments = originArgs.getBundle("args");
      Class<? extends BaseFragment> cls;
      try {
        cls = (Class<? extends BaseFragment>) getClassLoader().loadClass(classname);
      } catch (ClassNotFoundException e) {
        // If the named class cannot be loaded, the dialog closes at once without showing anything.
        finish();
        return;
      }
      FragmentManager manager = getSupportFragmentManager();
      Fragment fragment = manager.findFragmentById(R.id.fragment_container);
      // Builds the fragment only when the container is empty, so after recreation the restored
      // fragment is kept.
      if (fragment == null) {
        // Fragment.instantiate creates the class by name and attaches the "args" bundle from the
        // intent as its arguments.
        fragment = cls.cast((BaseFragment) Fragment.instantiate(this, cls.getName(), arguments));
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, fragment, null);
        fragmentTransaction.commit();
      }
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    if (!isAppReady()) return;
  }
}
