/*
 * Lets the user find a city by typing its name. A pick returns it to the caller as the "City"
 * extra; the reset item returns RESULT_OK with no extra. Each text change of two or more
 * characters starts a SearchTask through the location library's repository. Results come back
 * through the AddressPresenter.AddressView callbacks, and showSubordinates fills the list. The
 * presenter is kept in the app's presenter registry under "CityActivity". The typed query and the
 * last suggestions survive recreation through the saved state. While the app data is still
 * loading, the layout, presenter and menu are built only in onAppReady. State bit 1 marks built
 * views and bit 2 a started screen.
 */
package ru.weltelor.android.realty.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.weltelor.android.location.library.core.inline.task.SearchParams;
import ru.weltelor.android.location.library.core.inline.task.SearchTask;
import ru.weltelor.android.location.library.inline.InlineRepository;
import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.app.location.City;
import ru.weltelor.android.realty.helpers.SearchViewStyler;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.presenter.AddressPresenter;
import ru.weltelor.android.realty.ui.views.NonErasableSearchView;
import ru.weltelor.android.utils.library.ObjectUtils;
import ru.weltelor.android.utils.library.view.EmptyView;

// диалог выбора города
public class CityActivity extends CommonDialogActivity implements AddressPresenter.AddressView {
    private CityAdapter adapter;
    private AddressPresenter presenter;
    private EmptyView emptyView;

    /**
     * Current search text: written on every change, saved in the instance state, and put back into
     * the search field when the menu is built.
     */
    private String query = "";
    private String hint = "";
    private String prompt = "";
    /**
     * Read from the extras; when true the menu has no reset item, so picking a city is the only
     * way to return a result.
     */
    private boolean important = false;
    /**
     * The last cities delivered, set by showDistricts and showCities. It is null at first and
     * again once the query is shorter than two characters. It is saved in the instance state and
     * shown again by initViews.
     */
    private ArrayList<City> suggestions = null;

    /**
     * @param flag - form field the city is picked for
     * @param cityHint - hint of the search field
     * @param cityPrompt - message shown before the user types
     * @param important - the city cannot be reset
     */
    public static Bundle createExtras(String flag, String cityHint, String cityPrompt, boolean important,
                                      int dialogWidth, int dialogHeight, boolean dialogModal) {
        // The keys written here must match the ones read in onCreate.
        Bundle bundle = CommonDialogActivity.buildDialogArguments(dialogWidth, dialogHeight, dialogModal);
        bundle.putString("flag", flag);
        bundle.putString("hint", cityHint);
        bundle.putString("prompt", cityPrompt);
        bundle.putBoolean("important", important);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing key gives a null hint or prompt, which TextUtils.isEmpty treats as empty, so
        // the R.string.city_hint default is used.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            hint = bundle.getString("hint");
            prompt = bundle.getString("prompt");
            important = bundle.getBoolean("important");
        }

        // Read before initViews so that the restored suggestions are shown again without a new
        // search.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString("query");
            suggestions = savedInstanceState.getParcelableArrayList("suggestions");
        }

        // While CommonActivity still shows its loading view, nothing is built here; the layout,
        // views and state bit 1 come in onAppReady instead.
        if (isAppReady()) {
            setContentView(R.layout.common_filterable_list);
            initViews();
            setState(1);
        }
    }

    @Override
    protected void onAppReady() {
        setState(1);
        setState(2);
        super.onAppReady();
        // The layout replaces CommonActivity's loading view. presenter.onResume must follow
        // initViews, because initViews is where the presenter is fetched and bound to this view.
        setContentView(R.layout.common_filterable_list);
        initViews();
        presenter.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // presenter is null until initViews has run, so it is resumed only on a ready screen.
        if (isAppReady()) {
            presenter.onResume();
            setState(2);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Bit 2 is set in onStart and cleared here, so it is set only while the screen is started.
        if (isAppReady() && hasState(2)) {
            clearState(2);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Bit 1 is set only after the views were built, so a screen destroyed while still loading
        // has no presenter to detach.
        if (isAppReady() && hasState(1)) {
            // The presenter outlives the activity in the app cache; a new instance after a
            // configuration change gets it back.
            presenter.view = null;
            if (isFinishing()) {
                // Only when the screen is leaving for good: the pending lookup is cancelled and
                // the presenter leaves the registry, so the next opening starts with a new one.
                AddressPresenter.cancelPending();
                App.getPresenterRegistry().removePresenter("CityActivity");
            }
            clearState(1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // query and suggestions are saved only once the content exists; a screen that is still
        // loading keeps nothing.
        if (isAppReady()) {
            outState.putString("query", query);
            outState.putParcelableArrayList("suggestions", suggestions);
        }
    }

    private void initViews() {
        // The key must match the one removePresenter uses in onDestroy.
        presenter = App.getPresenterRegistry().getPresenter("CityActivity", AddressPresenter.getFactory());

        emptyView = (EmptyView) findViewById(R.id.empty);
        // The prompt is the first text of the empty list; restored suggestions further down
        // replace it.
        showPrompt();

        adapter = new CityAdapter(this);
        ListView listView = (ListView) findViewById(R.id.list);
        // The list shows emptyView whenever the adapter has no cities. So the prompt, loading,
        // offline and failure messages appear only while the list is empty.
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener());

        presenter.view = this;

        // Restored suggestions are shown at once, even an empty list; an empty one shows the
        // R.string.empty message.
        if (suggestions != null) {
            showSubordinates(suggestions);
        }
    }

    private void showPrompt() {
        // An empty or null prompt falls back to R.string.city_hint.
        emptyView.showEmpty(!TextUtils.isEmpty(prompt) ? prompt : getString(R.string.city_hint));
    }

    /**
     * Starts the lookup of the region's cities matching the text, unless one is running.
     */
    private void searchCity(String text) {
        // Offline, no task starts and onDataChanged puts up the offline message.
        if (App.getConnectionMonitor().checkOnline(false)) {
            // The loading indicator is shown even when a running task means this text is not
            // searched.
            onRefresh();
            InlineRepository repository = App.getLocationLoader().inlineTask;
            if (!ObjectUtils.isRunning(repository.districtTask)) {
                repository.districtTask = new SearchTask();
                // The task reports to repository.cityListener, not to this activity.
                repository.districtTask.execute(new SearchParams(repository.inlineService,
                        repository.cityListener, App.getDictionaryStore().defaultFlags, text, ""));
            }
        } else {
            onDataChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // There is no menu before the app data is loaded. CommonActivity.onAppReady invalidates
        // the menu, so this method runs again once the screen is ready.
        if (isAppReady() && !isFinishing()) {
            SearchView searchView = new NonErasableSearchView(getSupportActionBar().getThemedContext());
            searchView.setQueryHint(!TextUtils.isEmpty(hint) ? hint : getString(R.string.city_hint));
            // The listener is attached only on the next line, so putting back the restored text
            // does not fire onQueryTextChange or start a search.
            searchView.setQuery(query, false);
            searchView.setOnQueryTextListener(new SearchQueryListener());
            SearchViewStyler.styleSearchView(searchView);

            // Item id 2 has no case in onOptionsItemSelected; only id 1, the reset item, is
            // handled there.
            MenuItem searchItem = menu
                    .add(Menu.NONE, 2, Menu.NONE, R.string.ab_search)
                    .setIcon(R.drawable.ic_search_white_24dp);
            MenuItemCompat.setActionView(searchItem, searchView);
            MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            // Expanded at once, so the search field is open as soon as the screen appears.
            MenuItemCompat.expandActionView(searchItem);

            // Сброс города, если он не обязателен
            if (!important) {
                MenuItem clearMenuItem = menu
                        .add(Menu.NONE, 1, Menu.NONE, R.string.address_default)
                        .setIcon(R.drawable.ic_cancel_white_24dp);
                MenuItemCompat.setShowAsAction(clearMenuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
            }
            return super.onCreateOptionsMenu(menu);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1: // сброс: пустой результат
                // No intent is set. RootActivity reads the missing "City" extra as null and passes
                // null to onCitySelected, which clears the city.
                setResult(RESULT_OK);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_city);
    }

    private void acceptCity(City city) {
        Intent intent = new Intent();
        // "City" is the key RootActivity reads for request code 4.
        intent.putExtra("City", city);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onDataChanged() {
        emptyView.showEmpty(getString(R.string.offline));
    }

    @Override
    public void onItemRemoved(long errorCode) {
        // The error code is not read; every failure shows the same message.
        emptyView.showEmpty(getString(R.string.city_load_failed));
    }

    @Override
    public void onRefresh() {
        // Empty text, so only the loading indicator shows.
        emptyView.showLoading("");
    }

    @Override
    public void showDistricts(ArrayList<City> districts) {
        // Only stored, for the saved state; the list changes only through showSubordinates.
        suggestions = districts;
    }

    @Override
    public void showCities(ArrayList<City> cities) {
        // Only stored, like showDistricts; nothing is shown here.
        suggestions = cities;
    }

    @Override
    public void showSubordinates(ArrayList<City> subordinates) {
        // The empty message replaces the loading indicator, because the cleared list below shows
        // emptyView.
        if (subordinates.isEmpty()) {
            emptyView.showEmpty(getString(R.string.empty));
        }
        // The whole list is replaced, so cities from an earlier query never stay mixed in.
        adapter.cities.clear();
        adapter.cities.addAll(subordinates);
        adapter.notifyDataSetChanged();
    }

    private final class CityAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        final ArrayList<City> cities = new ArrayList<>();

        private CityAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return cities.size();
        }

        @Override
        public Object getItem(int position) {
            return cities.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so an id changes whenever the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. Both texts are set on every call so that a reused row shows the
            // new city.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_address, parent, false);
            }
            City city = cities.get(position);
            ((TextView) convertView.findViewById(R.id.address_main)).setText(city.name);
            ((TextView) convertView.findViewById(R.id.address_add)).setText(TextUtils.join(", ", city.parents));
            return convertView;
        }
    }

    private final class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list has no header rows, so position indexes cities directly.
            acceptCity(adapter.cities.get(position));
        }
    }

    private final class SearchQueryListener implements SearchView.OnQueryTextListener {
        @Override
        public boolean onQueryTextSubmit(String text) {
            // false leaves the submit key to SearchView's default handling; the search already
            // follows every text change.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            query = newText;
            // Pending presenter work is cancelled on every change, before deciding whether to
            // search.
            AddressPresenter.cancelPending();
            // Поиск начинается с двух символов
            if (newText.length() >= 2) {
                searchCity(newText);
            } else {
                // suggestions is cleared too, so a recreation at this point shows the prompt and
                // not an old list.
                suggestions = null;
                adapter.cities.clear();
                adapter.notifyDataSetChanged();
                showPrompt();
            }
            // true marks the change as handled.
            return true;
        }
    }
}
