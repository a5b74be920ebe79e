/*
 * Shows one place on an OpenStreetMap-tiled map and can also centre the map on the user's own
 * position. The intent supplies the coordinates and title, which are usually built with
 * createArguments. initMapData turns them into the target point, tile source and location tracker,
 * and setupMapView then builds the view, overlays and buttons from those fields, so it must run
 * second. State flag 1 marks a built screen and flag 2 a started one, and onStop stops location
 * tracking only while flag 2 is set. Storage permission is required: refusing it closes the
 * screen.
 */
package ru.weltelor.android.realty.ui.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.helpers.MyLocationProvider;
import ru.weltelor.android.realty.map.Bubble;
import ru.weltelor.android.realty.map.BubbleOverlay;
import ru.weltelor.android.realty.util.LocationUtils;
import ru.weltelor.android.realty.map.PlaceItem;
import ru.weltelor.android.realty.map.ZoomButtonsHelper;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.views.LocationNotificationView;
import ru.weltelor.android.realty.ui.views.MyMapView;
import ru.weltelor.android.utils.library.ArrayUtils;

/**
 * Показывает объект на карте города<br>
 */
public class MapDetails extends CommonActivity {
	/**
	 * Holds the single place marker and its bubble. The bubble is hidden on any map touch-up and
	 * when centring on the user.
	 */
	protected MarkerOverlay markerOverlay;
	protected MyMapView mapView;
	protected MyLocationNewOverlay myLocationOverlay;
	protected ImageView locationButton;
	
	/**
	 * Fallback centre when the intent has no usable coordinates. MarkerOverlay also compares
	 * against it to decide that there is no real place to mark.
	 */
	private final GeoPoint defaultPoint = new GeoPoint(55.160002, 61.402329);
	/**
	 * Either the intent's point or defaultPoint; set in initMapData, which must run before
	 * setupMapView and MarkerOverlay read it.
	 */
	private GeoPoint targetPoint;
	private OnlineTileSourceBase tileSource;
	
	protected MyLocationProvider locationTracker;
	
	protected boolean locationEnabled = false;
	protected LocationNotificationView notificationView;
	
	/**
	 * Packs the extras read back by initMapData ("latitude", "longitude") and by setupActionBar
	 * and MarkerOverlay ("title").
	 */
	public static Bundle createArguments(GeoPoint targetPoint, String title) {
		Bundle result = new Bundle();
		result.putDouble("latitude", targetPoint.getLatitude());
		result.putDouble("longitude", targetPoint.getLongitude());
		result.putString("title", title);
		return result;
	}
	
	@Override
	protected final void setupActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// getStringExtra returns null when no "title" was passed, which leaves the bar without a
		// title.
		String title = getIntent().getStringExtra("title");
		getSupportActionBar().setTitle(title);
	}
	
	@Override
	protected final void onAppReady() {
		// In this path the screen is built and started at once, so both flags are set up front and
		// a later onStop can stop tracking.
		setState(1);
		
		setState(2);
		
		super.onAppReady();
		
		setContentView(R.layout.common_map_details);
		
		initMapData();
		setupMapView();
		
		// The permission is checked on every entry; a refusal comes back through
		// onRequestPermissionsResult with code 7.
		if(ActivityCompat
				.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestStoragePermission();
		}
	}
	
	@Override
	protected final boolean isRootScreen() {
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// вызываем onCreate до проверки интерьера!
		super.onCreate(savedInstanceState);
		// Builds the screen only when the app is already ready; otherwise onAppReady does the same
		// work later.
		if(isAppReady()) {
			// first process
			
			setContentView(R.layout.common_map_details);
			
			initMapData();
			setupMapView();
			
			// Only flag 1 is set here; onStart sets flag 2 after the storage permission check.
			setState(1);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Code 3 comes from the location button. PERMISSION_GRANTED is 0, so allZero means that
		// every requested permission was granted.
		if(3 == requestCode) {
			if(ArrayUtils.allZero(grantResults)) {
				centerOnMyLocation();
			}
			
		} else if(7 == requestCode) {
			// Code 7 is the storage request; anything other than a full grant closes the screen.
			if(!ArrayUtils.allZero(grantResults)) {
				finish();
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(isAppReady() && hasState(1)) {
			if(ActivityCompat
					.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestStoragePermission();
			}
			
			setState(2);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Flag 2 guarantees that setupMapView ran, so the overlay and tracker fields are not null
		// here.
		if(isAppReady() && hasState(2)) {
			// останавливаем отслеживание геопозиции
			myLocationOverlay.disableMyLocation();
			locationTracker.stopTracking();
			clearState(2);
		}
	}
	
	private void initMapData() {
		// Missing extras read as 0, which the check below treats as "no point".
		double latitude = getIntent().getDoubleExtra("latitude", 0);
		double longitude = getIntent().getDoubleExtra("longitude", 0);
		
		// Either coordinate being exactly 0 selects the default. For example, latitude 0 with
		// longitude 30 still shows defaultPoint.
		if(latitude != 0 && longitude != 0) {
			targetPoint = new GeoPoint(latitude, longitude);
		} else {
			targetPoint = defaultPoint;
		}
		
		final int tileSize = getResources().getInteger(R.integer.map_tile_size);
		// Mapnik-style source with zoom levels 0 to 18, PNG tiles of the resource-defined size,
		// and three interchangeable hosts.
		tileSource = new XYTileSource("Mapnik", 0, 18, tileSize, ".png",
				new String[]{"http://a.tile.openstreetmap.org/", "http://b.tile.openstreetmap.org/",
						"http://c.tile.openstreetmap.org/"});
		
		locationTracker = new MyLocationProvider(this, App.getLocationProvider());
		// The listener updates notificationView, so callbacks must not arrive before setupMapView
		// has found that view.
		locationTracker.listener = new LocationListener2();
	}
	
	/**
	 * Инициализирует карту, задает tile-адаптер, добавляет маркеры
	 */
	private void setupMapView() {
		notificationView = (LocationNotificationView)findViewById(R.id.notification);
		mapView = (MyMapView)findViewById(R.id.map);
		mapView.setMultiTouchControls(true);
		mapView.setTileSource(tileSource);
		
		mapView.setMinZoomLevel(2);
		
		final IMapController mapController = mapView.getController();
		mapController.setZoom(17);
		mapController.setCenter(targetPoint);
		
		// The marker overlay is created after the zoom and centre are set, and it reads
		// targetPoint and the intent title.
		markerOverlay = new MarkerOverlay(this, mapView);
		myLocationOverlay = new MyLocationNewOverlay(locationTracker, mapView, new MyLocationResourceProxy(this));
		final float density = getResources().getDisplayMetrics().density;
		// The icon's hotspot is expressed in dp and rounded by adding 0.5. At density 2.0 it
		// becomes (22.5, 92.5) pixels.
		final PointF artOffset = new PointF(density * 11 + 0.5f, density * 46 + 0.5f);
		myLocationOverlay.setPersonHotspot(artOffset.x, artOffset.y);
		
		// osmdroid draws overlays in list order, so the place marker is painted above the
		// my-location icon.
		mapView.getOverlays().add(myLocationOverlay);
		mapView.getOverlays().add(markerOverlay);
		
		mapView.setAdvancedTouchListener(new MapTouchListener());
		
		locationButton = (ImageView)findViewById(R.id.location);
		locationButton.setOnClickListener(new LocationButtonClickListener());
		
		// обрабатываем кнопки зума
		new ZoomButtonsHelper(mapView).bind(findViewById(R.id.zoom_in), findViewById(R.id.zoom_out));
	}
	
	private void requestStoragePermission() {
		// When a rationale is due, a non-cancelable dialog is shown whose only button makes the
		// same code 7 request.
		if(ActivityCompat
				.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// display rationale
			final Dialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.perm_denied)
					.setMessage(R.string.perm_external_storage_map_rationale)
					.setPositiveButton(R.string.next, new Dialog.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							//noinspection NewApi
							ActivityCompat
									.requestPermissions(MapDetails.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);
						}
					}).create();
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			
		} else {
			//noinspection NewApi
			ActivityCompat
					.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);
		}
	}
	
	private void centerOnMyLocation() {
		// Without a network provider the user only sees the "unavailable" notice, and location
		// stays off.
		if(!locationTracker.hasNetworkProvider()) {
			notificationView.showUnavailable();
			
		} else {
			locationEnabled = true;
			myLocationOverlay.enableMyLocation();
			// Before the first fix getMyLocation is null. The map is then moved later by
			// LocationListener2 once a location arrives.
			if(myLocationOverlay.getMyLocation() != null) {
				markerOverlay.hideBubble();
				
				mapView.getController().animateTo(myLocationOverlay.getMyLocation());
			}
		}
	}
	
	/**
	 * Обрабатывает события поиска текущего местоположения
	 */
	private final class LocationListener2 implements MyLocationProvider.TrackingCallback {
		@Override
		public void onSearchStarted() {
			notificationView.showLoading();
		}
		
		@Override
		public void onSearchStopped() {
			// The bar is hidden only when the best known fix is recent; otherwise an out-of-date
			// notice is kept on screen.
			if(MyLocationProvider.isRecentLocation(locationTracker.source.getBestLocation())) {
				notificationView.hide(true);
			} else {
				notificationView.showMessage(R.string.location_out_of_data_message, false, true);
			}
		}
		
		@Override
		public void onNetworkLocation() {
			notificationView.hide(false);
			centerOnLocation();
		}
		
		private void centerOnLocation() {
			// The best location may not convert to a point yet, in which case the map stays where
			// it is.
			GeoPoint geoPoint = LocationUtils.toGeoPoint(locationTracker.source.getBestLocation());
			
			if(geoPoint != null) {
				mapView.getController().animateTo(geoPoint);
			}
		}
		
		@Override
		public void onGpsLocation() {
			centerOnLocation();
		}
	}
	
	private final class LocationButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Without permission, a request with code 3 is made, and centring resumes in
			// onRequestPermissionsResult once it is granted.
			if(!MyLocationProvider.hasLocationPermission(MapDetails.this)){
				MyLocationProvider.requestLocationPermission(MapDetails.this, 3);
			} else {
				centerOnMyLocation();
			}
			
		}
	}
	
	private final class MapTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_UP) {
				markerOverlay.hideBubble();
			}
			// Returning false lets the map still handle the touch for panning and zooming after
			// the bubble is hidden.
			return false;
		}
	}
	
	/**
	 * Оверлей с маркером объекта
	 */
	private final class MarkerOverlay extends BubbleOverlay {
		public MarkerOverlay(Context context, MapView mapView) {
			super(context, new ArrayList<PlaceItem>(),
					new Bubble(
							R.layout.bubble_map_details,
							mapView
					)
			);
			
			// No marker is added when targetPoint fell back to defaultPoint, or when the given
			// coordinates equal it exactly.
			if(!targetPoint.equals(defaultPoint)) {
				String title = getIntent().getStringExtra("title");
				String description = "";
				Drawable marker = ContextCompat.getDrawable(MapDetails.this, R.drawable.ic_placemark);
				
				PlaceItem item = new PlaceItem(title, description, targetPoint);
				// The lower-left hotspot puts the icon's lower-left corner on the exact
				// coordinate.
				item.setMarkerHotspot(org.osmdroid.views.overlay.OverlayItem.HotspotPlace.LOWER_LEFT_CORNER);
				item.setMarker(marker);
				
				addItem(item);
			}
		}
		
		/**
		 * При клике на маркер показывает для него баблу<br>
		 * {@inheritDoc}
		 */
		@Override
		public boolean onSingleTapUpHelper(int index, OverlayItem item, MapView mapView) {
			// Returning true consumes the tap, so the map does not also treat it as a plain touch.
			showBubble(index, mapView, false);
			return true;
		}
	}
	
	/**
	 * Подменяет иконку текущего местоположения
	 */
	private final class MyLocationResourceProxy extends ResourceProxyImpl {
		/**
		 * @param pContext контекст, в котором работать
		 */
		public MyLocationResourceProxy(Context pContext) {
			super(pContext);
		}
		
		@Override
		public Bitmap getBitmap(bitmap pResId) {
			// Only the "person" icon is swapped for the app's own drawable; every other bitmap
			// falls through to osmdroid's default.
			if(pResId == bitmap.person) {
				return BitmapFactory.decodeResource(MapDetails.this.getResources(), R.drawable.map_my_location);
			}
			
			return super.getBitmap(pResId);
		}
		
	}
}
