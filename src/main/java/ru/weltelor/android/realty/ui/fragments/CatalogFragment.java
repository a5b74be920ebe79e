/*
 * Builds a tabbed catalogue screen. onCreate copies the deal codes and names from the app settings
 * into two parallel lists, and onCreateView wraps a child-fragment pager adapter around them.
 * onViewCreated then binds the activity's tab strip to that pager. The strip belongs to the
 * activity, so it is fetched in onAttach, shown only while this view exists, emptied and hidden in
 * onDestroyView, and released in onDetach. Rubric pages read and store the shared rubric set
 * through getRubrics and setRubrics.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Map;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.model.objects.SearchParamsSet;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.contract.TabLayoutHolder;

/**
 * The rubric catalogue: one RubricFragment page per deal type in a pager bound to the activity's
 * TabLayout. Keeps the loaded rubric set for its pages, so they share one load.
 */
public class CatalogFragment extends BaseFragment implements RubricFragment.RubricDataProvider {

    /**
     * Deal codes (the pages' "type") and their names (the tab titles), in the same order.
     */
    private final ArrayList<String> types = new ArrayList<>();
    /**
     * Filled once in onCreate from a single pass over the deal map, so the title at index i
     * belongs to the code at index i; the order is the map's iteration order.
     */
    private final ArrayList<String> names = new ArrayList<>();

    /**
     * Null until a page calls setRubrics; getRubrics returns it as is, so callers must handle
     * null.
     */
    private SearchParamsSet rubrics;
    private ViewPager pager;
    private TabLayout tabs;

    @Override
    protected final String getScreenName() {
        return "CatalogFragment";
    }

    @Override
    public final void setRubrics(SearchParamsSet result) {
        rubrics = result;
    }

    @Override
    public final SearchParamsSet getRubrics() {
        return rubrics;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must own the tab strip.
        tabs = ((TabLayoutHolder) getActivity()).getTabLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys come from a map and cannot repeat; an empty map leaves the pager with no pages and
        // the strip with no tabs.
        for (Map.Entry<String, String> deal : App.getAppSettings().getDealNames().entrySet()) {
            types.add(deal.getKey());
            names.add(deal.getValue());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pager = new ViewPager(getActivity());
        // A pager built in code has no id, and FragmentPagerAdapter needs the container id to tag
        // and later find its page fragments.
        pager.setId(R.id.pager);
        // The child manager ties the pages' lifecycle to this fragment rather than to the
        // activity.
        pager.setAdapter(new PagesAdapter(getChildFragmentManager()));
        return pager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabs.setupWithViewPager(pager);
        tabs.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pager is unbound before its tabs are removed and the strip hidden, so the next
        // screen gets an empty, invisible strip.
        tabs.setupWithViewPager(null);
        tabs.removeAllTabs();
        tabs.setVisibility(View.GONE);
        pager = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        tabs = null;
    }

    private final class PagesAdapter extends FragmentPagerAdapter {

        PagesAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getCount() {
            return types.size();
        }

        @Override
        public Fragment getItem(int position) {
            // getItem runs only when the adapter has no page stored for the position, and each
            // page receives nothing but its deal code under "type".
            Bundle args = new Bundle();
            args.putString("type", types.get(position));
            return Fragment.instantiate(getActivity(), RubricFragment.class.getName(), args);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return names.get(position);
        }
    }
}
