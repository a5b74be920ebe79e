/*
 * Plain holder for a query's id, its name and a numeric date.
 */
package ru.weltelor.android.realty.model.objects;

public class QueryHeader {

	public long queryId;
	public String name;
	public long date;

}
