/*
 * Plain holder for one page of search results; its public fields are set directly, with no checks.
 */
package ru.weltelor.android.realty.model.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of adverts with the paging totals the server sends along; the list is empty, never
 * null, until a page with adverts is read.
 */
public class AdvList {

	public List<AdvShort> items = new ArrayList<AdvShort>();
	/**
	 * Number of this page, from 1.
	 */
	public long page;
	/**
	 * Adverts that can be paged through.
	 */
	public long total;
	/**
	 * Adverts the server found; more than total when it cut the result short.
	 */
	public long totalFound;
	/**
	 * Adverts on this page.
	 */
	public long count;
	/**
	 * Description of the query behind this page; empty rather than null until it is set.
	 */
	public String queryDesc = "";

}
