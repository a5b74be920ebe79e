/*
 * Loads the bundle of services and home-screen tiles through the CachedLoader flow, and hands
 * itself to a LoaderTask for background loading. Remote and local loading both end in
 * resolveIcons, which looks up a drawable per service and item. The response handler caches the
 * raw text and a timestamp in MccSettings. The task listener clears the task and notifies
 * observers with current.
 */
package ru.weltelor.android.utils.library.mcc.client;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;
import java.util.Observable;

import org.json.JSONObject;

import ru.weltelor.android.utils.library.Clock;
import ru.weltelor.android.utils.library.ObjectUtils;
import ru.weltelor.android.utils.library.api.response.BaseResponse;
import ru.weltelor.android.utils.library.api.response.ResponseCallback;
import ru.weltelor.android.utils.library.mcc.api.info.InfoApi;
import ru.weltelor.android.utils.library.mcc.api.info.InfoBundle;
import ru.weltelor.android.utils.library.mcc.api.info.InfoItem;
import ru.weltelor.android.utils.library.mcc.api.info.ServiceInfo;
import ru.weltelor.android.utils.library.mcc.api.info.parser.ServicesAndAppsParser;
import ru.weltelor.android.utils.library.mcc.api.info.response.ResponseServices;
import ru.weltelor.android.utils.library.mcc.client.task.LoaderRequest;
import ru.weltelor.android.utils.library.mcc.client.task.LoaderTask;

public abstract class ServicesLoader extends CachedLoader<InfoBundle> {

	protected LoaderTask task;
	protected Context context;
	protected InfoApi source;
	protected MccSettings store;
	protected ChangeNotifier notifier;
	protected ServicesTaskListener taskListener;

	/**
	 * Конструктор.
	 * 
	 * @param context
	 * @param source
	 * @param store
	 */
	public ServicesLoader(@NonNull Context context, @NonNull InfoApi source,
			@NonNull MccSettings store) {
		super();
		this.context = context;
		this.source = source;
		this.store = store;
		this.notifier = new ChangeNotifier();
		this.taskListener = new ServicesTaskListener();
	}

	/**
	 * Resources.getIdentifier returns 0 when the package has no drawable with that name.
	 */
	private static int getDrawableId(Resources resources, String item, String packageName) {
		return resources.getIdentifier(item, "drawable", packageName);
	}

	private static String servicesIconName(String name) {
		return "services_ic_" + name;
	}

	/**
	 * Stores each drawable id through setPriority, using the service key or the item title as the
	 * suffix after "services_ic_". For example, key "mail" looks up services_ic_mail, and a
	 * missing drawable gives 0.
	 */
	private void resolveIcons(InfoBundle bundle) {
		final Resources resources = context.getResources();
		final String packageName = context.getPackageName();
		for (ServiceInfo service : bundle.getServices()) {
			service.setPriority(getDrawableId(resources, servicesIconName(service.getKey()),
					packageName));
		}
		for (InfoItem item : bundle.getItems()) {
			item.setPriority(getDrawableId(resources, servicesIconName(item.getTitle()), packageName));
		}
	}

	/**
	 * Replaces either list with the defaults' list only when it is null or empty. A non-empty list
	 * is kept whole and never combined with the defaults element by element.
	 */
	@Override
	public final void merge(InfoBundle current, InfoBundle defaults) {
		if (current.getItems() == null || current.getItems().size() == 0)
			current.setItems(defaults.getItems());
		if (current.getServices() == null || current.getServices().size() == 0)
			current.setServices(defaults.getServices());
	}

	/**
	 * Выбирает режим запроса списка сервисов (2 или 1).
	 * 
	 * @return <code>true</code> для режима 2.
	 */
	public abstract boolean isOnlineFirst();

	/**
	 * Complete only when both lists are non-null and non-empty. For example, three services and
	 * zero items gives false, so update merges in the default items.
	 */
	@Override
	public final boolean isComplete(InfoBundle defaults) {
		return !(defaults.getItems() == null || defaults.getItems().size() == 0
				|| defaults.getServices() == null || defaults.getServices().size() == 0);
	}

	/**
	 * Возвращает список дефолтных сервисов.
	 * 
	 * @return Список сервисов.
	 */
	public abstract List<ServiceInfo> getServices();

	/**
	 * Builds a fresh bundle on each call. getData calls it only while defaults is null, whereas
	 * update calls it whenever current is still null.
	 */
	@Override
	public final void createDefaults() {
		defaults = new InfoBundle();
		defaults.setServices(getServices());
		defaults.setItems(getIcons());
	}

	/**
	 * Возвращает список дефолтных плиток на главном экране.
	 * 
	 * @return Список плиток.
	 */
	public abstract List<InfoItem> getIcons();

	@Override
	protected final boolean isUpToDate() {
		return store.getSettingsCache().isCached("services_last_update", "");
	}

	/**
	 * Uses a new ServicesAndAppsParser on each call. Empty text or a parse failure leaves current
	 * unchanged and skips icon lookup.
	 */
	@Override
	protected final void loadLocal() {
		try {
			final String src = store.getServicesResponse();
			if (!TextUtils.isEmpty(src)) {
				final ServicesAndAppsParser parser = new ServicesAndAppsParser();
				parser.parse(new JSONObject(src));
				current = parser.info;
				resolveIcons(current);
			}
		} catch (Exception ex) {
			new StringBuilder("Can't load local data: ").append(ex.getMessage());
		}
	}

	/**
	 * Uses mode 2 when isOnlineFirst is true, otherwise 1. If getServices throws, current keeps
	 * its old value and resolveIcons is skipped.
	 */
	@Override
	protected final void loadRemote() {
		try {
			current = source.getServices(isOnlineFirst() ? 2 : 1,
					new ServicesResponseHandler());
			resolveIcons(current);
		} catch (StatusException ex) {
			new StringBuilder("Services instantiate problem: ").append(ex.getMessage());
		} catch (Exception ex) {
			new StringBuilder("Services instantiate problem: ").append(ex.getMessage());
		}
	}

	public final ChangeNotifier getNotifier() {
		return notifier;
	}

	/**
	 * Инициализирует, запускает таск по загрузке сервисов.
	 * 
	 * @return <code>true</code> если загрузка еще не была запущена
	 */
	public final boolean startLoading() {
		// Starts a new task only when none is running. A call made while one runs returns false
		// and queues nothing.
		boolean started;

		if (!ObjectUtils.isRunning(task)) {
			started = true;
			task = new LoaderTask();
			task.execute(new LoaderRequest(this, taskListener));
		} else {
			started = false;
		}

		return started;
	}

	/**
	 * Приостанавливает, отменяет загрузку списка сервисов.
	 */
	public final void stopLoading() {
		// Does nothing when no task is running. Otherwise it cancels the network request by its
		// tag before cancelling the task.
		if (ObjectUtils.isRunning(task)) {
			source.cancel("Mcc_Info_Services");
			task.cancel(false);
		}
	}

	/**
	 * Коллбек ответа со списком сервисов: сохраняет ответ в локальный стор.
	 */
	private final class ServicesResponseHandler implements ResponseCallback {

		/**
		 * The cast requires a ResponseServices. The text is saved before the timestamp, so a
		 * failed save leaves services_last_update untouched.
		 */
		@Override
		public final void onResult(BaseResponse baseResponse) {
			ResponseServices rs = (ResponseServices)baseResponse;
			try {
				store.setServicesResponse(rs.getText());
				store.getSettingsCache().put("services_last_update", "", Clock.now());
			} catch (IOException ex) {
				new StringBuilder("Can't save response data: ").append(ex.getMessage());
			}
		}
	}

	/**
	 * Overrides setChanged so that code inside this loader can call it, since Observable declares
	 * it protected. Observable's notifyObservers sends nothing unless setChanged was called first.
	 */
	public final class ChangeNotifier extends Observable {

		@Override
		protected final void setChanged() {
			super.setChanged();
		}
	}

	public final class ServicesTaskListener implements LoaderRequest.Callback {

		/**
		 * Clears task first so that startLoading can begin a new load, then sends current as it
		 * stands, which may be null.
		 */
		@Override
		public final void onComplete() {
			task = null;
			notifier.setChanged();
			notifier.notifyObservers(current);
		}
	}
}
