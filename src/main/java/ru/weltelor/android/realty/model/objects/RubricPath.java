/*
 * Splits a slash-separated rubric path into section, subsection and detail codes. On request, it
 * looks up their display names in AppSettings maps built from the rubric node list. join builds
 * such a path back from the codes. Name lookup runs at most once per instance. It stops at the
 * first level whose code is empty or missing from its map, so later names stay empty.
 */
package ru.weltelor.android.realty.model.objects;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.List;

import ru.weltelor.android.realty.app.AppSettings;

public final class RubricPath {

	public String path = "";
	public String section = "";
	public String subsection = "";
	public String detail = "";
	private List<RubricNode> rubrics;
	/**
	 * Set before any lookup, so a second resolveNames call returns at once even when the first
	 * found nothing.
	 */
	private boolean resolved = false;
	public String sectionName = "";
	public String subsectionName = "";
	public String detailName = "";

	public RubricPath(String path, List<RubricNode> rubrics) {
		this(path, rubrics, false);
	}

	public RubricPath(String path, List<RubricNode> rubrics, boolean resolveNames) {
		this.rubrics = rubrics;
		this.path = path;
		section = segment(path, 0);
		subsection = segment(path, 1);
		detail = segment(path, 2);
		if (resolveNames) {
			resolveNames();
		}
	}

	/**
	 * Returns the index-th part of the path split on "/", or "" when there are fewer parts; for
	 * example "a/b" gives "b" for index 1 and "" for index 2.
	 */
	public static String segment(String path, int index) {
		String[] segments = path.split("/");
		return segments.length > index ? segments[index] : "";
	}

	/**
	 * Drops every level after the first empty one; for example ("a", "", "c") gives "a" and ("",
	 * "b", "c") gives "".
	 */
	public static String join(String section, String subsection, String detail) {
		StringBuilder result = new StringBuilder();
		if (TextUtils.isEmpty(section)) {
			return result.toString();
		}
		result.append(section);
		if (TextUtils.isEmpty(subsection)) {
			return result.toString();
		}
		result.append("/").append(subsection);
		if (TextUtils.isEmpty(detail)) {
			return result.toString();
		}
		result.append("/").append(detail);
		return result.toString();
	}
	
	public final void resolveNames() {
		if (resolved) {
			return;
		}
		resolved = true;
		if (TextUtils.isEmpty(section) || rubrics == null) {
			return;
		}
		LinkedHashMap<String, String> sectionNames = AppSettings.getSectionNames(rubrics);
		if (!sectionNames.containsKey(section)) {
			return;
		}
		sectionName = sectionNames.get(section);
		if (TextUtils.isEmpty(subsection)) {
			return;
		}
		LinkedHashMap<String, LinkedHashMap<String, String>> subsubsectionNames = AppSettings.getSubsectionNames(rubrics);
		// Relies on the subsection map having an entry for each section present in the section
		// map.
		LinkedHashMap<String, String> subsections = subsubsectionNames.get(section);
		if (!subsections.containsKey(subsection)) {
			return;
		}
		subsectionName = subsections.get(subsection);
		if (TextUtils.isEmpty(detail)) {
			return;
		}
		// Likewise relies on detail maps existing for any section and subsection pair found above.
		LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, String>>> subsubsubsectionNames = AppSettings.getDetailNames(rubrics);
		LinkedHashMap<String, LinkedHashMap<String, String>> details = subsubsubsectionNames.get(section);
		LinkedHashMap<String, String> detailss = details.get(subsection);
		LinkedHashMap<String, String> detailsss = detailss;
		if (detailsss.containsKey(detail)) {
			detailName = detailsss.get(detail);
		}
	}
	
}
