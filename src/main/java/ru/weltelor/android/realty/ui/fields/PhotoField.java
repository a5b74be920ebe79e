/*
 * Form field that manages a set of photos to upload. Its value is an insertion-ordered map from
 * photo path to the server's PhotoLink, where a null link marks a failed upload. A picked file
 * becomes a gallery item. When its bitmap decodes, PhotoLoadListener caches it and asks the upload
 * controller to upload it, and the controller reports back through onProgress, onUploaded and
 * onUploadFailed. Removing an item either queues a server delete or drops the path from the upload
 * queue. onDataChanged rebuilds the gallery from value, the upload queue and pending deletes, and
 * without a loaded controller the gallery stays empty.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;


import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.model.form.FormController;
import ru.weltelor.android.realty.model.form.PhotoUploadController;
import ru.weltelor.android.realty.model.objects.PhotoLink;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.fields.binding.Converter;
import ru.weltelor.android.realty.ui.fields.binding.PhotoMapConverter;
import ru.weltelor.android.utils.library.filepick.PathListener;
import ru.weltelor.android.utils.library.image.loader.LoadRequest;
import ru.weltelor.android.utils.library.view.gallery.AddingGalleryItem;
import ru.weltelor.android.utils.library.view.gallery.GalleryItem;
import ru.weltelor.android.utils.library.view.gallery.GalleryOverlayItem;
import ru.weltelor.android.utils.library.view.gallery.LinearGalleryAddingItemView;
import ru.weltelor.android.utils.library.view.gallery.LinearGalleryItemView;
import ru.weltelor.android.utils.library.view.gallery.LinearGalleryView;

/**
 * Объект поля загрузки фотографий на сервер в форме, с возможностью
 * кеширования фотографий. Позволяет управлять
 * набором загруженных фотографий — добавлять новые или удалять
 * существующие.
 */
public final class PhotoField extends BaseField<Map<String, PhotoLink>>
		implements PhotoUploadController.PhotoUploadListener, PhotoUploadController.PhotoDeleteListener,
		PathListener {
	/**
	 * Приемник действий, связанных с добавлением фотографий.
	 */
	private final class AddPhotoAction implements LinearGalleryAddingItemView.OnAddClickListener {
		/**
		 * Opens the picker only when a controller with an uploader is attached. The chosen path
		 * returns through onPathPicked because setFormPhotoController makes this field the
		 * uploader's listener.
		 */
		@Override
		public void onAddClick() {
			if (controller2 != null && controller2.uploader != null) {
				controller2.uploader.pickFile();
			}
		}
	}

	/**
	 * Gallery item for a path whose file exists on the device. Its bitmap is decoded once and kept
	 * in bitmaps. The selected flag marks a failed upload, and onSelected retries it.
	 */
	private final class CachedPhotoItem extends GalleryOverlayItem {
		private String path;

		public CachedPhotoItem(String path) {
			this.path = path;
		}

		@Override
		public void bindView(ImageView view, View overlay) {
			// Until the bitmap is cached, the app loader decodes it and PhotoLoadListener stores
			// it and starts the upload. After that, the base class draws from getBitmap.
			if (!bitmaps.containsKey(path)) {
				App.getImageLoader().load(path, view, new PhotoLoadListener());
			} else {
				super.bindView(view, overlay);
			}
		}

		/**
		 * Equality and hashCode use only the path, so a recreated item for the same file equals
		 * the old one.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			CachedPhotoItem that = (CachedPhotoItem) o;

			return path != null ? path.equals(that.path) : that.path == null;

		}

		@Override
		public String getKey() {
			return path;
		}

		@Override
		public int getType() {
			return 1;
		}

		@Override
		public int hashCode() {
			return path != null ? path.hashCode() : 0;
		}

		@Override
		protected Bitmap getBitmap() {
			return bitmaps.get(path);
		}

		@Override
		protected Drawable getOverlayDrawable() {
			return ContextCompat.getDrawable(getContext(),
					android.R.drawable.stat_notify_error);
		}

		@Override
		protected void onSelected() {
			// Retry: clears the failed flag, shows progress and queues the path again. The outcome
			// arrives in onUploaded or onUploadFailed.
			selected = false;
			photoGallery.beginProgress(this);
			controller2.markForUpload(this.path);
		}
	}

	/**
	 * Keeps value and the controller's upload and delete state in step with removals and
	 * reordering done in the gallery.
	 */
	private final class GalleryChangeListener implements LinearGalleryView.OnGalleryItemsChangeListener {

		@Override
		public void onItemAdded(GalleryItem item) {
			notifyValueChanged(false);
		}

		@Override
		public void onItemRemoved(GalleryItem item) {
			if (item != null) {
				String path = item.getKey();

				// An uploaded photo (non-null link) stays in value until onDeleted confirms the
				// server delete. A failed one (null link) is simply dropped. A path absent from
				// value is still queued or uploading, so it is taken out of the queue instead.
				if (value.containsKey(path)) {
					if (value.get(path) != null) {
						if (path != null) {
							controller2.markForDelete(path, value.get(path));
						}
					} else {
						value.remove(path);
					}
				} else {
					// It was in upload queue only
					photoGallery.endProgress(item);
					removeFromUploadQueue(path);
				}
				// The cached bitmap and item map entry are cleared whichever branch ran above.
				bitmaps.remove(path);
				galleryItems.remove(path);
				// One item fewer may bring the count back under maxPhotos, so the add tile,
				// message and validity are all re-evaluated.
				addItem.setVisible(canAddMore());
				updateMessage();
				setShowInvalid(!isValid());
				notifyValueChanged(false);
			}
		}

		@Override
		public void onItemsChanged(List<GalleryItem> oldItems) {
			// Rebuilds value in the order of the items passed in, and each path keeps its link.
			// LinkedHashMap preserves this insertion order, so the serialized value follows the
			// gallery order.
			Map<String, PhotoLink> newVal = new LinkedHashMap<>();
			for (GalleryItem item : oldItems) {
				String path = item.getKey();
				newVal.put(path, value.get(path));
			}
			value = newVal;
			notifyValueChanged(false);
		}
	}

	/**
	 * Item for a path with no file on the device, shown through Universal Image Loader. It hides
	 * the overlay, clears the overlay click listener and never starts an upload.
	 */
	private final class LocalPhotoItem implements GalleryItem {
		private String path;
		private DisplayImageOptions displayOptions;

		public LocalPhotoItem(String path) {
			this.path = path;
			// параметры отображения изображения
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.resetViewBeforeLoading(true);
			builder.cacheInMemory(true);
			builder.cacheOnDisk(true);
			// Power-of-two subsampling decodes a smaller bitmap to save memory.
			builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
			displayOptions = builder.build();
		}

		@Override
		public void bindView(ImageView view, View overlay) {
			((LinearGalleryItemView) overlay).getOverlayView().setVisibility(
					View.INVISIBLE);
			overlay.setOnClickListener(null);
			ImageLoader.getInstance().displayImage(path, view, displayOptions,
					new PhotoDisplayListener());
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			LocalPhotoItem that = (LocalPhotoItem) o;

			return path != null ? path.equals(that.path) : that.path == null;

		}

		@Override
		public String getKey() {
			return path;
		}

		@Override
		public int getType() {
			return 1;
		}

		@Override
		public int hashCode() {
			return path != null ? path.hashCode() : 0;
		}
	}

	private final class PhotoDisplayListener extends
			SimpleImageLoadingListener {
		/**
		 * Сигнализирует о окончании загрузки изображения в {@link ImageView}.
		 *
		 * @param imageUri
		 *            Uri изображения
		 * @param loadedImage
		 *            загруженное изображение
		 */
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Releases the lock taken in onLoadingStarted once the image is shown.
			photoGallery.unlockKey(imageUri);
		}

		/**
		 * Сигнализирует о начале загрузки изображения в {@link ImageView}.
		 *
		 * @param imageUri
		 *            Uri изображения
		 * @param view
		 *            представление, в которое загружается изображение
		 */
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			// The key stays locked and a placeholder is shown until onLoadingComplete.
			photoGallery.lockKey(imageUri);
			((ImageView) view).setImageResource(R.drawable.decode_photo_placeholder);
		}
	}

	/**
	 * Приемник сигналов о загрузках фотографий, кеширующий загруженные
	 * изображения элементов галереи.
	 */
	private final class PhotoLoadListener implements LoadRequest.LoadListener {

		@Override
		public void onLoadStarted(String filePath) {
			// The key is locked while decoding. onLoadSuccess and onLoadCancelled unlock it.
			photoGallery.lockKey(filePath);
		}

		@Override
		public void onLoadSuccess(String filePath, Bitmap bitmap) {
			photoGallery.unlockKey(filePath);
			// Results for items removed while decoding are ignored, because galleryItems no longer
			// holds their path.
			if (galleryItems.containsKey(filePath)) {
				bitmaps.put(filePath, bitmap);
				GalleryItem item = galleryItems.get(filePath);
				// A path not yet in value is a new photo: it is queued for upload, and the
				// controller's callbacks fill value later. A path already in value whose item is
				// selected had a failed upload, so the adapter is refreshed to re-bind it with the
				// now cached bitmap.
				if (!value.containsKey(filePath)) {
					if (controller2 != null) {
						// controller will maintain value from success
						photoGallery.beginProgress(item);
						if (filePath != null) {
							controller2.markForUpload(filePath);
						}
					}
				} else if (item instanceof GalleryOverlayItem) {
					if (((GalleryOverlayItem) item).selected) {
						// re-bind image in case when mark for upload failed 
						gridAdapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		public void onLoadCancelled(String filePath) {
			photoGallery.unlockKey(filePath);
		}

		@Override
		public void onLoadFailed(String filePath) {
			// An undecodable file is removed from the gallery and the user is told.
			photoGallery.removeItem(galleryItems.get(filePath));
			Toast.makeText(getContext(), R.string.photo_decode_failed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Внутреннее хранилище закешированных фотографий.
	 */
	protected Map<String, Bitmap> bitmaps;

	/**
	 * The "add photo" tile. Its visibility is recomputed with canAddMore after every change in
	 * item count.
	 */
	private AddingGalleryItem addItem;

	/**
	 * Адаптер контейнера фотографий.
	 */
	protected BaseAdapter gridAdapter;

	/**
	 * Внутреннее хранилище элементов галереи фотографий, сопоставленных с их
	 * путями.
	 */
	protected LinkedHashMap<String, GalleryItem> galleryItems;

	/**
	 * Контейнер фотографий этого поля.
	 */
	protected LinearGalleryView photoGallery;

	/**
	 * Текстовый комментарий под галереей.
	 */
	protected TextView messageView;

	/**
	 * Привязчик значения, сериализующий словарь путь → {@link PhotoLink}.
	 */
	protected PhotoMapConverter valueBinder;

	/**
	 * Upload controller, null until setFormPhotoController. removeFromUploadQueue, updateItems and
	 * onPathPicked read it without a null check, so they must run only after it is set.
	 */
	private PhotoUploadController controller2;

	/**
	 * Конструктор класса
	 *
	 * @param context {@inheritDoc}
	 */
	public PhotoField(Context context) {
		super(context);
		// Insertion-ordered maps keep photos in the order they were added or arranged.
		value = new LinkedHashMap<>();
		bitmaps = new HashMap<>();
		galleryItems = new LinkedHashMap<>();
	}

	/**
	 * Метод проверки наличия файла изображения по переданному пути.
	 *
	 * @param filePath
	 *            путь к файлу с изображением
	 * @return true, если файл по указанному пути существует
	 */
	private static boolean fileExists(String filePath) {
		return new File(filePath).exists();
	}

	/**
	 * Existing files get a CachedPhotoItem, flagged selected when value holds a null link. Any
	 * other path gets a LocalPhotoItem. A key put twice replaces the item but keeps its first
	 * position in the LinkedHashMap.
	 */
	private void addItems(Collection<String> keys) {
		for (String key : keys) {
			if (fileExists(key)) {
				CachedPhotoItem item = new CachedPhotoItem(key);
				item.selected = value.containsKey(key) && value.get(key) == null;
				galleryItems.put(key, item);
			} else {
				LocalPhotoItem item = new LocalPhotoItem(key);
				galleryItems.put(key, item);
			}
		}
	}

	/**
	 * Stores the upload result (null for a failure), stops the item's progress, then refreshes
	 * validity, listeners and the message.
	 */
	private void addValue(String path, PhotoLink photo) {
		value.put(path, photo);
		photoGallery.endProgress(galleryItems.get(path));
		setShowInvalid(!isValid());
		notifyValueChanged(false);
		updateMessage();
	}

	/**
	 * The first queue entry is the upload in progress. Example: with queue [a, b, c], removing b
	 * just drops it, while removing a cancels running uploads and starts b.
	 */
	private void removeFromUploadQueue(String path) {
		if (path != null) {
			PhotoUploadController uploadController = controller2;
			if (uploadController.uploadingItems.size() != 0) {
				String current = uploadController.uploadingItems.get(0);
				uploadController.uploadingItems.remove(path);
				// удаляется текущая загрузка: отменяем её и запускаем следующую
				if (current.equals(path)) {
					App.getAppServices().photoUploader.cancelAll();
					if (uploadController.uploadingItems.size() > 0) {
						uploadController.uploadPhoto(uploadController.uploadingItems.get(0));
					}
				}
			}
		}
	}

	/**
	 * Without a controller there is no limit. With one, adding needs the controller loaded and
	 * fewer than maxPhotos items.
	 */
	private boolean canAddMore() {
		return controller2 == null
				|| (photoGallery.itemCount() < controller2.maxPhotos && controller2.loaded);
	}

	private Map<String, PhotoLink> getDeletingItems() {
		return controller2 == null ? new LinkedHashMap<String, PhotoLink>()
				: controller2.getDeletingItems();
	}

	private ArrayList<String> getUploadingItems() {
		return controller2 == null ? new ArrayList<String>()
				: controller2.uploadingItems;
	}

	/**
	 * The path the controller is uploading shows its percent, other queued paths show 0, and any
	 * remaining path shows 360.
	 */
	private void updateItems(Collection<String> updating) {
		for (String path : updating) {
			GalleryItem galleryItem = galleryItems.get(path);
			photoGallery.beginProgress(galleryItem);
			// прогресс текущей загрузки, 0 для ожидающих в очереди
			int progress = controller2.progress.path.equals(path) ? controller2.progress.getPercent()
					: controller2.uploadingItems.contains(path) ? 0 : 360;
			photoGallery.updateProgress(galleryItem, progress);
		}
	}

	/**
	 * While the controller is not loaded, the gallery is hidden and a red error text replaces it.
	 * When it is loaded and dragging is enabled, the drag hint appears only from two items upward.
	 * With drag disabled, the message is left as it was.
	 */
	private void updateMessage() {
		if (controller2 == null || controller2.loaded) {
			photoGallery.setVisibility(View.VISIBLE);
			if (photoGallery.isDragEnabled()) {
				messageView.setText(R.string.photo_dragndrop);
				messageView
						.setTextColor(ContextCompat.getColor(getContext(), R.color.basic_text_inactive_color));
				messageView.setVisibility(photoGallery.itemCount() < 2 ? View.GONE
						: View.VISIBLE);
			}
		} else {
			photoGallery.setVisibility(View.GONE);
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(R.string.error_prepare_photos);
			messageView.setTextColor(ContextCompat.getColor(getContext(), R.color.basic_red));
		}
	}

	/**
	 * Only guarantees a non-null value. The views are built in initViews.
	 */
	@Override
	protected void createContent() {
		if (value == null) {
			value = new LinkedHashMap<>();
		}
	}

	@Override
	public void initViews() {
		addItem = new AddingGalleryItem(getContext().getString(R.string.add_photo),
				new AddPhotoAction());

		// setting up contents
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.field_select_photo, this, true);
		photoGallery = (LinearGalleryView) findViewById(R.id.gallery);
		// The adapter of the gallery's inner grid, kept so notifyDataSetChanged can force items to
		// re-bind.
		gridAdapter = (BaseAdapter) ((AdapterView<?>) photoGallery
				.findViewById(R.id.grid)).getAdapter();
		photoGallery.setOnGalleryItemsChangeListener(new GalleryChangeListener());
		photoGallery.registerObserver(addItem);
		addItem.setVisible(canAddMore());
		messageView = (TextView) findViewById(R.id.message);
		messageView.setVisibility(View.GONE);
	}

	@Override
	protected void onDataChanged() {
		// Read before the gallery is cleared. It is the controller's live list, not a copy.
		ArrayList<String> updating = getUploadingItems();

		// Модифицируем контейнер...
		galleryItems.clear();
		photoGallery.clearItems();
		// clearItems also drops the add tile, so it is registered again.
		photoGallery.registerObserver(addItem);

		// Items are rebuilt only for a loaded controller. Otherwise the gallery is left empty and
		// updateMessage shows the error.
		if (controller2 != null && controller2.loaded) {
			Set<String> keys = value.keySet();
			ArrayList<String> toAdd = new ArrayList<>(keys);
			Set<Map.Entry<String, PhotoLink>> deletingSet = getDeletingItems()
					.entrySet();

			// фильтруем из списка на добавление фотографии, которые удаляются с
			// сервера
			for (Map.Entry<String, PhotoLink> item : deletingSet) {
				// Photos awaiting server deletion stay hidden even though value keeps them until
				// onDeleted.
				if (toAdd.contains(item.getKey())) {
					toAdd.remove(item.getKey());
				}
			}

			// Собираем элементы...
			addItems(toAdd);
			// Queued uploads come after the stored photos, so a photo still uploading appears with
			// its progress restored by updateItems.
			addItems(updating);

			// ... добавляем их в галерею...
			photoGallery.setItems(new ArrayList<>(galleryItems
					.values()));
			addItem.setVisible(canAddMore());

			updateItems(updating);

			// Called only once the rebuilt gallery and progress are in place.
			controller2.flushPendingUris();
		}

		// Обновляем прочую информацию
		updateMessage();
		refreshView();
	}

	/**
	 * Нотификация об удалении запрошенной фотографии на сервере.
	 *
	 * @param filePath путь к удалённой фотографии
	 */
	@Override
	public void onDeleted(String filePath) {
		// The server confirmed the delete, so only now does the path leave value. The gallery item
		// was already removed by the user.
		value.remove(filePath);
		addItem.setVisible(canAddMore());
		notifyValueChanged(false);
	}

	@Override
	public void onDeleteFailed(String filePath) {
		// With or without a path, the gallery is then rebuilt from value and the controller's
		// state.
		if (filePath == null) {
			// ошибка без пути: сбрасываем значение поля и сессию загрузки
			value.clear();
			((FormController) controller).resetUploadSession();
			setShowInvalid(false);
			notifyValueChanged(false);
		}

		onDataChanged();
	}

	@Override
	public boolean isEmpty() {
		// Failed uploads count too: a map holding only null links is not empty.
		return value == null || value.size() == 0;
	}

	@Override
	public boolean isValid() {
		// Adds the converter's check of the photo map to the base rules.
		return super.isValid() && getValueBinder().isValid(value);
	}

	@Override
	public void onPathPicked(String path) {
		// Checks the count limit first, then duplicates among stored photos. Only an existing file
		// is added, and any other path is ignored. The upload does not start here: it begins when
		// the item is bound and its bitmap decodes.
		if (photoGallery.itemCount() == controller2.maxPhotos) {
			Toast t = Toast.makeText(
					getContext(),
					getResources().getString(R.string.photos_max_count_reached,
							controller2.maxPhotos),
					Toast.LENGTH_LONG);
			t.show();
		} else if (value.containsKey(path)) {
			Toast t = Toast.makeText(getContext(), R.string.photo_already_added,
					Toast.LENGTH_LONG);
			t.show();
		} else if (fileExists(path)) {
			CachedPhotoItem item = new CachedPhotoItem(path);
			photoGallery.addItem(item);
			galleryItems.put(path, item);
			addItem.setVisible(canAddMore());
			updateMessage();
		}
	}

	/**
	 * Нотификация о ходе загрузки фотографии на сервер.
	 *
	 * @param localPath
	 *            путь к локальному файлу, до этого добавленный при помощи
	 *            {@link PhotoUploadController#markForUpload(String)}.
	 */
	@Override
	public void onProgress(String localPath, int progress) {
		// The progress value goes to the gallery as received.
		photoGallery.updateProgress(galleryItems.get(localPath), progress);
	}

	@Override
	protected void notifyValueChanged(boolean immediate) {
		// Listeners receive the map serialized by the converter, not the map itself.
		if (valueChangedListener != null) {
			valueChangedListener.onValueChanged(getName(),
					getValueBinder().serialize(value), immediate);
		}
	}

	@Override
	public Converter<Map<String, PhotoLink>> getValueBinder() {
		// Created lazily on first use.
		if (valueBinder == null) {
			valueBinder = new PhotoMapConverter();
		}
		return valueBinder;
	}

	@Override
	public void onUploaded(String localPath, PhotoLink uploaded) {
		// Success path: the link replaces nothing and is appended under the local path, or
		// replaces the null link of a retried photo.
		addValue(localPath, uploaded);
	}

	@Override
	public void onUploadFailed(String localPath) {
		// A failure without a path resets the whole field and the form's upload session. With a
		// path, the item is flagged selected and stored with a null link so it can be retried
		// through onSelected. This casts the item to GalleryOverlayItem.
		if (localPath == null) {
			// ошибка без пути: сбрасываем значение поля и сессию загрузки
			value.clear();
			((FormController) controller).resetUploadSession();
			setShowInvalid(false);
			notifyValueChanged(false);
			onDataChanged();
		} else {
			((GalleryOverlayItem) galleryItems.get(localPath)).selected = true;
			addValue(localPath, null);
		}
	}

	/**
	 * Установка контроллера управления фотографиями
	 *
	 * @param controller контроллер загрузки фотографий
	 */
	public void setFormPhotoController(PhotoUploadController controller) {
		// Registers this field as the controller's callback, upload listener, delete listener and,
		// when an uploader exists, as the uploader's path listener. Call it before data arrives,
		// since onDataChanged shows nothing without it.
		this.controller2 = controller;
		controller.callback = this;
		if (controller.uploader != null) {
			controller.uploader.listener = this;
		}
		controller.listener = this;
		controller.deleteListener = this;
	}

	@Override
	public void setValue(Map<String, PhotoLink> value) {
		// A null argument becomes an empty map, so other methods can rely on value being non-null.
		if (value == null) {
			value = new LinkedHashMap<>(0);
		}
		super.setValue(value);
	}

}
