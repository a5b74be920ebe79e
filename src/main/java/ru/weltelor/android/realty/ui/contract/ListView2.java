/*
 * List contract with clearing, a count display, refresh and loading toggles, reload, and a
 * listener that asks for more items.
 */
package ru.weltelor.android.realty.ui.contract;

public interface ListView2 {

	void setListListener(ListListener listener);
	void clearList();
	void showCount(int count);

	void setRefreshing(boolean toggle);
	void setLoading(boolean toggle);
	void reload();

	public interface ListListener {

		void onLoadMore();
	}
}
