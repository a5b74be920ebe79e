/*
 * An advert list that also carries a free-text note, empty by default.
 */
package ru.weltelor.android.realty.model.objects;

public class ExtendedQuery extends AdvList {

	public String note = "";

}
