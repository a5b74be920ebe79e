/*
 * Arguments from createArguments, or from saved state, are read into the search fields in
 * onCreate, and onCreateView builds the map. Every reload path (start, map moves, refresh,
 * activation, checkAuth) ends in loadAdverts, which asks the repository chosen by searchType for
 * the adverts in the current box. The answer arrives through update, because the fragment observes
 * that repository's holder between onStart and onStop. showAdverts then rebuilds the marker
 * overlay and fills places in the same order as the overlay items, so a tapped index leads
 * straight to its adverts. onSaveInstanceState writes the visible box back, so a recreated map
 * reopens on the same area.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.RequestManager;
import ru.weltelor.android.realty.app.TimedResult;
import ru.weltelor.android.realty.helpers.FlurryLogger;
import ru.weltelor.android.realty.map.Bubble;
import ru.weltelor.android.realty.map.BubbleOverlay;
import ru.weltelor.android.realty.map.PlaceItem;
import ru.weltelor.android.realty.map.ZoomButtonsHelper;
import ru.weltelor.android.realty.model.objects.AdvShort;
import ru.weltelor.android.realty.model.objects.ExtendedQuery;
import ru.weltelor.android.realty.model.objects.ParamsDesc;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.contract.AdvertListView;

/**
 * Map child of CommonSearchResultFragment: shows the adverts of the current search inside the
 * visible area and reloads them when the map is moved. One marker stands for all adverts at one
 * point; tapping it opens the advert, or the list of them when there are several. The tile cache
 * needs the storage permission, asked through host (the parent fragment, which forwards the
 * result here) with request code 8.
 */
public class PermissionFragment extends CommonSearchResultFragment.ChildFragment implements Observer {

    /**
     * Checked in onRequestPermissionsResult, so it must match the code both requestPermissions
     * calls send.
     */
    private static final int STORAGE_REQUEST_CODE = 8;
    /**
     * Adverts per map request; the same page size as the list.
     */
    private static final long MAP_LIMIT = 50;

    /**
     * Set in onAttach to the parent fragment when nested, otherwise to this fragment; requests go
     * through it, so the result reaches whichever fragment forwards it here.
     */
    Fragment host;

    private RubricParams rubricParams;
    private Params params;
    private ParamsDesc paramsDesc;
    /**
     * Defaults to 1 when absent. The values 2 and 3 route both loading and observing to the
     * own-adverts and favourites repositories; every other value uses the search repository.
     */
    private int searchType;

    private MapView mapView;
    private PlacesOverlay placesOverlay;
    /**
     * Entry i holds the adverts behind the i-th item added to placesOverlay; showAdverts rebuilds
     * both together and the tap handler relies on that pairing.
     */
    private final List<List<AdvShort>> places = new ArrayList<>();

    public static Bundle createArguments(RubricParams rubricParams, Params params, ParamsDesc paramsDesc, int searchType) {
        final Bundle args = new Bundle();
        // Null values are simply left out of the bundle, so readArguments reads them back as null.
        if (rubricParams != null)
            args.putParcelable("RubricParams", rubricParams);
        if (params != null)
            args.putParcelable("Params", params);
        if (paramsDesc != null)
            args.putParcelable("ParamsDesc", paramsDesc);
        args.putInt("Type", searchType);
        return args;
    }

    private void readArguments(Bundle args) {
        rubricParams = args.getParcelable("RubricParams");
        params = args.getParcelable("Params");
        // params is never null after reading; rubricParams and paramsDesc may be.
        if (params == null)
            params = new Params();
        paramsDesc = args.getParcelable("ParamsDesc");
        searchType = args.getInt("Type", 1);
    }

    @Override
    protected final String getScreenName() {
        return "PermissionFragment";
    }

    /**
     * Result holder of the search this map runs, chosen by search type as the list children do.
     */
    @Override
    public final Observable getObservable() {
        switch (searchType) {
            case 2:
                return App.getMyAdsRepository().snapshotLoader.holder;
            case 3:
                return App.getFavoritesRepository().listCache.holder;
            default:
                return App.getSearchRepository().searchParamsCache.holder;
        }
    }

    /**
     * Loads the adverts inside the visible area (or the bounds of params before the map is laid
     * out).
     */
    private void loadAdverts() {
        // When offline, no request is sent, and the markers from the last load stay on the map.
        if (!App.getConnectionMonitor().checkOnline(true))
            return;
        final Params query = new Params(params.pairs);
        // Without a laid-out map or a stored box, the query goes out with no box at all.
        final BoundingBoxE6 bounds = getBounds();
        if (bounds != null)
            query.setBoundingBox(bounds);
        // Only the first page of up to MAP_LIMIT adverts is asked for; these keys are set on
        // query, not on params.
        query.addLong("limit", MAP_LIMIT);
        query.addLong("page", 1);
        switch (searchType) {
            case 2:
                // Each repository notifies the holder that getObservable returns for the same
                // searchType, so update gets the result only while the fragment is started.
                App.getMyAdsRepository().loadSnapshot(rubricParams, query, "");
                break;
            case 3:
                App.getFavoritesRepository().loadSnapshot(rubricParams, query, "");
                break;
            default:
                App.getSearchRepository().loadSnapshots(rubricParams, query, "");
        }
    }

    /**
     * Groups the adverts by point and puts one marker on each point.
     */
    private void showAdverts(List<AdvShort> adverts) {
        final Map<GeoPoint, List<AdvShort>> byPoint = new LinkedHashMap<>();
        for (AdvShort adv : adverts) {
            // A zero coordinate counts as missing, so such adverts get no marker and no entry in
            // places.
            if (adv.mapX == 0 || adv.mapY == 0)
                continue;
            // MapX is the longitude and MapY the latitude.
            final GeoPoint point = new GeoPoint(adv.mapY, adv.mapX);
            // Adverts share a list only when their points are equal as map keys; LinkedHashMap
            // keeps the first-seen order, so markers follow the order of the result.
            List<AdvShort> list = byPoint.get(point);
            if (list == null) {
                list = new ArrayList<>();
                byPoint.put(point, list);
            }
            list.add(adv);
        }

        // The old overlay is removed and its bubble closed before a new one is made, so no bubble
        // stays open for a vanished item; places is cleared here to keep the index pairing.
        mapView.getOverlays().remove(placesOverlay);
        placesOverlay.hideBubble();
        placesOverlay = new PlacesOverlay(getActivity(), mapView);
        places.clear();
        for (Map.Entry<GeoPoint, List<AdvShort>> entry : byPoint.entrySet()) {
            final List<AdvShort> list = entry.getValue();
            final AdvShort first = list.get(0);
            // Example: three adverts at one point give the title "3", while a lone advert shows
            // its priceForTitle; the address is always the first advert's.
            final String title = list.size() == 1 ? first.priceForTitle : String.valueOf(list.size());
            final PlaceItem item = new PlaceItem(title, first.address, entry.getKey());
            item.setMarkerHotspot(OverlayItem.HotspotPlace.LOWER_LEFT_CORNER);
            item.setMarker(ContextCompat.getDrawable(getActivity(), R.drawable.ic_placemark));
            placesOverlay.addItem(item);
            places.add(list);
        }
        mapView.getOverlays().add(placesOverlay);
        mapView.invalidate();
    }

    private void requestStoragePermission() {
        // When a rationale is due, the request is sent only after the user presses the button.
        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            final Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.perm_denied)
                    .setMessage(R.string.perm_external_storage_map_rationale)
                    .setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Request code 8 identifies this storage permission request in the result callback.
                            host.requestPermissions(
                                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    8);
                        }
                    }).create();
            // With cancelling blocked, the dialog closes only through its button, so the system
            // request always follows the rationale.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            // No rationale is due, so the system request goes out at once; a denial comes back
            // through onRequestPermissionsResult.
            host.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
        }
    }

    @Override
    public void refresh(boolean refreshLocation) {
        loadAdverts();
    }

    /**
     * Shows the given area; moving the map then loads its adverts.
     */
    @Override
    public void applyBounds(BoundingBoxE6 boundingBox) {
        // Stored even before the map exists, so getBounds and onCreateView can fall back to this
        // box.
        params.setBoundingBox(boundingBox);
        if (mapView != null)
            mapView.zoomToBoundingBox(boundingBox);
    }

    @Override
    public void onActivated() {
        // Both activation and deactivation end in loadAdverts, so switching to or from this child
        // reloads the area.
        onDeactivated();
    }

    @Override
    public void onDeactivated() {
        loadAdverts();
    }

    /**
     * The visible area once the map is laid out, otherwise the bounds of the search.
     */
    @Override
    public BoundingBoxE6 getBounds() {
        // Before layout the width is 0, and the box stored in params is returned instead.
        if (mapView != null && mapView.getWidth() > 0)
            return mapView.getBoundingBox();
        return params.extractBoundingBox();
    }

    /**
     * Authorization changed: favourites and own adverts depend on it.
     */
    @Override
    public void onHidden() {
        loadAdverts();
    }

    @Override
    public final void checkAuth(Bundle args) {
        // All search state is replaced from args, then the map zooms to the new box if there is
        // one and loads at once.
        readArguments(args);
        final BoundingBoxE6 bounds = params.extractBoundingBox();
        if (bounds != null)
            applyBounds(bounds);
        loadAdverts();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = getParentFragment() != null ? getParentFragment() : this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments because it carries the last visible box.
        readArguments(savedInstanceState != null ? savedInstanceState : getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.common_map_details, container, false);
        mapView = (MapView) view.findViewById(R.id.map);
        mapView.setMultiTouchControls(true);
        final int tileSize = getResources().getInteger(R.integer.map_tile_size);
        // Zoom levels 0 to 18, with tiles of map_tile_size pixels drawn from three server URLs.
        mapView.setTileSource(new XYTileSource("Mapnik", 0, 18, tileSize, ".png",
                new String[]{"http://a.tile.openstreetmap.org/", "http://b.tile.openstreetmap.org/",
                        "http://c.tile.openstreetmap.org/"}));
        mapView.setMinZoomLevel(2);
        mapView.getController().setZoom(12);
        final BoundingBoxE6 bounds = params.extractBoundingBox();
        // Without a stored box, the map starts centred on a fixed default point at zoom 12.
        mapView.getController().setCenter(bounds != null ? bounds.getCenter() : new GeoPoint(55.160002, 61.402329));

        placesOverlay = new PlacesOverlay(getActivity(), mapView);
        mapView.getOverlays().add(placesOverlay);
        // The area is searched again once the user has stopped moving the map.
        mapView.setMapListener(new DelayedMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                loadAdverts();
                return true;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                loadAdverts();
                return true;
            }
        }));
        if (bounds != null) {
            // Applied after layout, when the map knows its size.
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    // The view may already be destroyed by the time the posted runnable runs.
                    if (mapView != null)
                        mapView.zoomToBoundingBox(bounds);
                }
            });
        }

        view.findViewById(R.id.location).setVisibility(View.GONE);
        new ZoomButtonsHelper(mapView).bind(view.findViewById(R.id.zoom_in), view.findViewById(R.id.zoom_out));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Observing begins before the first load, so its result is not missed; the permission
        // request does not hold the load back.
        getObservable().addObserver(this);
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        }
        loadAdverts();
    }

    @Override
    public void onStop() {
        super.onStop();
        getObservable().deleteObserver(this);
    }

    /**
     * Without the storage permission the map cannot cache tiles, so the list is shown instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Other request codes, and results arriving with no parent, are ignored. Any single denial
        // sends the parent to the list, and an empty grantResults switches nothing.
        if (STORAGE_REQUEST_CODE == requestCode && parent != null) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    parent.switchToList();
                    return;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final Bundle args = createArguments(rubricParams, params, paramsDesc, searchType);
        final BoundingBoxE6 bounds = getBounds();
        // The visible box replaces the search box in the saved Params, so the recreated fragment's
        // onCreate reads the area last on screen.
        if (bounds != null)
            ((Params) args.getParcelable("Params")).setBoundingBox(bounds);
        outState.putAll(args);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Logged even when the view is gone; the result itself is then dropped, since there is no
        // map to draw on.
        FlurryLogger.logDataUpdate(getScreenName(), (RequestManager.ResultHolder) observable);
        final TimedResult result = ((RequestManager.ResultHolder) observable).result;
        if (mapView == null)
            return;
        // errorCode 0 means the payload is an ExtendedQuery whose items become markers; any other
        // code is shown through navigationController.
        if (result.errorCode == 0) {
            showAdverts(((ExtendedQuery) result.result).items);
        } else {
            navigationController.showError(result.errorCode, result.message);
        }
    }

    /**
     * Markers of the adverts; a tap opens the advert, or the list when the point holds several.
     */
    private final class PlacesOverlay extends BubbleOverlay {

        PlacesOverlay(Context context, MapView mapView) {
            // Starts with no items; showAdverts fills a new instance on every result.
            super(context, new ArrayList<PlaceItem>(), new Bubble(R.layout.bubble_map_details, mapView));
        }

        @Override
        public boolean onSingleTapUpHelper(int index, OverlayItem item, MapView mapView) {
            // index is the item's position in this overlay, which matches its entry in places.
            final List<AdvShort> adverts = places.get(index);
            if (adverts.size() == 1) {
                // Without a parent the tap is still consumed, but nothing opens.
                if (parent != null)
                    parent.showShortAdvertAt(adverts.get(0), rubricParams, 1);
            } else {
                ((AdvertListView) getActivity()).showAdverts(adverts, rubricParams);
            }
            return true;
        }
    }
}
