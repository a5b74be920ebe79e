/*
 * Holds search text, insertion-ordered pairs of string keys and ids, and a list of rubric nodes,
 * all starting empty.
 */
package ru.weltelor.android.realty.model.objects;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SearchParamsSet {

	public String text = "";
	public LinkedHashMap<String, Long> ids = new LinkedHashMap<String, Long>();
	public ArrayList<RubricNode> tree = new ArrayList<RubricNode>();
	
}
