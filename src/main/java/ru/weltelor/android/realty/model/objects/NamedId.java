/*
 * Pairs a numeric id with a label string and a value string, all three set by the constructor.
 */
package ru.weltelor.android.realty.model.objects;

public class NamedId {
	
	public long id;
	private String label;
	public String value;

	public NamedId(long id, String label, String value) {
		super();
		this.id = id;
		this.label = label;
		this.value = value;
	}
	
}
