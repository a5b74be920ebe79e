/*
 * ImageView that shows an OpenStreetMap static map centered on a geo point with a marker.
 * setGeoPoint records whether the point changed and requests layout. onMeasure shapes the view 4:3
 * within the max width. onLayout builds the map URL from the inner size, capped at 640x480, and
 * starts the load through Universal Image Loader. needsReload stays set until a load completes, so
 * later layout passes fetch again until an image arrives.
 */
package ru.weltelor.android.realty.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;


import org.osmdroid.api.IGeoPoint;

import ru.weltelor.android.realty.App;

/**
 * ImageView для отображения статических карт.
 */
public class StaticMapView extends ImageView {

	public StaticMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        displayOptions = builder.build();
        loadListener = new MapLoadListener();
    }
	
	public StaticMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        displayOptions = builder.build();
        loadListener = new MapLoadListener();
	}

    private IGeoPoint geoPoint;

    public IGeoPoint getGeoPoint() {
        return geoPoint;
    }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

        // A size change alone also triggers a fetch, so a resized view gets a map of its new size.
        if (changed || needsReload) {
            int width = r - l - getPaddingLeft() - getPaddingRight();
            int height = b - t - getPaddingTop() - getPaddingBottom();

            // Skipped until the view has a positive inner size and a point; needsReload stays set,
            // so the next layout tries again.
            if (width > 0 && height > 0 && geoPoint != null) {
                App.getMiscHolder();
                IGeoPoint point = geoPoint;
                // Карта OpenStreetMap с маркером в точке, размер не больше 640x480
                String mapUrl = new StringBuilder("http://staticmap.openstreetmap.de/staticmap.php?")
                        .append(String.format("center=%s,%s", point.getLatitude(), point.getLongitude()))
                        .append("&")
                        .append(String.format("zoom=%s", 16))
                        .append("&")
                        .append(String.format("size=%sx%s", width > 640 ? 640 : width, height > 480 ? 480 : height))
                        .append("&")
                        .append(String.format("maptype=%s", "mapnik"))
                        .append("&")
                        .append(String.format("markers=%s,%s,%s", point.getLatitude(), point.getLongitude(),
                                "ltblu-pushpin"))
                        .toString();
				
				ImageLoader.getInstance().displayImage(mapUrl, this, displayOptions, loadListener);
			}
		}
	}
	
	private DisplayImageOptions displayOptions;
	private MapLoadListener loadListener;
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a point the view measures like a plain ImageView.
		if (getGeoPoint() != null) {
			int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
			
			// Width comes from the spec size, raised to the suggested minimum or lowered to
			// maxWidth. The spec mode and heightMeasureSpec are not consulted.
			if (desiredWidth < getSuggestedMinimumWidth()) {
				desiredWidth = getSuggestedMinimumWidth();
			}
			else if (desiredWidth > maxWidth) {
				desiredWidth = maxWidth;
			}
			
			// Пропорции карты 4:3
			int desiredHeight = ((int) (((float) (desiredWidth - getPaddingLeft() - getPaddingRight()))
                    / 1.3333334F)) + getPaddingTop() + getPaddingBottom();
			
			setMeasuredDimension(desiredWidth, desiredHeight);
		}
		else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void setGeoPoint(IGeoPoint geoPoint) {
		boolean changed;

		if (this.geoPoint != null) {
            // Change is decided by equals. Passing an equal point sets needsReload to false and
            // requests no layout.
            changed = !this.geoPoint.equals(geoPoint);
        }
        else {
            // Going from null to null counts as no change.
            changed = geoPoint != null;
        }

        needsReload = changed;
        this.geoPoint = geoPoint;

        if (needsReload) {
            // The view is measured anew for the point; the load starts on the next onLayout pass.
            requestLayout();
        }
    }

    private boolean needsReload = false;
	
	@Override
	public void setMaxHeight(int maxHeight) {
		super.setMaxHeight(maxHeight);

		this.maxHeight = maxHeight;
	}

	@Override
	public void setMaxWidth(int maxWidth) {
		// Also stored here because onMeasure caps the width with this field.
		super.setMaxWidth(maxWidth);

		this.maxWidth = maxWidth;
	}
	
	private int maxWidth;
	private int maxHeight;

    private final class MapLoadListener extends SimpleImageLoadingListener {
		@Override
		public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Clearing the flag stops onLayout from fetching again until the point or the layout
			// changes. A failed load leaves it set.
			needsReload = false;
		}
	}
}
