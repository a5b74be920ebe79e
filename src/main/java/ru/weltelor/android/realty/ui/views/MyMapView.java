/*
 * Map view that adds zoom-by-bounding-box on whole levels, a snap of pinch gestures to the next
 * zoom level, scroll suppression, an extra touch listener and a one-time layout callback.
 * zoomToBoundingBox compares the target box's spans with the current box's spans, converts each
 * ratio to a level offset from the maximum zoom, and uses the smaller level. dispatchTouchEvent
 * reads the protected multi-touch scale before the superclass handles the event, so it can tell
 * which way a pinch was going.
 */
package ru.weltelor.android.realty.ui.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;

public class MyMapView extends MapView {

    private OnTouchListener advancedTouchListener;
    private MapLoadedListener mapLoadedListener;

    private boolean scrollEnabled = true;
    private boolean mapLoaded = false;

    /**
     * A one-shot flag: computeScroll resets it after every call, while scrollEnabled stays until
     * changed.
     */
    public boolean skipScroll = false;

    public interface MapLoadedListener {
        void onMapLoaded();
    }

    public MyMapView(Context context) {
        super(context);
    }

    public MyMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyMapView(Context context, ResourceProxy resourceProxy) {
        super(context, resourceProxy);
    }

    public MyMapView(Context context, ResourceProxy resourceProxy, MapTileProviderBase aTileProvider) {
        super(context, resourceProxy, aTileProvider);
    }

    public MyMapView(Context context, ResourceProxy resourceProxy, MapTileProviderBase aTileProvider,
                     Handler tileRequestCompleteHandler) {
        super(context, resourceProxy, aTileProvider, tileRequestCompleteHandler);
    }

    protected MyMapView(Context context, ResourceProxy resourceProxy, MapTileProviderBase aTileProvider,
                        Handler tileRequestCompleteHandler, AttributeSet attrs) {
        super(context, resourceProxy, aTileProvider, tileRequestCompleteHandler, attrs);
    }

    /**
     * Scales a span down by 2^(max − current zoom). At the maximum level the span is returned
     * unchanged.
     */
    private double toZoomScale(int spanE6) {
        return getZoomLevel() == getMaxZoomLevel() ? spanE6 : spanE6 / Math.pow(2, (getMaxZoomLevel() - getZoomLevel()));
    }

    private double getRoundedZoomForSpan(int newLatitudeSpanE6, int oldLatitudeSpanE6) {
        // Example: with max 18, current zoom 10, an old span of 8,000,000 and a new span of
        // 1,000,000, the scaled old span is 31,250. The ratio is then 32, log2 of 32 is 5, and the
        // result is 18 − 5 = 13.
        return getMaxZoomLevel() - Math.round(Math.log(newLatitudeSpanE6 / toZoomScale(oldLatitudeSpanE6)) / Math.log(2));
    }

    public final double getZoomForSpan(int newLatitudeSpanE6, int oldLatitudeSpanE6) {
        // Same as the rounded version, but ceil moves a fractional ratio to the next lower zoom. A
        // ratio of 40 (log2 ≈ 5.32) gives 18 − 6 = 12, where rounding would give 13.
        return getMaxZoomLevel() - Math.ceil(Math.log(newLatitudeSpanE6 / toZoomScale(oldLatitudeSpanE6)) / Math.log(2));
    }

    public final void zoomToSpans(BoundingBoxE6 boundingBox, double zoomLatitude, double zoomLongitude) {
        // The smaller of the two levels is used so that both spans fit, and the cast truncates any
        // fraction. The map is then centred on the box.
        getController().setZoom((int) (zoomLatitude < zoomLongitude ? zoomLatitude : zoomLongitude));
        getController().setCenter(boundingBox.getCenter());
    }

    @Override
    public void computeScroll() {
        if (scrollEnabled && !skipScroll) {
            super.computeScroll();
        }
        skipScroll = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int beforeZoom = getZoomLevel();
        // Captured before dispatch, because the superclass handling can change the scale.
        boolean zoomIn = mMultiTouchScale > 1.0F;
        boolean zoomOut = mMultiTouchScale < 1.0F;
        boolean result = super.dispatchTouchEvent(event);
        if (advancedTouchListener != null) {
            advancedTouchListener.onTouch(this, event);
        }
        // When a finger lifts and the pinch changed no zoom level, the zoom steps one level in the
        // pinch direction. A scale of exactly 1.0 leaves it unchanged.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && beforeZoom == getZoomLevel()) {
            if (zoomIn) {
                getController().setZoom(getZoomLevel() + 1);
            } else if (zoomOut) {
                getController().setZoom(getZoomLevel() - 1);
            }
        }
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Fires once, on the first layout that happens while a listener is set. If no listener was
        // set at the first layout, it fires on a later one.
        if (!mapLoaded && mapLoadedListener != null) {
            mapLoaded = true;
            mapLoadedListener.onMapLoaded();
        }
    }

    public void setAdvancedTouchListener(OnTouchListener advancedTouchListener) {
        this.advancedTouchListener = advancedTouchListener;
    }

    public void setMapLoadedListener(MapLoadedListener mapLoadedListener) {
        this.mapLoadedListener = mapLoadedListener;
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public void zoomToBoundingBox(BoundingBoxE6 boundingBox) {
        BoundingBoxE6 oldBoundingBox = getBoundingBox();
        // Both the latitude and longitude spans are compared against the current visible box.
        double newZoomLatitude = getRoundedZoomForSpan(boundingBox.getLatitudeSpanE6(), oldBoundingBox.getLatitudeSpanE6());
        double actualNewZoomLongitude = getRoundedZoomForSpan(boundingBox.getLongitudeSpanE6(), oldBoundingBox.getLongitudeSpanE6());
        zoomToSpans(boundingBox, newZoomLatitude, actualNewZoomLongitude);
    }
}
