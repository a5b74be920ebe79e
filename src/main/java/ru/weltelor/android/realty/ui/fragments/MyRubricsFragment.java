/*
 * Shows the signed-in user's ad statistics as a list of rubrics, each with its active state and
 * count, and opens a rubric through the host activity when a row is tapped. onStart either
 * requests stats through the ads repository or redraws the cached summary, and update receives the
 * stats result, fills the adapter and records that data is loaded. Successful delete, show, hide
 * and prolong requests are observed from onCreate to onDestroy and can reset that loaded state, so
 * the next start, or the current one, fetches fresh stats. The stats observer is added just before
 * each load and removed when its result arrives or in onStop.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.api.params.BaseParams;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.myads.MyAdsRepository;
import ru.weltelor.android.realty.app.RequestManager;
import ru.weltelor.android.realty.app.TimedResult;
import ru.weltelor.android.realty.model.objects.RubricStats;
import ru.weltelor.android.realty.model.objects.StatsSummary;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.adapter.CategoriesAdapter;
import ru.weltelor.android.realty.ui.contract.AdvertListView;
import ru.weltelor.android.realty.ui.contract.PanelView;
import ru.weltelor.android.realty.ui.contract.RubricView;
import ru.weltelor.android.realty.helpers.FlurryLogger;
import ru.weltelor.android.realty.helpers.SwipeRefreshScrollListener;
import ru.weltelor.android.utils.library.view.EmptyView;

/**
 * Displays the rubrics of the user's own ads.
 */
public class MyRubricsFragment extends BaseFragment implements AdapterView.OnItemClickListener, Observer,
        PanelView.PanelListener {

    /**
     * Last stats summary received. It is replaced by an empty summary before each stats result is
     * read, so after a failed load it holds no rubrics.
     */
    protected StatsSummary stats;
    protected CategoriesAdapter adapter;
    protected EmptyView emptyView;
    protected ListView listView;
    protected RubricView rubricListener;
    protected AdvertListView advertList;

    private SwipeRefreshLayout refreshLayout;
    private View.OnClickListener addClickListener;
    private View.OnClickListener retryClickListener;
    private View.OnClickListener loginClickListener;
    private String emptyText;
    private String emptyActionText;
    private String errorButtonText;

    /**
     * True once stats have been shown from a successful load. onStart then redraws from stats
     * instead of requesting again, and request results can reset it.
     */
    private boolean loaded = false;

    /**
     * Handles the result of a show, hide or prolong request. Only a zero error code invalidates
     * the cached stats; a failure leaves the list as it is.
     */
    private void onRequestResult(TimedResult result) {
        if (result.errorCode == 0) {
            loaded = false;
            if (hasFlag(16)) {
                // reload the list while the fragment is started
                loadRubrics();
            }
        }
    }

    /**
     * Fills the adapter from the cached stats. The empty view is prepared with the add-ad action
     * but, being the list's empty view, becomes visible only if the mapper accepted no rubric.
     */
    private void onLoadMore() {
        showEmptyState();
        adapter.updateCategories(stats.rubricStats);
    }

    private boolean hasItems() {
        return adapter.getItems().size() > 0;
    }

    /**
     * Chooses among three outcomes: offline, unauthorized, or a real stats request. When offline
     * with rows already shown, the list stays and only the refresh spinner stops, with a toast.
     * With no rows, the empty view offers a retry. An unauthorized user gets a login action
     * instead of a request.
     */
    private void loadRubrics() {

        if (!App.getConnectionMonitor().checkOnline(false)) {
            if (hasItems()) {
                refreshLayout.setRefreshing(false);
                Toast.makeText(getContext(), R.string.error_connection, Toast.LENGTH_LONG).show();
            } else {
                emptyView.showEmptyWithAction(getString(R.string.error_connection), errorButtonText, retryClickListener);
            }
        } else if (!App.isAuthorized()) {
            emptyView.showEmptyWithAction(getString(R.string.my_empty_text), getString(R.string.not_logged_button), loginClickListener);
        } else {
            // The loading indicator replaces the empty view only for an empty list, so a
            // pull-to-refresh over existing rows keeps them visible until the result arrives.
            if (!hasItems()) {
                emptyView.showLoading("");
            }
            // The observer is registered before the load starts so that the result notification
            // reaches update, which removes it again.
            App.getMyAdsRepository().statsLoader.holder.addObserver(this);
            App.getMyAdsRepository().loadStats(BaseParams.createDefault());
        }
    }

    /**
     * Shows the empty text with the button for adding an ad.
     */
    private void showEmptyState() {
        emptyView.showEmptyWithAction(emptyText, emptyActionText, addClickListener);
    }

    @Override
    protected final String getScreenName() {
        return "MyRubricsFragment";
    }

    @Override
    public final void onHidden() {
        loadRubrics();
        errorHandler.removePanelListener(this);
    }

    // --  Lifecycle  -- //
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The flag is set in onAttach, so the title is set only while the fragment is attached to
        // its host.
        if (hasFlag(1)) {
            setTitleRes(R.string.title_my_ads);
            addFlag(8);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // --  Casting parent  -- //
        FragmentActivity parentActivity = getActivity();
        // The host activity must implement RubricView, used to open a tapped rubric, and
        // AdvertListView, used by the add-ad action. Otherwise attaching fails with a
        // ClassCastException carrying the activity's description.
        try {
            rubricListener = (RubricView) parentActivity;
            advertList = (AdvertListView) parentActivity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(parentActivity.toString() + " must implement OnCategorySelectedListener, IFormActionListener");
        }
        addFlag(1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        emptyText = getString(R.string.my_rubrics_empty_text);
        emptyActionText = getString(R.string.my_empty_add_adv);
        errorButtonText = getString(R.string.error_button);
        // The mapper drops rows without a rubric, the rubric "change", and rubrics with a count of
        // zero or less. For example, stats with counts 5, 0 and 2 give two rows.
        adapter = new CategoriesAdapter(getActivity(), new CategoriesAdapter.CategoryMapper() {
            @Override
            public boolean accepts(RubricStats item) {
                return item.rubric != null && !item.rubric.equals("change") && item.count > 0L;
            }

            @Override
            public CategoriesAdapter.CategoryItem createItem(RubricStats item) {
                return new CategoriesAdapter.CategoryItem(item.rubric, item.active, item.count);
            }
        });

        // --  Listeners  -- //
        addClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                advertList.showEmpty();
            }
        };
        // Tapping login hands this fragment to the error handler as its panel listener; onHidden
        // and onDestroy remove it again.
        loginClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorHandler.setPanelListener(MyRubricsFragment.this);
            }
        };
        retryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRubrics();
            }
        };

        // --  Subscriptions  -- //
        App.getMyAdsRepository().deleteLoader.holder.addObserver(this);
        App.getMyAdsRepository().showLoader.holder.addObserver(this);
        App.getMyAdsRepository().hideLoader.holder.addObserver(this);
        App.getMyAdsRepository().prolongLoader.holder.addObserver(this);
        addFlag(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.common_refreshable_list, container, false);

        emptyView = (EmptyView) layout.findViewById(R.id.empty);
        // The add-ad state is prepared before the list exists; the empty list shows it until a
        // load replaces it.
        showEmptyState();

        listView = (ListView) layout.findViewById(R.id.list);
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        listView.setDivider(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.basic_light_gray)));
        listView.setDividerHeight(getResources().getDimensionPixelOffset(R.dimen.divider_height));
        listView.setOnItemClickListener(this);

        refreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.ptr_layout);
        // Pull-to-refresh goes through the same loadRubrics path as the first load.
        refreshLayout.setOnRefreshListener(new RefreshListener());
        refreshLayout.setColorSchemeResources(R.color.accent);
        listView.setOnScrollListener(new SwipeRefreshScrollListener(refreshLayout));

        addFlag(4);
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleanup runs only after onCreate's subscriptions were made. toggleFlag then clears the
        // flag, so a repeated call does nothing.
        if (hasFlag(2)) {
            errorHandler.removePanelListener(this);

            // --  Subscriptions  -- //
            App.getMyAdsRepository().deleteLoader.holder.deleteObserver(this);
            App.getMyAdsRepository().showLoader.holder.deleteObserver(this);
            App.getMyAdsRepository().hideLoader.holder.deleteObserver(this);
            App.getMyAdsRepository().prolongLoader.holder.deleteObserver(this);
            toggleFlag(2);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (hasFlag(4)) {
            listView.setOnScrollListener(null);
            toggleFlag(4);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (hasFlag(1)) {
            rubricListener = null;
            advertList = null;
            toggleFlag(1);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows are CategoryItem objects built by the mapper. The rubric stored in item.item
        // becomes the params for the rubric screen.
        CategoriesAdapter.CategoryItem item = (CategoriesAdapter.CategoryItem) parent.getAdapter().getItem(position);
        rubricListener.onRubricOpened(RubricParams.fromRubricItem(item.item));
    }

    @Override
    public void onStart() {
       super.onStart();

        // Cached stats are redrawn without a request when the last load succeeded and no request
        // result has reset the loaded state since.
        if (!loaded) {
            loadRubrics();
        } else {
            onLoadMore();
        }

        // Pull-to-refresh is allowed only when rows exist. With an empty list, the empty view's
        // own actions are the way to reload.
        refreshLayout.setEnabled(hasItems());

        addFlag(16);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Leaving the started state cancels pending stats loads and drops the stats observer, so
        // no stats result arrives while stopped. onStart reloads if loaded is still false.
        if (hasFlag(16)) {
            App.getMyAdsRepository().statsLoader.cancelAll();
            App.getMyAdsRepository().statsLoader.holder.deleteObserver(this);
            toggleFlag(16);
        }
    }

    @Override
    public void update(Observable observable, Object result) {
        FlurryLogger.logDataUpdate("MyRubricsFragment", (RequestManager.ResultHolder) observable);

        if (observable instanceof MyAdsRepository.StatsTask) {
            MyAdsRepository.StatsTask task = (MyAdsRepository.StatsTask) observable;
            // The stats observer is removed at once, so each load delivers one result. The spinner
            // is stopped on both success and failure.
            App.getMyAdsRepository().statsLoader.holder.deleteObserver(this);

            stats = new StatsSummary();

            TimedResult timedResult = task.result;
            refreshLayout.setRefreshing(false);
            if (timedResult.errorCode == 0) {
                stats = (StatsSummary) timedResult.result;
                onLoadMore();
                loaded = true;
                refreshLayout.setEnabled(hasItems());
            } else {
                String errorMessage = getString(R.string.my_stats_load_failed);
                emptyView.showEmptyWithAction(errorMessage, errorButtonText, retryClickListener);
                // With no rows, the error is drawn inside the empty view. With rows, the list
                // stays and the error is shown separately.
                if (adapter.getItems().size() == 0) {
                    navigationController.showErrorIn(timedResult.errorCode, emptyView, errorMessage);
                } else {
                    navigationController.showError(timedResult.errorCode, errorMessage);
                }
            }
        } else if (observable instanceof MyAdsRepository.DeleteTask) {
            MyAdsRepository.DeleteTask deleteTask = (MyAdsRepository.DeleteTask) observable;
            TimedResult timedResult = deleteTask.result;
            if (timedResult.errorCode == 0) {
                // A positive number in the delete result sets loaded to false, so the next onStart
                // requests stats again. A result of zero or less sets it to true and the cached
                // stats are reused; for example, 2 forces a reload and 0 does not.
                loaded = (Long) timedResult.result <= 0L;
            }
        } else if (observable instanceof MyAdsRepository.ShowTask) {
            MyAdsRepository.ShowTask showTask = (MyAdsRepository.ShowTask) observable;
            onRequestResult(showTask.result);
        } else if (observable instanceof MyAdsRepository.HideTask) {
            MyAdsRepository.HideTask hideTask = (MyAdsRepository.HideTask) observable;
            onRequestResult(hideTask.result);
        } else if (observable instanceof MyAdsRepository.ProlongTask) {
            MyAdsRepository.ProlongTask prolongTask = (MyAdsRepository.ProlongTask) observable;
            onRequestResult(prolongTask.result);
        }
    }

    // -- Listeners  -- //
    private final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            // The spinner this starts is stopped in update or, when offline with rows present, in
            // loadRubrics.
            loadRubrics();
        }
    }

}
