/*
 * Describes one search parameter: a type code, display name, code and unit, option items and
 * sub-items, a value map, and an optional comparator. All public constructors funnel into one
 * private constructor that sets these fields. The getters then hand out empty collections in place
 * of null.
 */
package ru.weltelor.android.realty.model.search;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SearchParams
{
	public int type;
	public String name;
	public String code;
	public boolean multiSelect = false;
	public String unit;
	public Map<String, String> values;
	public Comparator<String> comparator;
	public boolean enabled = true;
	/** Текст для вывода в метке */
	public String label;
	/** Порядок сортировки */
	public int sortOrder;
	/** Поле обязательно для заполнения */
	public boolean required = false;
	/** Список значений */
	private ArrayList<String> items;
	/**
	 * May be null, like items; it is read through getSubItems.
	 */
	private ArrayList<String> subItems;

	/**
	 * Single-select, with sort order 0 and no comparator.
	 */
	public SearchParams(int type, String name, String code, String unit, ArrayList<String> items, ArrayList<String> subItems, Map<String, String> values)
	{
		this(type, name, code, false, unit, items, subItems, values, 0);
	}

	public SearchParams(int type, String name, String code, boolean multiSelect, String unit, ArrayList<String> items, ArrayList<String> subItems, Map<String, String> values, int sortOrder)
	{
		this(type, name, code, multiSelect, unit, items, subItems, values, null, sortOrder);
	}

	/**
	 * Fixes type to 13 and multiSelect to false, with no sub-items and sort order 0.
	 */
	public SearchParams(String name, String code, String unit, ArrayList<String> items, Map<String, String> values, Comparator<String> comparator)
	{
		this(13, name, code, false, unit, items, null, values, comparator, 0);
	}

	/**
	 * label, enabled and required are not set here and keep their field defaults.
	 */
	private SearchParams(int type, String name, String code, boolean multiSelect, String unit, ArrayList<String> items, ArrayList<String> subItems, Map<String, String> values, Comparator<String> comparator, int sortOrder)
	{
		this.type = type;
		this.name = name;
		this.code = code;
		this.multiSelect = multiSelect;
		this.unit = unit;
		this.items = items;
		this.subItems = subItems;
		this.values = values;
		this.comparator = comparator;
		this.sortOrder = sortOrder;
	}

	/**
	 * When items is null, each call returns a new empty list that is not stored, so adding to it
	 * leaves this object unchanged. Otherwise the live field itself is returned.
	 */
	public ArrayList<String> getItems()
	{
		if (this.items == null)
			return new ArrayList<String>();
		return this.items;
	}

	public ArrayList<String> getSubItems()
	{
		if (this.subItems == null)
			return new ArrayList<String>();
		return this.subItems;
	}

	/**
	 * Falls back to an empty insertion-ordered LinkedHashMap when values is null, also without
	 * storing it.
	 */
	public Map<String, String> getValues()
	{
		if (this.values == null)
			return new LinkedHashMap<String, String>();
		return this.values;
	}

	/**
	 * For example, type 5 and name "Rooms" give "5: Rooms".
	 */
	@Override
	public String toString()
	{
		return String.format("%s: %s", this.type, this.name);
	}
}
