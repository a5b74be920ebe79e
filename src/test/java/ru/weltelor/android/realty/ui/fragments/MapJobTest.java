/*
 * Exercises the osmdroid maps of search results and of a single advert by drawing the real window
 * into bitmaps, turning marker points into pixels, and dispatching touches at them. The helpers
 * form a chain: find and resultsMap locate map views, places picks the marker overlay, tapMarker
 * draws and then taps, and frames keeps drawing while time advances. Native graphics mode lets the
 * draws lay out markers and the projection, and ZoomControllerShadow lets MapView's zoom changes
 * pass on a controller without buttons. Activities the code starts are taken as intents and built
 * by hand with Robolectric.buildActivity.
 */
package ru.weltelor.android.realty.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowZoomButtonsController;

import ru.weltelor.android.realty.StandInTest;
import ru.weltelor.android.realty.Start;
import ru.weltelor.android.realty.api.params.Params;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.map.BubbleOverlay;
import ru.weltelor.android.realty.model.objects.AdvShort;
import ru.weltelor.android.realty.model.objects.ParamsDesc;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.activities.DetailsActivity;
import ru.weltelor.android.realty.ui.activities.MapDetails;
import ru.weltelor.android.realty.ui.activities.RootActivity;
import ru.weltelor.android.realty.ui.adapter.AdsAdapter;
import ru.weltelor.android.realty.ui.views.StaticMapView;

/**
 * Jobs 3 and 6: search results on a map, and an advert's own map. Map tiles come from an outside
 * renderer and stay blank here; the markers are the app's own overlays, drawn and tapped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MapJobTest.ZoomControllerShadow.class)
public class MapJobTest extends StandInTest {

    /**
     * Robolectric's shadow skips the controller's constructor, so it has no buttons; osmdroid's
     * MapView still enables them on every zoom change.
     */
    @Implements(ZoomButtonsController.class)
    public static class ZoomControllerShadow extends ShadowZoomButtonsController {
        /**
         * Does nothing, so MapView's call on each zoom change touches no button.
         */
        @Implementation
        protected void setZoomInEnabled(boolean enabled) {
        }

        @Implementation
        protected void setZoomOutEnabled(boolean enabled) {
        }
    }

    /**
     * Depth-first, pre-order search that includes the view itself and returns the first match, or
     * null when the subtree has none.
     */
    private static <T> T find(View view, Class<T> cls) {
        if (cls.isInstance(view))
            return cls.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * The markers of the map's place overlay (the one item overlay).
     */
    private static BubbleOverlay places(MapView map) {
        // Returns the first BubbleOverlay in overlay order and skips every other overlay.
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof BubbleOverlay)
                return (BubbleOverlay) overlay;
        }
        // Throwing AssertionError instead of returning null turns a missing marker layer into a
        // test failure with a message.
        throw new AssertionError("no markers on the map");
    }

    /**
     * Draws the screen while the clock runs, as a screen would: the map scrolls on draws.
     */
    private static void frames(Activity activity) throws Exception {
        final View window = activity.getWindow().getDecorView();
        // Ten frames, each followed by one settle step, give the map's move to a new location time
        // to finish before its centre is read.
        for (int i = 0; i < 10; i++) {
            // Uses a fresh ARGB_8888 bitmap the size of the decor view. The window must already be
            // laid out, because a zero width or height makes createBitmap throw.
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
            Start.settle(1);
        }
    }

    /**
     * Draws the screen (markers get their place when drawn) and taps the marker at index.
     */
    private static void tapMarker(Activity activity, MapView map, int index) throws Exception {
        final View window = activity.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        // The projection is only meaningful after the draw above. Passing null to toPixels makes
        // it return a new Point.
        final Point p = map.getProjection().toPixels(places(map).getItem(index).getPoint(), null);
        final long t = SystemClock.uptimeMillis();
        // The touch lands 4 px right of and 4 px above the marker's point rather than on the exact
        // pixel; for example, a point at (300, 400) is tapped at (304, 396).
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x + 4, p.y - 4, 0));
        // Down and up share coordinates and are 50 ms apart, which makes a short tap rather than a
        // drag or a long press.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x + 4, p.y - 4, 0));
        Start.settle(5);
    }

    /**
     * The results fragment hosts a child fragment tagged map, and that fragment's R.id.map view is
     * the MapView. The map tab must already be shown, or findFragmentByTag returns null.
     */
    private static MapView resultsMap(RootActivity root) {
        final Fragment results = root.getSupportFragmentManager().findFragmentById(R.id.fragment);
        return (MapView) results.getChildFragmentManager().findFragmentByTag("map").getView().findViewById(R.id.map);
    }

    /**
     * Results → map: only adverts with coordinates get a marker. A single advert's marker opens
     * its card, whose static map opens MapDetails: marker with bubble, zoom buttons and my
     * location. Adverts sharing a point form one marker, which opens the list of them.
     */
    @Test
    public void resultsOnMapThenCardThenItsMap() throws Exception {
        // Storage and location permissions are granted up front so neither map screen stops at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        RootActivity root = Start.launch();

        // Of the five resale flats only 1001 has coordinates.
        root.showParams(RubricParams.create("sell", "residential", "secondary"), new Params(), new ParamsDesc(), 1);
        Start.settle(10);
        // Menu item 3 of the root activity is expected to switch the results to their map.
        shadowOf(root).clickMenuItem(3);
        Start.settle(10);
        MapView map = resultsMap(root);
        // One marker for five adverts confirms that adverts without coordinates are left off.
        assertEquals(1, places(map).size());
        assertEquals("3 200 000 руб.", places(map).getItem(0).getTitle());

        tapMarker(root, map, 0);
        Intent card = shadowOf(root).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), card.getComponent().getClassName());
        // getLongExtra falls back to 0, so a missing advId extra would fail this check too.
        assertEquals(1001, card.getLongExtra("advId", 0));

        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, card).setup().get();
        Start.settle(10);
        // Clicking the card's StaticMapView starts MapDetails; Robolectric does not launch it, so
        // it is built from the started intent.
        find(details.getWindow().getDecorView(), StaticMapView.class).performClick();
        MapDetails advertMap = Robolectric.buildActivity(MapDetails.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        Start.settle(5);
        MapView detailsMap = (MapView) advertMap.findViewById(R.id.map);
        // The advert's map opens centred on the advert, to within 1e-4 degrees.
        assertEquals(55.1642, detailsMap.getMapCenter().getLatitude(), 1e-4);
        assertEquals(61.3984, detailsMap.getMapCenter().getLongitude(), 1e-4);
        tapMarker(advertMap, detailsMap, 0);
        // After the tap the bubble is added inside the MapView, so its title TextView is found
        // under detailsMap.
        TextView bubbleTitle = (TextView) detailsMap.findViewById(R.id.title);
        assertEquals("Продажа, Жилая, Вторичное жильё", bubbleTitle.getText().toString());

        // Each button moves one level: 17 to 18 and back to 17, so the advert map is expected to
        // open at level 17.
        advertMap.findViewById(R.id.zoom_in).performClick();
        Start.settle(5);
        assertEquals(18, detailsMap.getZoomLevel());
        advertMap.findViewById(R.id.zoom_out).performClick();
        Start.settle(5);
        assertEquals(17, detailsMap.getZoomLevel());

        LocationManager locationManager = (LocationManager) advertMap.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled before my location is pressed, so the request made by
        // the click has a provider, and simulateLocation then delivers the fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        advertMap.findViewById(R.id.location).performClick();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(55.1500);
        here.setLongitude(61.4200);
        here.setAccuracy(30);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
        // The map moves to the fix over several draws, so frames runs before the centre is read,
        // with a looser 1e-3 tolerance.
        frames(advertMap);
        assertEquals(55.1500, detailsMap.getMapCenter().getLatitude(), 1e-3);
        assertEquals(61.4200, detailsMap.getMapCenter().getLongitude(), 1e-3);

        // The two new-build flats share the complex's point, west of the first view: zoom out.
        root.hideParams(RubricParams.create("sell", "residential", "new"), new Params(), new ParamsDesc(), 1);
        Start.settle(10);
        // After the reload for the new-build rubric, the MapView is looked up again rather than
        // reused from the earlier reference.
        map = resultsMap(root);
        ((View) map.getParent()).findViewById(R.id.zoom_out).performClick();
        Start.settle(10);
        assertEquals(1, places(map).size());
        // A grouped marker's title is the number of adverts at that point, here 2.
        assertEquals("2", places(map).getItem(0).getTitle());
        tapMarker(root, map, 0);
        // Tapping a group replaces the root's fragment with an AdsListFragment of just those
        // adverts.
        Fragment list = root.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(list instanceof AdsListFragment);
        AdsAdapter adapter = (AdsAdapter) ((RecyclerView) list.getView().findViewById(R.id.list)).getAdapter();
        assertEquals(2, adapter.items.size());
        for (AdvShort adv : adapter.items)
            assertTrue(adv.advId == 1005 || adv.advId == 1006);
    }

    /**
     * The advert's map caches tiles on external storage: refusing that permission closes it.
     */
    @Test
    public void advertMapClosesWhenStorageRefused() throws Exception {
        // No permissions are granted in this test, so the activity must ask for them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapDetails.class)
                .putExtras(MapDetails.createArguments(new GeoPoint(55.1642, 61.3984), "Карта"));
        MapDetails advertMap = Robolectric.buildActivity(MapDetails.class, intent).setup().get();
        // Thirty settle steps give the activity time to reach its permission request.
        Start.settle(30);
        ShadowActivity.PermissionsRequest request = shadowOf(advertMap).getLastRequestedPermission();
        // The result below is replayed with this same code 7 and the requested permissions, so the
        // activity handles it as its own request.
        assertEquals(7, request.requestCode);
        assertFalse(advertMap.isFinishing());
        // A denied result for that request makes the activity finish.
        advertMap.onRequestPermissionsResult(7, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(advertMap.isFinishing());
    }
}
