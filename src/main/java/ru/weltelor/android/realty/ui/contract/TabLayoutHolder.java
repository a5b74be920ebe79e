/*
 * Gives callers the TabLayout held by the implementer.
 */
package ru.weltelor.android.realty.ui.contract;

import android.support.design.widget.TabLayout;

public interface TabLayoutHolder {

	TabLayout getTabLayout();
}
