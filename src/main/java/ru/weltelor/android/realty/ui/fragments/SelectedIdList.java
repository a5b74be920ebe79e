/*
 * A one-element id list holding the owner fragment's context-menu advert id.
 */
package ru.weltelor.android.realty.ui.fragments;

import java.util.ArrayList;

final class SelectedIdList extends ArrayList<Long> {
    final AdsListFragment owner;

    SelectedIdList(AdsListFragment owner) {
        this.owner = owner;
        add(this.owner.contextAdvId);
    }
}
