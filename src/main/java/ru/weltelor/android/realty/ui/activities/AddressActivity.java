/*
 * Lets the user pick an address from suggestions loaded while typing into an expanded search
 * field, and hands the pick back to the caller as an activity result. Launch extras written by
 * buildArguments set up the search: address type, whether a house is needed, parent area, rubric
 * and form key. The query, the chosen option and the last suggestion list are kept in the saved
 * state. A search starts a ResolveTask on the shared location repository. The InlineAddressView
 * callbacks (showAddresses, onRefresh, onDataChanged, onItemRemoved) then update the list and the
 * empty view. The presenter and views are set up only once the app is ready, either in onCreate or
 * later in onAppReady.
 */
package ru.weltelor.android.realty.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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
import android.widget.Toast;

import java.util.ArrayList;

import ru.weltelor.android.location.library.inline.InlineRepository;
import ru.weltelor.android.location.library.core.inline.task.ResolveParams;
import ru.weltelor.android.location.library.core.inline.task.ResolveTask;
import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.app.format.AdvFormatter;
import ru.weltelor.android.realty.app.location.AddressOption;
import ru.weltelor.android.realty.helpers.SearchViewStyler;
import ru.weltelor.android.realty.model.objects.RubricPath;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.presenter.InlineAddressPresenter;
import ru.weltelor.android.realty.ui.views.NonErasableSearchView;
import ru.weltelor.android.utils.library.ObjectUtils;
import ru.weltelor.android.utils.library.view.EmptyView;

// диалог выбора адреса
public class AddressActivity extends CommonDialogActivity implements InlineAddressPresenter.InlineAddressView {
    /**
     * Holds its own copy of the shown suggestions; stays null until initViews runs, which
     * onSaveInstanceState checks.
     */
    private AddressAdapter adapter;
    private InlineAddressPresenter presenter;
    private ListView listView;
    private EmptyView emptyView;

    // служебные переменные их заполнения

    private int formKey, position;
    /**
     * Built only when the rubric extra is non-empty; searchAddress reads its section and
     * subsection for form keys 1 and 2.
     */
    private RubricPath rubric;
    /**
     * The current query. It is updated on every text change and on item click, and is used for
     * highlighting and for restoring the search.
     */
    private String startAddress = "", typeIn = "";
    private String hint = "";
    private boolean important = false;
    /**
     * Falls back to the dictionary store's defaultFlags when the launch extra is empty.
     */
    private String parentAddress;
    private boolean withoutHouse;
    /**
     * The option that acceptAddress returns. Every query change resets it to null, so it is only
     * set between a list click and the next edit.
     */
    private AddressOption chosenAddress;
    /**
     * The list last passed to showAddresses, kept by reference for the saved state; null means
     * nothing has been loaded yet.
     */
    private ArrayList<AddressOption> suggestions = null;

    // построение аргументов

    public static Bundle buildArguments(String startAddressLine, String typeIn, boolean withoutHouse, String hint, boolean important, int position, String parent, String rubric, int formKey, int dialogWidth, int dialogHeight, boolean dialogModal) {
        // Every key written here is read back under the same name in onCreate, so both places must
        // change together; dialog size and modality are put first by the base class helper.
        Bundle bundle = CommonDialogActivity.buildDialogArguments(dialogWidth, dialogHeight, dialogModal);
        bundle.putString("startAddressLine", startAddressLine);
        bundle.putString("typeIn", typeIn);
        bundle.putBoolean("withoutHouse", withoutHouse);
        bundle.putString("hint", hint);
        bundle.putBoolean("important", important);
        bundle.putInt("position", position);
        bundle.putString("parent", parent);
        bundle.putString("rubric", rubric);
        bundle.putInt("formKey", formKey);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            startAddress = bundle.getString("startAddressLine");
            typeIn = bundle.getString("typeIn");
            withoutHouse = bundle.getBoolean("withoutHouse");
            hint = bundle.getString("hint");
            important = bundle.getBoolean("important");

            // подстраиваем рубрику под текущий пользовательский регион, если это необходимо
            String rub = bundle.getString("rubric");
            if (!TextUtils.isEmpty(rub)) {
                // The rubric is rebuilt against the region currently chosen in the app settings,
                // not the one the caller had.
                rubric = new RubricPath(rub, App.getAppSettings().getRegion());
            }

            // An empty or missing parent is replaced by defaultFlags, so searchAddress always
            // receives a parent value here.
            parentAddress = bundle.getString("parent");
            if (TextUtils.isEmpty(parentAddress)) {
                parentAddress = App.getDictionaryStore().defaultFlags;
            }

            formKey = bundle.getInt("formKey");
            position = bundle.getInt("position");
        }

        // Если это восстановление состояния
        if (savedInstanceState != null) {
            // Saved values are read after the extras, so the query typed before recreation
            // replaces the launch query.
            startAddress = savedInstanceState.getString("startAddressLine");
            chosenAddress = savedInstanceState.getParcelable("chosenAddress");
            suggestions = savedInstanceState.getParcelableArrayList("suggestions");
        }

        // When the app is not ready yet, this setup is skipped and onAppReady repeats the layout,
        // presenter and view steps.
        if (isAppReady()) {
            setContentView(R.layout.common_filterable_list);

            initPresenter();
            initViews();

            // onDestroy touches the presenter only when flag 1 is set, so the flag is set only
            // after initPresenter has run.
            setState(1);
        }
    }

    @Override
    protected void onAppReady() {
        setState(1);
        setState(2);
        super.onAppReady();
        setContentView(R.layout.common_filterable_list);
        initPresenter();
        initViews();
        // onStart does nothing while the app is not ready, so the resume and the search restore it
        // would have done are done here.
        presenter.onResume();

        restoreSearch();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isAppReady()) {
            presenter.onResume();

            // After a restart, a query that has no restored suggestions is searched again.
            restoreSearch();

            setState(2);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Flag 2 marks the started period between onStart and onStop.
        if (isAppReady() && hasState(2)) {
            clearState(2);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Уничтожаем все запросы от этого презентера
        if (isAppReady() && hasState(1)) {
            // The activity is detached from the cached presenter on every destroy, so late
            // callbacks can't reach a dead view.
            presenter.view = null;
            // Only a final close drops the observer, the pending suggestion request and the
            // registry entry. On recreation, initPresenter gets the same presenter back from the
            // registry.
            if (isFinishing()) {
                App.getLocationLoader().inlineTask.districtNotifier.deleteObserver(presenter);
                InlineAddressPresenter.cancelInlineSuggest();
                // уничтожаем кэш презентера, только если окончательно уничтожается адресное окно
                App.getPresenterRegistry().removePresenter("AddressActivity");
            }

            clearState(1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (isAppReady()) {
            // The suggestion list is saved only once initViews has created the adapter.
            outState.putString("startAddressLine", startAddress);
            outState.putParcelable("chosenAddress", chosenAddress);

            if (adapter != null) {
                outState.putParcelableArrayList("suggestions", suggestions);
            }
        }
    }

    /**
     * The registry returns the presenter cached under this key, or makes one with the given
     * factory, so it survives recreation until onDestroy removes it.
     */
    private void initPresenter() {
        // Получаем из кэша приложения выданный с прошлого раза презентер
        presenter = App.getPresenterRegistry().getPresenter("AddressActivity", InlineAddressPresenter.getFactory());
    }

    private void initViews() {
        emptyView = (EmptyView) findViewById(R.id.empty);
        // The start hint is shown first; the branches below may replace it with restored results
        // or the accept message.
        showMessage(R.string.address_start_msg);

        adapter = new AddressAdapter(this);
        listView = (ListView) findViewById(R.id.list);
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener());
        listView.setDivider(new ColorDrawable(ContextCompat.getColor(this, R.color.basic_light_gray)));
        listView.setDividerHeight(getResources().getDimensionPixelOffset(R.dimen.divider_height));

        // This must be set before any search, because searchAddress reports through
        // presenter.view.
        presenter.view = this;

        // восстановить адреса и поиск
        if (suggestions != null && startAddress.length() > 0) {
            // Restored suggestions are shown again only when the restored query is non-empty.
            showAddresses(suggestions);
        }

        if (chosenAddress != null) {
            // A restored choice wins over the list message and prompts the user to confirm.
            showMessage(R.string.address_accept_msg);
        }
    }

    /**
     * Reloads only when nothing was restored but a query exists. A restored list, even an empty
     * one, is not fetched again.
     */
    private void restoreSearch() {
        // В случае, если в строке поиска что-то есть и нет подсказок - выполняем их загрузку
        if (suggestions == null && startAddress.length() > 0) {
            searchAddress(startAddress);
        }
    }

    /**
     * The search region depends on the form key. Key 3 uses the parent address. Keys other than 1
     * and 2 use defaultFlags. Keys 1 and 2 use the parent only for residential rubrics with
     * subsection new or secondary. Example: form key 2 with residential/secondary searches under
     * parentAddress, while residential with another subsection falls back to defaultFlags.
     */
    private void searchAddress(String str) {
        //Поиск адреса
        // регион поиска зависит от формы и рубрики
        String region = formKey == 3 ? parentAddress
                : formKey != 1 && formKey != 2 ? App.getDictionaryStore().defaultFlags
                : rubric.section.equals("residential") && (rubric.subsection.equals("new") || rubric.subsection.equals("secondary"))
                        ? parentAddress
                        : App.getDictionaryStore().defaultFlags;
        if (App.getConnectionMonitor().checkOnline(false)) {
            // Switches the empty view to loading before the request, so the old message isn't left
            // on screen.
            presenter.view.onRefresh();
            if (!App.getLocationLoader().isAddressRunning()) {
                InlineRepository repository = App.getLocationLoader().inlineTask;
                // запускаем загрузку подсказок, если она ещё не идёт
                if (!ObjectUtils.isRunning(repository.cityTask)) {
                    // A new task is started only when no address job is running and the previous
                    // city task has finished. A request made while one is in flight is dropped,
                    // not queued.
                    repository.cityTask = new ResolveTask();
                    repository.cityTask.execute(new ResolveParams[]{new ResolveParams(repository.inlineService,
                            repository.districtListener, parentAddress, str, typeIn, withoutHouse, region)});
                }
            }
        } else {
            // Offline, no request is made and the offline message is shown.
            presenter.view.onDataChanged();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isAppReady() && !isFinishing()) {
            // Создание нашего виджета SearchView
            SearchView searchView = new NonErasableSearchView(getSupportActionBar().getThemedContext());
            // A non-empty hint from the caller replaces the default search hint.
            searchView.setQueryHint(!TextUtils.isEmpty(hint) ? hint : getString(R.string.address_hint));
            // The false flag sets the text without submitting it.
            searchView.setQuery(startAddress, false);
            searchView.setOnQueryTextListener(new SearchQueryListener());
            SearchViewStyler.styleSearchView(searchView);

            // Добавление пункта поиска
            MenuItem searchItem = menu
                    .add(Menu.NONE, 1, Menu.NONE, R.string.ab_search)
                    .setIcon(R.drawable.ic_search_white_24dp);
            MenuItemCompat.setActionView(searchItem, searchView);
            MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            // The search field opens already expanded. Collapsing it closes the whole dialog via
            // SearchCollapseListener.
            MenuItemCompat.expandActionView(searchItem);
            MenuItemCompat.setOnActionExpandListener(searchItem, new SearchCollapseListener());

            // Добавление пункта сброса
            if (!important) {
                // The reset item is offered only when the address is not mandatory.
                MenuItem clearMenuItem = menu
                        .add(Menu.NONE, 1, Menu.NONE, R.string.address_default)
                        .setIcon(R.drawable.ic_cancel_white_24dp);
                MenuItemCompat.setShowAsAction(clearMenuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
            }

            // Добавление пункта подтверждения
            MenuItem acceptMenuItem = menu
                    .add(Menu.NONE, 2, Menu.NONE, R.string.address_accept)
                    .setIcon(R.drawable.ic_done_white_24dp);
            MenuItemCompat.setShowAsAction(acceptMenuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

            // Returning false makes the menu stay hidden, which is what happens while the app is
            // not ready or the activity is finishing.
            return super.onCreateOptionsMenu(menu);
        }
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case 1: //Отмена
                // Reset returns a fresh option built with an empty string, whose name is the
                // default-address label, through the same accept path as a real choice.
                chosenAddress = new AddressOption("") {
                    {
                        name = getString(R.string.address_default);
                    }
                };
                acceptAddress();
                return true;
            case 2: //Выбрать
                // This matches acceptAddress's fallback: a single suggestion counts as chosen even
                // without a click.
                if (chosenAddress != null || adapter.getCount() == 1) {
                    acceptAddress();
                } else {
                    // The throttle keeps repeated taps from stacking long toasts.
                    App.getToastThrottle().showThrottled(Toast.makeText(this, "Адрес не выбран", Toast.LENGTH_LONG), Toast.LENGTH_SHORT);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_address);
    }

    private void acceptAddress() {
        // Если пользователь не выбрал адрес, но есть только один в списке - выбираем его
        if (chosenAddress == null && adapter.getCount() == 1) {
            // With no explicit choice and exactly one suggestion, that suggestion is returned.
            chosenAddress = adapter.getAddress(0);
        }

        if (chosenAddress != null) {
            Intent intent = new Intent();
            intent.putExtra("address", chosenAddress);
            // The position from the launch extras is echoed back, so the caller can tell which
            // field asked.
            intent.putExtra("position", position);

            setResult(RESULT_OK, intent);
        } else {
            // With nothing chosen, the result is still OK but carries no address extra.
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onDataChanged() {
        showMessage(R.string.offline);
    }

    @Override
    public void onRefresh() {
        // The empty view shows its loading state with no text; it is visible only while the list
        // is empty.
        emptyView.showLoading("");

    }

    @Override
    public void onItemRemoved(long requestId) {
        // ничего не делаем, если введено меньше 3 символов
        if (startAddress.length() >= 3) {
            // Old results still on screen get a toast so they are not hidden. With an empty list,
            // the error goes into the empty view instead.
            if (adapter.getCount() > 0) {
                Toast.makeText(this, R.string.address_load_failed, Toast.LENGTH_LONG).show();
            } else {
                showMessage(R.string.address_load_failed);
            }
        }
    }

    @Override
    public void showAddresses(ArrayList<AddressOption> addressList) {
        // Kept by reference for the saved state.
        suggestions = addressList;

        showMessage(R.string.address_clean_msg);
        // The elements are copied into the adapter's own list. After this, suggestions and
        // adapter.addresses are separate lists that are cleared separately.
        adapter.addresses.clear();
        adapter.addresses.addAll(addressList);
        adapter.notifyDataSetChanged();

        //перемещаем курсор сверху, для повторного поиска
        listView.setSelectionAfterHeaderView();
    }


    private void showMessage(int messageRes) {
        emptyView.showEmpty(getString(messageRes));
    }


    // класс адаптера

    private final class AddressAdapter extends BaseAdapter {
        /**
         * Created once from the activity context and used for every row.
         */
        private LayoutInflater inflater;
        ArrayList<AddressOption> addresses;

        private AddressAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            addresses = new ArrayList<>();
        }

        public AddressOption getAddress(int position) {
            return addresses.get(position);
        }

        public void clearAddresses() {
            // Replaces the list rather than clearing it, so the list that showAddresses copied
            // from is left alone.
            addresses = new ArrayList<>();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return addresses.size();
        }

        @Override
        public Object getItem(int position) {
            return getAddress(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they are not stable when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AddressViewHolder holder;
            // Recycled rows reuse the holder stored in their tag instead of looking up the views
            // again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_address, parent, false);
                holder = new AddressViewHolder();
                holder.mainText = (TextView) convertView.findViewById(R.id.address_main);
                holder.addText = (TextView) convertView.findViewById(R.id.address_add);
                convertView.setTag(holder);
            } else {
                holder = (AddressViewHolder) convertView.getTag();
            }

            AddressOption address = getAddress(position);
            int highlight = ContextCompat.getColor(AddressActivity.this, R.color.basic_text_selection);
            // The trimmed query is highlighted inside both the name and the joined parent names.
            String text = startAddress.trim();
            holder.mainText.setText(AdvFormatter.highlight(address.name, text, highlight));
            holder.addText.setText(AdvFormatter.highlight(address.joinParents(), text, highlight));

            return convertView;
        }

        private final class AddressViewHolder {
            TextView mainText, addText;
        }
    }

    private final class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows exist only after showAddresses, so suggestions is non-null here.
            chosenAddress = adapter.getAddress(position);
            // The normal form becomes the query, so highlighting and a saved state use the chosen
            // text.
            startAddress = chosenAddress.normal;
            // Rebuilding the menu creates a new SearchView whose query is the updated
            // startAddress.
            supportInvalidateOptionsMenu();
            showMessage(R.string.address_accept_msg);
            adapter.clearAddresses();
            suggestions.clear();
        }
    }

    private final class SearchQueryListener implements SearchView.OnQueryTextListener {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submitting does nothing extra; searches run only on text changes.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Делаем запрос, если удовлетворен минимум и отличается выбранный результат.
            if (newText.length() >= 3 && !(chosenAddress != null && chosenAddress.normal.equals(newText))) {
                // Any pending suggestion request is canceled before the new search starts.
                InlineAddressPresenter.cancelInlineSuggest();

                searchAddress(newText);
            } else {
                // Example: a two-character query, or one equal to the chosen address's normal
                // text, cancels the pending request and shows the start message instead of
                // searching.
                InlineAddressPresenter.cancelInlineSuggest();

                showMessage(R.string.address_start_msg);
                adapter.clearAddresses();
                if (suggestions != null) {
                    suggestions.clear();
                }
            }
            startAddress = newText;
            // Any edit drops the previous choice, so accepting needs a new click or a
            // single-result list.
            chosenAddress = null;
            return true;
        }
    }

    private final class SearchCollapseListener implements MenuItemCompat.OnActionExpandListener {
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            // Collapsing the search field closes the dialog. Returning false keeps the field from
            // collapsing while the dialog finishes.
            AddressActivity.this.supportFinishAfterTransition();
            return false;
        }
    }
}
