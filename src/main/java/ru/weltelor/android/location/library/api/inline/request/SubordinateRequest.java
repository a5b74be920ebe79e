package ru.weltelor.android.location.library.api.inline.request;

import android.text.TextUtils;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.location.library.api.inline.response.ResponseSubordinateObjects;
import ru.weltelor.android.utils.library.api.request.BaseRequest;
import ru.weltelor.android.utils.library.api.response.ResponseSettings;

/**
 * Загрузка списка дочерних объектов объекта subordinate object parent
 */
public final class SubordinateRequest extends BaseRequest {

	/**
	 * Загрузка списка дочерних объектов
	 * 
	 * @param parent
	 *            идентификатор родительского объекта
	 * @param query
	 *            строка, используемая для поиска
	 * @param typeIn
	 *            список кодов сокращений типов через запятую
	 * @param limit
	 *            ограничение количества, передаётся только если больше 0
	 * @param level
	 *            abbreviation level, передаётся только если не меньше 0
	 * @param important
	 *            искать только главные сокращения
	 * @param tree
	 *            вернуть дерево целиком
	 */
	public SubordinateRequest(final String parent, final String query,
			final String typeIn, final int limit, final long level,
			final boolean important, final boolean tree, final String requestId) {
		super();
		url = "https://location.example/service/api/location/inline";
		addParam("type", "subordinate_objects");
		addParam("parent", parent);
		// An empty query is left out so the server applies no text filter.
		if (!TextUtils.isEmpty(query)) {
			addParam("query", query);
		}
		if (!TextUtils.isEmpty(typeIn)) {
			addParam("type_in", typeIn);
		}
		// Non-positive limits are left out; for example 0 means the server's own default.
		if (limit > 0) {
			addParam("limit", String.valueOf(limit));
		}
		// Level 0 is sent; only negative values such as -1 are left out.
		if (level > -1) {
			addParam("level", String.valueOf(level));
		}
		// The flags are sent as "1" only when true, and are absent otherwise.
		if (important) {
			addParam("important", "1");
		}
		if (tree) {
			addParam("tree", "1");
		}
		// The tag identifies the request, and the inline API always passes the same fixed id.
		tag = requestId;
	}

	@Override
	protected final ResponseSettings parseResponse(ResponseBody resp) throws IOException, JSONException {
		return new ResponseSubordinateObjects(resp);
	}
}
