package ru.weltelor.android.utils.library.mcc.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import ru.weltelor.android.utils.library.storage.VersionedPrefs;

/**
 * Хранилище настроек Mcc
 */
public final class MccSettings extends VersionedPrefs {
	/**
	 * Кэш для хранения времени последнего запуска задачи для каждого ключа
	 */
	public final class SettingsCache extends DefaultStore {
		/**
		 * The value passed alongside this key is always "" in this code, so there is one timestamp
		 * per key.
		 */
		public static final String TERMS_OF_USE_LAST_UPDATE = "terms_of_use_last_update";
		private static final String CONFIG_LAST_UPDATE = "config_last_update";
		private static final String SERVICES_LAST_UPDATE = "services_last_update";

		/**
		 * 7 days in ms: 7*24*60*60*1000 = 604,800,000, which fits in an int (max about 2.147e9). A
		 * span of 25 days or more would overflow int arithmetic.
		 */
		private static final int TERMS_OF_USE_TIMEOUT = 7 * 24 * 60 * 60 * 1000;
		private static final int CONFIG_TIMEOUT = 24 * 60 * 60 * 1000;
		private static final int SERVICES_TIMEOUT = 24 * 60 * 60 * 1000;

		public SettingsCache() {
			super();
		}

		@Override
		public final boolean isCached(String key, String value) {
			// Keys not listed here fall back to the base store's own rule.
			if (key.equals(TERMS_OF_USE_LAST_UPDATE)) return isFresh(key, value, TERMS_OF_USE_TIMEOUT);
			else if (key.equals(CONFIG_LAST_UPDATE)) return isFresh(key, value, CONFIG_TIMEOUT);
			else if (key.equals(SERVICES_LAST_UPDATE)) return isFresh(key, value, SERVICES_TIMEOUT);
			else return super.isCached(key, value);
		}
	}


	/** Время показа диалога по умолчанию */
	private int defaultDialogInterval;

	public MccSettings(@NonNull Context context, @NonNull String prefsName, int defaultDialogInterval) {
		super(context, prefsName);
		this.defaultDialogInterval = defaultDialogInterval;

		// getSettingsCache and getStore cast store to SettingsCache, so the store must stay this
		// type.
		setStore(new SettingsCache());
	}

	@Override
	protected final void onBeforeReset() {
	}

	/**
	 * Отметить показ диалога
	 * @param time время показа диалога
	 */
	public final void setNewVersionDialogShown(long time) {
		// If the stored version differs, "v" is written in the same commit as the value. Otherwise
		// the getters, which check checkVersion, would keep returning nothing.
		boolean updateVersion = !checkVersion();

		SharedPreferences.Editor edits = getPrefs().edit();
		if (updateVersion) {
			edits.putInt("v", version);
		}
		edits.putLong("new_version_dialog_has_shown", time);
		commitEdits(edits);
	}

	/**
	 * Сохранить условия использования
	 * @param termsOfUse условия использования
	 */
	public final void setTermsOfUse(String termsOfUse) {
		boolean updateVersion = !checkVersion();

		SharedPreferences.Editor edits = getPrefs().edit();
		if (updateVersion) {
			edits.putInt("v", version);
		}
		edits.putString("terms_of_use", termsOfUse);
		commitEdits(edits);
	}

	@Override
	protected final void onAfterReset() {
	}

	/**
	 * Сохранить конфигурацию
	 * @param config конфигурация
	 */
	public final void setConfigResponse(String config) {
		boolean updateVersion = !checkVersion();

		SharedPreferences.Editor edits = getPrefs().edit();
		if (updateVersion) {
			edits.putInt("v", version);
		}
		edits.putString("config_response", config);
		commitEdits(edits);
	}

	/**
	 * Кэш для хранения значений о последнем запуске задачи
	 * @return кэш для хранения значений о последнем запуске задачи
	 */
	public final SettingsCache getSettingsCache() {
	  return (SettingsCache) store;
	}

	/**
	 * Сохранить список сервисов
	 * @param config список сервисов
	 */
	public final void setServicesResponse(String config) {
		boolean updateVersion = !checkVersion();

		SharedPreferences.Editor edits = getPrefs().edit();
		if (updateVersion) {
			edits.putInt("v", version);
		}
		edits.putString("services_response", config);
		commitEdits(edits);
	}

	/**
	 * Получить условия использования, если они есть
	 * @return условия использования
	 */
	public final String getTermsOfUse() {
		// Returns null when the stored version does not match, even if text was saved under an
		// older version.
		return checkVersion() ? getPrefs().getString("terms_of_use", null) : null;
	}

	/**
	 * Проверить, есть ли валидный кеш для условий использования
	 * @return true, если в кеше уже есть условия использования. иначе false
	 */
	public final boolean isTermsOfUseCacheValid() {
		// Freshness only: true if terms were fetched in the last 7 days. It does not read the
		// stored text.
		return ((SettingsCache) store).isCached(SettingsCache.TERMS_OF_USE_LAST_UPDATE, "");
	}

	/**
	 * Получить времени показа диалога
	 * @return время показа диалога
	 */
	public final long getNewVersionDialogShown() {
		// If nothing was saved, returns defaultDialogInterval as a long.
		return getPrefs().getLong("new_version_dialog_has_shown", defaultDialogInterval);
	}

	/**
	 * Получить конфигурацию или пустую строку, если ее нет
	 * @return конфигурация или пустая строка
	 */
	public final String getConfigResponse() {
		// Returns "" when nothing was saved or the version does not match.
		return checkVersion() ? getPrefs().getString("config_response", "") : "";
	}

	/**
	 * Получить список сервисов или пустую строку, если ничего нет
	 * @return список сервисов или пустая строка
	 */
	public final String getServicesResponse() {
		return checkVersion() ? getPrefs().getString("services_response", "") : "";
	}

	@Override
	public final VersionedPrefs.Store getStore() {
		return (SettingsCache) store;
	}

}
