/*
 * Copies the deal, rubric and subrubric codes from a RubricParams, along with a title; the
 * no-argument constructor leaves all four fields as empty strings.
 */
package ru.weltelor.android.realty.model.objects;

import ru.weltelor.android.realty.api.params.RubricParams;

public class RubricFilter {

	private String deal = "";
	private String rubric = "";
	private String subrubric = "";
	private String title = "";

	public RubricFilter() {
	}
	
	public RubricFilter(RubricParams params, String title) {
		deal = params.deal;
		rubric = params.rubric;
		subrubric = params.subrubric;
		this.title = title;
	}

}
