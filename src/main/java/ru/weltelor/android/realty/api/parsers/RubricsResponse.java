/*
 * Builds a rubric tree from a successful response. The "stat" array is read first into ids (path
 * to count) and into pathSet; parseRubric then walks "subrubrics" recursively and removes each
 * leaf path it finds from pathSet. A leaf whose path is not there keeps its title but gets an
 * empty path. When the tree is present, paths still left in pathSet are then dropped from ids, so
 * stats must be read before the tree.
 */
package ru.weltelor.android.realty.api.parsers;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.realty.model.objects.RubricNode;
import ru.weltelor.android.realty.model.objects.SearchParamsSet;
import ru.weltelor.android.utils.library.api.parser.StatusParser;

public class RubricsResponse extends StatusParser {

	public SearchParamsSet rubrics = new SearchParamsSet();

	/**
	 * Holds paths from "stat" not yet claimed by a leaf. It is filled in parse, drained by
	 * parseRubric, and never cleared between calls.
	 */
	private HashSet<String> pathSet = new HashSet<String>();

	// A parsed rubric together with the path of its parent level
	private final class RubricEntry {
		RubricEntry(final RubricNode rubric, final String parentPath) {
			this.rubric = rubric;
			this.parentPath = parentPath;
		}

		RubricNode rubric;
		String parentPath;
	}

	/**
	 * Returns the node plus the path prefix of its parent level. An inner node has no path of its
	 * own; it takes the parent path reported by its last titled child and then splits that the
	 * same way, so each level peels off one segment.
	 */
	private RubricEntry parseRubric(final JSONObject obj) {
		String path = "";
		String title = "";
		String def = null;

		ArrayList<RubricNode> rubrics = null;

		final JSONArray array = obj.optJSONArray("subrubrics");
		if (array != null && array.length() > 0) {
			rubrics = new ArrayList<RubricNode>();
			for (int i = 0; i < array.length(); i++) {
				final JSONObject o = array.optJSONObject(i);
				if (o != null && o.length() != 0) {
					final RubricEntry s = parseRubric(o);
					// A child without a title is dropped. With titled children of different
					// prefixes, the last one decides this node's path.
					if (!TextUtils.isEmpty(s.rubric.title)) {
						path = s.parentPath;
						rubrics.add(s.rubric);
					}
				}
			}
		} else if (!obj.isNull("path")) {
			path = obj.optString("path");

			// remove both tests and consumes the path, so a second leaf with the same path, or a
			// leaf whose path is absent from "stat", gets an empty path.
			if (!pathSet.remove(path)) {
				path = "";
				rubrics = null;
			}
		}

		if (!obj.isNull("title")) {
			title = obj.optString("title");
		}

		if (!obj.isNull("default")) {
			def = obj.optString("default");
		}

		String deepPath = "";

		// For example, a leaf "sale/flat/new" becomes path "new" with deepPath "sale/flat". Its
		// parent then splits that into "flat" and "sale", and the grandparent gets "sale" with
		// deepPath "". A slash only at index 0 is not split.
		final int levelIndex = path.lastIndexOf("/");
		if (levelIndex > 0) {
			deepPath = path.substring(0, levelIndex);
			path = path.substring(levelIndex + 1);
		}

		return new RubricEntry(new RubricNode(path, title, def, rubrics), deepPath);
	}

	@Override
	public void parse(final JSONObject json) throws JSONException {
		super.parse(json);
		if (errorCode == 0) {

			final JSONArray stats = json.optJSONArray("stat");
			if (stats != null && stats.length() > 0) {
				for (int i = 0; i < stats.length(); i++) {
					final JSONObject rubricStat = stats.optJSONObject(i);
					final String path = rubricStat.optString("p");
					final long count = rubricStat.optLong("c");
					// A repeated path overwrites the earlier count and stays a single entry in
					// pathSet.
					rubrics.ids.put(path, count);
					pathSet.add(path);
				}
			}

			final JSONObject rubs = json.optJSONObject("rubrics");
			if (rubs != null && rubs.length() != 0) {

				if (!rubs.isNull("default")) {
					rubrics.text = rubs.optString("default");
				}

				final JSONArray array = rubs.optJSONArray("subrubrics");
				if (array != null && array.length() != 0) {
					for (int i = 0; i < array.length(); i++) {
						final JSONObject o = array.optJSONObject(i);
						if (o != null && o.length() != 0) {
							final RubricEntry s = parseRubric(o);
							if (!TextUtils.isEmpty(s.rubric.title)) {
								rubrics.tree.add(s.rubric);
							}
						}
					}

					for (final String path : pathSet) {
						rubrics.ids.remove(path);
					}

				}
			}
		}
	}
}
