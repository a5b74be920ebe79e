package ru.weltelor.android.realty.ui.fragments;

import android.content.DialogInterface;

final class PermissionFragment$2 implements DialogInterface.OnClickListener {

    final PermissionFragment owner;

    PermissionFragment$2(PermissionFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Request code 8 identifies this storage permission request in the result callback.
        owner.host.requestPermissions(
                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                8);
    }

}
