package ru.weltelor.android.location.library.api.inline;

import java.util.ArrayList;
import java.util.List;

import ru.weltelor.android.location.library.model.ExtendedRecord;

/**
 * Результат запроса suggest
 */
public final class SuggestResult {

	/**
	 * Общее количество найденных объектов.
	 */
	protected int count;

	/**
	 * Массив результатов
	 */
	protected List<ExtendedRecord> items = new ArrayList<ExtendedRecord>();

	/**
	 * @return the items
	 */
	public List<ExtendedRecord> getItems() {
		// Returns the live list rather than a copy.
		return items;
	}

	/**
	 * Count holds the server total; it is 0 when the field is absent.
	 */
	public void setCount(int count) {
		this.count = count;
	}

	public void setItems(List<ExtendedRecord> items) {
		this.items = items;
	}

}
