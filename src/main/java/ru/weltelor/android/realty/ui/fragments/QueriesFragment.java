/*
 * Hosts the two query tabs in a ViewPager that it builds itself and binds to the activity's tab
 * strip for as long as its view lives. The child fragment manager creates the tabs from this
 * fragment's arguments, and checkAuth passes new arguments down to them. The shared action mode
 * ends whenever the page changes, the view is destroyed or the fragment is hidden. On hide it also
 * listens once to the guest queries loader and offers a non-empty result through
 * SaveGuestQueriesDialog.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Observable;
import java.util.Observer;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.app.TimedResult;
import ru.weltelor.android.realty.model.objects.TitledQueryList;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.contract.TabLayoutHolder;
import ru.weltelor.android.realty.ui.views.SaveGuestQueriesDialog;

/**
 * Tabs of saved searches (SavedQueriesFragment) and recent searches (LastQueriesFragment) in a
 * pager bound to the activity's TabLayout. Both tabs share one contextual action mode through
 * actionMode; changing the tab ends it.
 */
public class QueriesFragment extends BaseFragment implements SavedQueriesFragment.ParentCallback {

    /**
     * Page indices match the order used by TabsAdapter's getItem and getPageTitle.
     */
    private static final int PAGE_SAVED = 0;
    private static final int PAGE_LAST = 1;

    /**
     * Set in the constructor, so children can read it in their onAttach.
     */
    public final ActionModeHost actionMode = new ActionModeHolder();

    private ViewPager pager;
    private TabLayout tabs;

    /**
     * The arguments are handed to both tabs; they hold the search type (SearchFormFragment
     * createArguments).
     */
    public static Bundle createArguments(int searchType) {
        // Only delegates, so both tabs read the same argument keys as the search form.
        return SearchFormFragment.createArguments(searchType);
    }

    @Override
    protected final String getScreenName() {
        return "QueriesFragment";
    }

    /**
     * New arguments go on to the tabs that exist.
     */
    @Override
    public final void checkAuth(Bundle args) {
        super.checkAuth(args);
        // The instanceof test also passes over null entries, which the manager's list can contain.
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child instanceof BaseFragment) {
                ((BaseFragment) child).checkAuth(args);
            }
        }
    }

    /**
     * Guest queries are about to move into the account: the selection ends, the saved tab is
     * shown and the guest queries are loaded to be offered in SaveGuestQueriesDialog.
     */
    @Override
    public final void onHidden() {
        // Ends a selection before the page changes, so no selection from the other tab is left
        // over.
        actionMode.finishActionMode();
        if (pager != null) {
            // The pager is null while no view exists, either before onCreateView or after
            // onDestroyView.
            pager.setCurrentItem(PAGE_SAVED);
        }
        // The observer is registered before the load starts, so even a result delivered at once
        // reaches it. Observable ignores an observer that is already present, so repeated hides do
        // not add it twice.
        App.getDataRepository().guestQueriesLoader.holder.addObserver(guestQueriesObserver);
        App.getDataRepository().loadGuestQueries();
    }

    /**
     * Takes one guest queries result and offers a non-empty list for saving into the account.
     */
    private final Observer guestQueriesObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Removes itself first and so reacts to exactly one result. The next onHidden
            // registers it again.
            observable.deleteObserver(this);
            TimedResult<Void, TitledQueryList> result = App.getDataRepository().guestQueriesLoader.holder.result;
            // An errorCode of 0 means success. The isAdded check keeps the dialog from opening
            // when the fragment has no activity.
            if (result.errorCode == 0L && !result.result.queries.isEmpty() && isAdded()) {
                new SaveGuestQueriesDialog(getActivity(), result.result.queries).dialogBuilder.show();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must own the tab strip.
        tabs = ((TabLayoutHolder) getActivity()).getTabLayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The pager is created in code and needs an id. FragmentPagerAdapter builds the tags of
        // its child fragments from the container id, and the pager's state is restored by that id.
        pager = new ViewPager(getActivity());
        pager.setId(R.id.pager);
        // Child fragments live in this fragment's own manager, so they go away with it.
        pager.setAdapter(new TabsAdapter(getChildFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Any page change ends the shared mode, so a selection started on one tab does not
                // survive on the other.
                actionMode.finishActionMode();
            }
        });
        return pager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Builds the tabs from the adapter's page titles and keeps the tab strip and pager in
        // step.
        tabs.setupWithViewPager(pager);
        tabs.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        actionMode.finishActionMode();
        // The tab strip belongs to the activity and outlives this view, so it is unbound, emptied
        // and hidden here.
        tabs.setupWithViewPager(null);
        tabs.removeAllTabs();
        tabs.setVisibility(View.GONE);
        // A null pager tells onHidden that there is no view to switch.
        pager = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops a result that arrives late from reaching a detached fragment.
        App.getDataRepository().guestQueriesLoader.holder.deleteObserver(guestQueriesObserver);
        tabs = null;
    }

    /**
     * The action mode shared by the tabs. clearActionMode and onActionModeDestroyed are called by
     * the tabs' callbacks when the mode has ended; finishActionMode and release end it.
     */
    public interface ActionModeHost {

        ActionMode getActionMode();

        void startActionMode(ActionMode.Callback callback);

        void finishActionMode();

        void clearActionMode();

        void onActionModeDestroyed();

        void release();
    }

    /**
     * mode is null while no action mode is running.
     */
    private final class ActionModeHolder implements ActionModeHost {
        private ActionMode mode;

        @Override
        public ActionMode getActionMode() {
            return mode;
        }

        @Override
        public void startActionMode(ActionMode.Callback callback) {
            // Needs an AppCompatActivity host. The returned mode is stored so that either tab can
            // end it.
            mode = ((AppCompatActivity) getActivity()).startSupportActionMode(callback);
        }

        @Override
        public void finishActionMode() {
            // finish() calls back onDestroyActionMode, which clears the field.
            if (mode != null) {
                mode.finish();
            }
        }

        @Override
        public void clearActionMode() {
            // Only drops the reference; the mode itself is not finished here.
            mode = null;
        }

        @Override
        public void onActionModeDestroyed() {
            clearActionMode();
        }

        @Override
        public void release() {
            // Same as finishActionMode; nothing else is held.
            finishActionMode();
        }
    }

    private final class TabsAdapter extends FragmentPagerAdapter {

        TabsAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getCount() {
            // Always two pages: saved and last.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 1 gives the recent tab. Any other position gives the saved tab.
            final String name = position == PAGE_LAST
                    ? LastQueriesFragment.class.getName()
                    : SavedQueriesFragment.class.getName();
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position.
            // Both tabs get this fragment's arguments, which hold the search type.
            return Fragment.instantiate(getActivity(), name, getArguments());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == PAGE_LAST ? R.string.queries_tab_last : R.string.queries_tab_saved);
        }
    }
}
