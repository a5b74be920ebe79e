/*
 * Aggregate statistics: id bounds that start at -1, a total, and per-rubric stats and counts keyed
 * by string in insertion order.
 */
package ru.weltelor.android.realty.model.objects;

import java.util.LinkedHashMap;

public class StatsSummary {

	public long minId = -1;
	public long maxId = -1;
	public long total;
	public LinkedHashMap<String, RubricStats> rubricStats = new LinkedHashMap<String, RubricStats>();
	public LinkedHashMap<String, Long> counts = new LinkedHashMap<String, Long>();
	
}
