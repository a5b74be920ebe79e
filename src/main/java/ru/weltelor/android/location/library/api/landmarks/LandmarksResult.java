package ru.weltelor.android.location.library.api.landmarks;

import java.util.ArrayList;
import java.util.List;

import ru.weltelor.android.location.library.model.SignalRecord;

/**
 * Результат выполнения запроса какое то кол-во записей
 */
public final class LandmarksResult {

	/**
	 * Общее количество найденных объектов.
	 */
	protected int count;

	/**
	 * Массив результатов
	 */
	protected List<SignalRecord> items = new ArrayList<SignalRecord>();

	/**
	 * Count is the server total, independent of how many items are held.
	 */
	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * The list is stored by reference and replaces the empty default.
	 */
	public void setItems(List<SignalRecord> items) {
		this.items = items;
	}
}
