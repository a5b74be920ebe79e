/*
 * Loads an app configuration object through the CachedLoader flow. loadRemote asks InfoApi for it
 * with a handler that saves the raw response text and stamps the update time in MccSettings.
 * loadLocal reparses that saved text with the same parser. merge and isComplete check the same
 * twelve string fields. Subclasses supply the request mode and the app id.
 */
package ru.weltelor.android.utils.library.mcc.client;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.IOException;

import org.json.JSONObject;

import ru.weltelor.android.utils.library.Clock;
import ru.weltelor.android.utils.library.api.response.BaseResponse;
import ru.weltelor.android.utils.library.api.response.ResponseCallback;
import ru.weltelor.android.utils.library.api.response.SimpleResponse;
import ru.weltelor.android.utils.library.mcc.api.info.AppInfo;
import ru.weltelor.android.utils.library.mcc.api.info.InfoApi;
import ru.weltelor.android.utils.library.mcc.api.info.parser.BaseConfigParser;

/**
 * Загружает инфо-модуль для конфигурационной инфы приложения.
 * 
 */
public abstract class ConfigLoader<T extends AppInfo> extends CachedLoader<T> {

	protected InfoApi source;
	protected MccSettings store;
	protected BaseConfigParser<T> parser;

	/**
	 * Конструктор.
	 * 
	 * @param source
	 * @param store
	 * @param parser
	 */
	public ConfigLoader(@NonNull InfoApi source, @NonNull MccSettings store,
			@NonNull BaseConfigParser<T> parser) {
		super();
		this.source = source;
		this.store = store;
		this.parser = parser;
	}

	/**
	 * Copies a default only into fields that TextUtils.isEmpty reports empty. For example, a
	 * current name of "" and a default name of "App" gives "App", while a non-empty current url is
	 * kept.
	 */
	@Override
	public final void merge(T current, T defaults) {
		if (TextUtils.isEmpty(current.getName()))
			current.setName(defaults.getName());
		if (TextUtils.isEmpty(current.getUrl()))
			current.setUrl(defaults.getUrl());
		if (TextUtils.isEmpty(current.getIcon()))
			current.setIcon(defaults.getIcon());
		if (TextUtils.isEmpty(current.getVersion()))
			current.setVersion(defaults.getVersion());
		if (TextUtils.isEmpty(current.getAuthor()))
			current.setAuthor(defaults.getAuthor());
		if (TextUtils.isEmpty(current.getDate()))
			current.setDate(defaults.getDate());
		if (TextUtils.isEmpty(current.getStatus()))
			current.setStatus(defaults.getStatus());
		if (TextUtils.isEmpty(current.getCategory()))
			current.setCategory(defaults.getCategory());
		if (TextUtils.isEmpty(current.getType()))
			current.setType(defaults.getType());
		if (TextUtils.isEmpty(current.getNote()))
			current.setNote(defaults.getNote());
		if (TextUtils.isEmpty(current.getLabel()))
			current.setLabel(defaults.getLabel());
		if (TextUtils.isEmpty(current.getExtra()))
			current.setExtra(defaults.getExtra());
	}

	/**
	 * The argument is the data under test, which update passes as current. It returns false if any
	 * one of the twelve fields merged above is empty, so a single blank field triggers a merge.
	 */
	@Override
	public final boolean isComplete(T defaults) {
		return !(TextUtils.isEmpty(defaults.getName())
				|| TextUtils.isEmpty(defaults.getUrl())
				|| TextUtils.isEmpty(defaults.getIcon())
				|| TextUtils.isEmpty(defaults.getVersion())
				|| TextUtils.isEmpty(defaults.getAuthor())
				|| TextUtils.isEmpty(defaults.getDate())
				|| TextUtils.isEmpty(defaults.getStatus())
				|| TextUtils.isEmpty(defaults.getCategory())
				|| TextUtils.isEmpty(defaults.getType())
				|| TextUtils.isEmpty(defaults.getNote())
				|| TextUtils.isEmpty(defaults.getLabel()) || TextUtils
					.isEmpty(defaults.getExtra()));
	}

	/**
	 * Freshness comes from the settings cache's isCached check on the config_last_update key with
	 * an empty second argument. ConfigResponseHandler stores its timestamp under that same key and
	 * argument.
	 */
	@Override
	protected final boolean isUpToDate() {
		return store.getSettingsCache().isCached("config_last_update", "");
	}

	/**
	 * Empty saved text skips parsing. Empty text or a parse failure leaves current unchanged, so
	 * update can still fall back to defaults.
	 */
	@Override
	protected final void loadLocal() {
		try {
			final String src = store.getConfigResponse();
			if (!TextUtils.isEmpty(src)) {
				parser.parse(new JSONObject(src));
				current = parser.getTarget();
			}
		} catch (Exception ex) {
			new StringBuilder("Can't load local config: ").append(ex.getMessage());
		}
	}

	/**
	 * Выбирает режим запроса конфигурации (2 или 1).
	 * 
	 * @return <code>true</code> для режима 2.
	 */
	public abstract boolean isOnlineFirst();

	/**
	 * Uses mode 2 when isOnlineFirst is true, otherwise 1. On any exception the assignment is
	 * skipped and current keeps its old value; if that is null, update then tries loadLocal.
	 */
	@Override
	protected final void loadRemote() {
		try {
			current = source.loadAppConfig(isOnlineFirst() ? 2 : 1, getAppId(),
					parser,
					new ConfigResponseHandler());
		} catch (StatusException ex) {
			new StringBuilder("Configurations instantiate problem: ").append(ex.getMessage());
		} catch (Exception ex) {
			new StringBuilder("Configurations instantiate problem: ").append(ex.getMessage());
		}
	}

	/**
	 * Возвращает идентификатор, передаваемый в запрос конфигурации.
	 * 
	 * @return Идентификатор.
	 */
	public abstract int getAppId();

	/**
	 * Saves the raw text first and stamps config_last_update with Clock.now() afterwards. The
	 * timestamp is therefore written only when the text was saved without an IOException.
	 */
	private final class ConfigResponseHandler implements ResponseCallback<SimpleResponse> {

		@Override
		public final void onResult(SimpleResponse response) {
			try {
				store.setConfigResponse(response.getText());
				store.getSettingsCache().put("config_last_update", "", Clock.now());
			} catch (IOException ex) {
				new StringBuilder("Can't save response data: ").append(ex.getMessage());
			}
		}
	}
}
