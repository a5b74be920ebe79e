/*
 * Holds the outcome of a subordinate-objects request: the server's total count, the child objects,
 * and type records keyed by the reply's type keys. ResponseSubordinateObjects fills it through the
 * setters, and getObjects is its only getter.
 */
package ru.weltelor.android.location.library.api.inline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.weltelor.android.location.library.model.ProviderInfo;
import ru.weltelor.android.location.library.model.TimingRecord;

/**
 * Результат запроса subordinateobjects
 */
public final class SubordinateResult {

	/**
	 * Общее количество найденных объектов.
	 */
	protected int count;

	/**
	 * Массив результатов
	 */
	protected List<ProviderInfo> objects = new ArrayList<ProviderInfo>();

	/**
	 * Коллекция уникальных абревиатур
	 */
	protected Map<String, TimingRecord> types = new LinkedHashMap<String, TimingRecord>();

	/**
	 * @return the objects
	 */
	public List<ProviderInfo> getObjects() {
		// Returns the stored list itself, so changes made by a caller are visible here.
		return objects;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setObjects(List<ProviderInfo> objects) {
		this.objects = objects;
	}

	/**
	 * Replaces the initial empty LinkedHashMap, keeping whatever order the passed map has.
	 */
	public void setTypes(Map<String, TimingRecord> types) {
		this.types = types;
	}
}
