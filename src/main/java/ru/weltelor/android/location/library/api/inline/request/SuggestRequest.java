package ru.weltelor.android.location.library.api.inline.request;

import android.text.TextUtils;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import org.json.JSONException;

import ru.weltelor.android.location.library.api.inline.response.ResponseQuerySuggest;
import ru.weltelor.android.utils.library.api.request.BaseRequest;
import ru.weltelor.android.utils.library.api.response.ResponseSettings;

/**
 * Загрузка подсказок по строке запроса
 */
public final class SuggestRequest extends BaseRequest {

	/**
	 * Загрузка подсказок по строке запроса
	 *
	 * @param parent          идентификатор родительского объекта
	 * @param query           строка, используемая для поиска
	 * @param limit           ограничение результата количеством
	 * @param typeIn          список кодов сокращений типов через запятую
	 * @param withoutHouse    не искать номер здания в адресной строке
	 * @param defaultLocation ранее введённый адрес или идентификатор территории
	 */
	public SuggestRequest(String parent, String query, int limit,
			String typeIn, boolean withoutHouse, String defaultLocation,
			String requestId) {
		super();
		url = "https://location.example/service/api/location/inline";
		addParam("type", "query_suggest");
		addParam("query", query);
		// The limit is always sent, including values of 0 and below, unlike SubordinateRequest.
		addParam("limit", String.valueOf(limit));
		if (!TextUtils.isEmpty(typeIn)) {
			// An empty typeIn is omitted rather than sent as an empty value.
			addParam("type_in", typeIn);
		}
		addParam("parent", parent);
		// The boolean is sent as the text "true" or "false", whereas SubordinateRequest sends "1".
		addParam("without_house", String.valueOf(withoutHouse));
		// The parent and the default location are passed without an empty check, so an empty value
		// is sent as it is.
		addParam("default_location", defaultLocation);
		tag = requestId;
	}

	@Override
	protected final ResponseSettings parseResponse(ResponseBody resp) throws IOException, JSONException {
		return new ResponseQuerySuggest(resp);
	}
}
