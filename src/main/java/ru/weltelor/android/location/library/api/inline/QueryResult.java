/*
 * Holds the outcome of a query request: the total count reported by the server and the returned
 * records, both filled through the setters.
 */
package ru.weltelor.android.location.library.api.inline;

import java.util.ArrayList;
import java.util.List;

import ru.weltelor.android.location.library.model.BaseRecord;

/**
 * Результат выполнения запроса query
 */
public final class QueryResult {

	/**
	 * Общее количество найденных объектов.
	 */
	protected int count;

	/**
	 * Массив результатов
	 */
	protected List<BaseRecord> items = new ArrayList<BaseRecord>();

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Replaces the initial empty list; a null passed here is stored as is.
	 */
	public void setItems(List<BaseRecord> items) {
		this.items = items;
	}
}
