/*
 * Placeholder child fragment for search results that only shows the static dummy layout under a
 * fixed screen name.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.weltelor.android.realty.r74.R;

public class DummyFragment extends CommonSearchResultFragment.EmptyChildFragment {

    @Override
    protected final String getScreenName() {
	return "DummyFragment";
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
	// False leaves attaching the returned view to the container to the fragment manager.
	return inflater.inflate(R.layout.dummy, container, false);
    }

}
