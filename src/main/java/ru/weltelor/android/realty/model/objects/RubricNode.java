/*
 * One node of a rubric tree, holding a title, a name, a code and its child nodes; toString returns
 * the name.
 */
package ru.weltelor.android.realty.model.objects;

import java.util.ArrayList;

public final class RubricNode {
	
	public String title;
	public String name;
	private String code;
	private ArrayList<RubricNode> children;

	public RubricNode(String title, String name, String code, ArrayList<RubricNode> children) {
		this.title = title;
		this.name = name;
		this.code = code;
		this.children = children;
	}

	/**
	 * Returns a new empty list when no children were given, so callers can loop without a null
	 * check; items added to that list are not stored in the node.
	 */
	public final ArrayList<RubricNode> getChildren() {
		return children == null ? new ArrayList<RubricNode>() : children;
	}

	@Override
	public final String toString() {
		return name;
	}
	
}
