package ru.weltelor.android.utils.library.mcc.client;

/**
 * Шаблон для блока, вычитывающего данные: загружает из сети или из локального
 * хранилища, если ничего не нашлось - ставит дефолты, неполные данные
 * дополняет дефолтами.
 * 
 */
public abstract class CachedLoader<T> {
	/** Текущие данные */
	protected T current;
	/** Дефолтные данные */
	protected T defaults;

	/**
	 * Создает дефолты.
	 */
	public abstract void createDefaults();

	/**
	 * Нужно для решения о загрузке из сети.
	 * 
	 * @return <code>true</code>, если можно загружать из сети.
	 */
	public abstract boolean isRemoteEnabled();

	/**
	 * Проверяет, актуальны ли данные в локальном хранилище.
	 * 
	 * @return <code>true</code>, если данные актуальны.
	 */
	protected abstract boolean isUpToDate();

	/**
	 * Восстанавливает данные из локального стора.
	 */
	protected abstract void loadLocal();

	/**
	 * Загружает данные из сети.
	 */
	protected abstract void loadRemote();

	/**
	 * Сливает текущие данные с дефолтными.
	 * 
	 * @param current
	 * @param defaults
	 */
	protected abstract void merge(T current, T defaults);

	/**
	 * Проверяет, полон ли комплект данных.
	 * 
	 * @param current
	 * @return <code>true</code>, если данные полные.
	 */
	protected abstract boolean isComplete(T current);

	private T loadDefaults() {
		// Defaults are created lazily, the first time they are needed.
		if (defaults == null) {
			createDefaults();
		}
		return defaults;
	}

	/**
	 * Возвращает данные класса, если они есть, иначе дефолты.
	 * 
	 * @return Данные.
	 */
	public final T getData() {
		// Never returns null unless createDefaults leaves defaults null.
		return current != null ? current : loadDefaults();
	}

	/**
	 * Обновляет данные класса. Если локальные данные актуальны или загрузка из сети
	 * запрещена - читает локальный кэш, иначе пробует загрузить из сети, а при
	 * неудаче читает локальный кэш. Если данных так и нет - скармливает дефолты.
	 */
	public final void update() {
		// Рассматриваем случай, когда мы решили, что уже вычитано и можно дергать из стора
		if (isUpToDate() || !isRemoteEnabled()) {
			// A remote load is not attempted when the cache is current or remote loading is
			// disabled.
			loadLocal(); /* Грузим из стора */
		} else { /* Есть надобность в рефрешинге стора */
			/* Колбек обновляет локальный стор */
			loadRemote();
			/* Если сеть недоступна - пережевываем локальный стор */
			if (current == null)
				loadLocal();
		}
		/* так и не стырили, тащим дефолты */
		if (current == null) {
			// Only defaults is filled here, and current stays null; getData then returns the
			// defaults.
			createDefaults();
		} else if (!isComplete(current)) {
			// Incomplete data has only its empty fields filled from the defaults.
			merge(current, loadDefaults());
		}
	}
}
