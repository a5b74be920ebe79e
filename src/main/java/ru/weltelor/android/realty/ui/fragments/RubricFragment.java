/*
 * Lists the rubrics of one section, chosen by the "type" argument with "sell" as the default,
 * grouped by subsection, and opens a rubric through the host activity when a row is tapped. The
 * parent fragment holds the rubric set through RubricDataProvider. onStart draws that set when
 * present and otherwise starts a load in RubricRepository. The load's result reaches update, which
 * stores it in the parent and redraws. The repository observer is added in onStart and removed,
 * with pending loads cancelled, in onStop.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.rubrics.RubricRepository;
import ru.weltelor.android.realty.app.RequestManager;
import ru.weltelor.android.realty.app.TimedResult;
import ru.weltelor.android.realty.model.objects.RubricNode;
import ru.weltelor.android.realty.model.objects.RubricPath;
import ru.weltelor.android.realty.model.objects.SearchParamsSet;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.adapter.RubricsAdapterList;
import ru.weltelor.android.realty.ui.contract.AdvertListView;
import ru.weltelor.android.realty.helpers.FlurryLogger;
import ru.weltelor.android.utils.library.view.EmptyView;

public final class RubricFragment extends BaseFragment implements AdapterView.OnItemClickListener, Observer {

    protected RubricDataProvider dataProvider;
    protected AdvertListView formListener;
    protected RubricsAdapterList adapter;
    protected ListView listView;
    protected EmptyView emptyView;

    private View.OnClickListener retryClickListener;
    private String emptyText;
    private String errorButtonText;
    /**
     * Section key passed to the adapter. It is replaced by the "type" argument when arguments
     * exist; Bundle.getString gives null if that key is absent.
     */
    protected String type = "sell";

    /**
     * The loading indicator is shown first and replaced by a retry action when offline. Otherwise
     * it stays until update reports the result, which arrives only while onStart's observer is
     * registered.
     */
    private void reloadRubrics() {

        // show a progress indicator
        emptyView.showLoading("");
        if (!App.getConnectionMonitor().checkOnline(false)) {
            emptyView.showEmptyWithAction(getString(R.string.error_connection), errorButtonText, retryClickListener);
        } else {
            App.getRubricRepository().loadRubrics(false);
        }
    }

    /**
     * ids maps each rubric key to a Long count, and tree resolves a key into its section,
     * subsection and detail. Only keys whose section equals the adapter's title and whose count is
     * above zero are kept.
     */
    private void showRubrics() {
        emptyView.showEmpty(emptyText);

        final RubricsAdapterList rubricsAdapter = adapter;
        final Map ids = dataProvider.getRubrics().ids;
        final ArrayList<RubricNode> tree = dataProvider.getRubrics().tree;
        rubricsAdapter.items.clear();
        rubricsAdapter.rubricPositions.clear();

        // group the rubrics of the current type that have a positive count by subsection
        LinkedHashMap groups = new LinkedHashMap<>();
        for (Map.Entry entry : (Set<Map.Entry>) ids.entrySet()) {
            String key = (String) entry.getKey();
            RubricPath path = new RubricPath(key, tree);
            if (path.section.equals(rubricsAdapter.title) && (Long) entry.getValue() > 0L) {
                String subsection = path.subsection;
                if (!groups.containsKey(subsection)) {
                    groups.put(subsection, new LinkedHashMap<>());
                    // a detailed rubric gets its parent rubric placed first in the group
                    if (!TextUtils.isEmpty(path.detail)) {
                        RubricPath parentPath = new RubricPath(RubricPath.join(path.section,
                                path.subsection, ""), tree);
                        ((LinkedHashMap) groups.get(subsection)).put(parentPath, 0L);
                    }
                }
                ((LinkedHashMap) groups.get(subsection)).put(path, entry.getValue());
            }
        }

        // flatten the groups into the adapter, remembering where each group starts
        for (String subsection : (Set<String>) groups.keySet()) {
            boolean first = true;
            for (Map.Entry entry : (Set<Map.Entry>) ((LinkedHashMap) groups.get(subsection)).entrySet()) {
                if (first) {
                    rubricsAdapter.rubricPositions.add(Integer.valueOf(rubricsAdapter.items.size()));
                    first = false;
                }
                rubricsAdapter.items.add(new Pair(entry.getKey(), entry.getValue()));
            }
        }
        rubricsAdapter.notifyDataSetChanged();
    }

    @Override
    protected String getScreenName() {
        return "RubricFragment";
    }

    @Override
    protected void logScreenOnce() {
        // screen logging is disabled for this fragment
    }

    // -- Lifecycle -- //
    @Override
    public void onAttach(Context context) {
        // The parent fragment must implement RubricDataProvider and the activity must implement
        // AdvertListView. A failed cast is rethrown with a message naming the required role.
        super.onAttach(context);

        try {
            dataProvider = (RubricDataProvider) getParentFragment();
        } catch (ClassCastException ex) {
            throw new ClassCastException("Parent fragment must implement IRubricDataProvider");
        }
        try {
            formListener = (AdvertListView) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement IFormActionListener");
        }
        addFlag(1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arg = getArguments();
        if (arg != null) {
            type = arg.getString("type");
        }

        emptyText = getString(R.string.empty);
        errorButtonText = getString(R.string.error_button);
        retryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadRubrics();
            }
        };

        // The adapter is created once per fragment instance, and each new view in onCreateView
        // attaches this same adapter.
        adapter = new RubricsAdapterList(getActivity(), type);
        addFlag(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.common_list, container, false);

        emptyView = (EmptyView) layout.findViewById(R.id.empty);
        emptyView.showEmpty(emptyText);


        listView = (ListView) layout.findViewById(R.id.list);
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setDivider(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.basic_light_gray)));
        listView.setDividerHeight(getResources().getDimensionPixelOffset(R.dimen.divider_height));

        addFlag(4);
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (hasFlag(2)) {
            toggleFlag(2);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (hasFlag(4)) {
            listView = null;
            toggleFlag(4);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (hasFlag(1)) {
            dataProvider = null;
            formListener = null;
            toggleFlag(1);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The first part of each adapter pair is a RubricPath. A parent row inserted by
        // showRubrics has an empty detail, so its params carry an empty detail.
        final RubricPath item = (RubricPath) adapter.getPair(position).first;
        formListener.showRubric(RubricParams.create(item.section, item.subsection, item.detail));
    }

    @Override
    public void onStart() {
        super.onStart();
        App.getRubricRepository().rubrics.holder.addObserver(this);

        // A load already running is shown only as progress. Its result still reaches update
        // because the observer was added just above.
        if (App.getRubricRepository().rubrics.hasRunningTask()) {
            emptyView.showLoading("");
        } else if (dataProvider.getRubrics() == null) {
            reloadRubrics();
        } else {
            showRubrics();
        }

        addFlag(16);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (hasFlag(16)) {
            // Pending rubric loads are cancelled and the observer is dropped, so no result is
            // handled while stopped. The next onStart decides again from the parent's data.
            App.getRubricRepository().rubrics.cancelAll();
            App.getRubricRepository().rubrics.holder.deleteObserver(this);
            toggleFlag(16);
        }
    }

    @Override
    public void update(Observable observable, Object result) {
        FlurryLogger.logDataUpdate("RubricFragment", (RequestManager.ResultHolder) observable);

        if (observable instanceof RubricRepository.RubricSource) {
            RubricRepository.RubricSource source = (RubricRepository.RubricSource) observable;
            TimedResult timedResult = source.result;
            // On error, the retry action and the message go into the empty view, where the
            // navigation controller also shows the error code.
            if (timedResult.errorCode != 0) {

                //try to show errors
                String errorMessage = getString(R.string.rubrics_load_failed);
                emptyView.showEmptyWithAction(errorMessage, errorButtonText, retryClickListener);
                navigationController.showErrorIn(timedResult.errorCode, emptyView, errorMessage);
            } else {
                // The set is stored in the parent before drawing because showRubrics reads it only
                // through dataProvider.getRubrics.
                dataProvider.setRubrics((SearchParamsSet) timedResult.result);
                showRubrics();
            }
        }
    }

    // --  Interfaces  -- //
    public interface RubricDataProvider {
        void setRubrics(SearchParamsSet result);

        SearchParamsSet getRubrics();
    }
}
