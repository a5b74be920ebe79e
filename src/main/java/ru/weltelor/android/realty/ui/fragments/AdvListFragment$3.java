package ru.weltelor.android.realty.ui.fragments;

import android.content.DialogInterface;

final class AdvListFragment$3 implements DialogInterface.OnClickListener {
    final AdvListFragment fragment;

    AdvListFragment$3(final AdvListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
	public final void onClick(final DialogInterface dialogInterface, final int n) {
        // Any button of this dialog triggers the same fragment callback; the button identifier is
        // ignored.
        AdvListFragment.access$1700(this.fragment);
    }
}
