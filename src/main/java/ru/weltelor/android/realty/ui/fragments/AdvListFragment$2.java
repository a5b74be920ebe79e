package ru.weltelor.android.realty.ui.fragments;

import android.content.DialogInterface;

final class AdvListFragment$2 implements DialogInterface.OnClickListener {
    final AdvListFragment fragment;

    AdvListFragment$2(final AdvListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
	public final void onClick(final DialogInterface dialog, final int which) {
        // The dialog reports a zero-based item index; adding one passes a one-based position, as
        // text, to the fragment.
        AdvListFragment.access$1600(this.fragment, String.valueOf(which + 1));
        dialog.dismiss();
    }
}
