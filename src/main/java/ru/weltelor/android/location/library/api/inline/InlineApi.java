package ru.weltelor.android.location.library.api.inline;

import ru.weltelor.android.location.library.api.inline.request.SubordinateRequest;
import ru.weltelor.android.location.library.api.inline.request.SuggestRequest;
import ru.weltelor.android.location.library.api.inline.response.ResponseQuerySuggest;
import ru.weltelor.android.location.library.api.inline.response.ResponseSubordinateObjects;
import ru.weltelor.android.utils.library.api.ApiClient;
import ru.weltelor.android.utils.library.api.BaseApi;

/**
 * Inline query по справочнику
 */
public final class InlineApi extends BaseApi {

	/**
	 * @param client клиент
	 */
	public InlineApi(ApiClient client) {
		super(client);
	}

	/**
	 * Дочерние объекты
	 *
	 * @param parent идентификатор родительского объекта
	 * @param query  строка, используемая для поиска
	 * @param typeIn список кодов сокращений типов (строки), перечисленные через
	 *               запятую.
	 * @param limit  ограничение результата количеством. Если не больше 0 -
	 *               не передаётся.
	 * @param level  уровень сокращения. Если меньше 0 - не передаётся.
	 * @param important   искать только по главным сокращениеям
	 * @param tree        вернуть данные по всему дереву начиная от текущего объекта
	 * @return результат с коллекцией найденных объектов
	 */
	public SubordinateResult subordinateObjects(String parent,
												final String query, final String typeIn, final int limit,
												final long level, final boolean important, final boolean tree)
			throws Exception {
		// The fixed tag marks every subordinate request from this API; limit and level are
		// filtered inside the request, not here.
		SubordinateRequest req = new SubordinateRequest(parent, query, typeIn,
				limit, level, important, tree, "Location_Inline_Subordinate");
		// Only the result is returned; the response wrapper with its status is dropped after
		// execution.
		return client.execute(req, ResponseSubordinateObjects.class).result;
	}

	/**
	 * Предварительный просмотр запроса
	 *
	 * @param parent          идентификатор родительского объекта
	 * @param query           строка, используемая для поиска
	 * @param typeIn          список кодов сокращений типов (строки), перечисленные
	 *                        через запятую.
	 * @param limit           ограничение результата количеством.
	 * @param withoutHouse    не искать номер здания в адресной строке
	 * @param defaultLocation парамет содержит строку с ранее введённым адресом или
	 *                        идентификатор территории
	 * @return результат с коллекцией найденных объектов
	 */
	public SuggestResult querySuggest(String parent, String query,
			String typeIn, int limit, boolean withoutHouse,
			String defaultLocation) throws Exception {
		// Limit and typeIn are passed in the request's own argument order, which differs from this
		// method's order; swapping them would not compile only because their types differ.
		SuggestRequest req = new SuggestRequest(parent, query, limit, typeIn,
				withoutHouse, defaultLocation, "Location_Inline_Suggest");
		// Returns the suggest result, whose item list is the parser's own list.
		return client.execute(req, ResponseQuerySuggest.class).result;
	}
}
