/*
 * Switches the visibility of a view given at construction in step with an image load. The view is
 * hidden when loading starts or fails and shown when loading completes, and the target view that
 * the loader passes to each callback is ignored.
 */
package ru.weltelor.android.realty.ui.views;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Слушатель для отображения аватаров
 */
public final class AvatarLoadingListener extends SimpleImageLoadingListener {
	/**
	 * The view whose visibility is switched. It can differ from the load target that the callbacks
	 * receive.
	 */
	private View view;

    public AvatarLoadingListener(View view) {
		this.view = view;
	}

	@Override
	public final void onLoadingFailed(String imageUri, View target, FailReason failReason) {
		view.setVisibility(View.GONE);
	}

	@Override
	public final void onLoadingComplete(String imageUri, View target, Bitmap loadedImage) {
		view.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onLoadingStarted(String imageUri, View view) {
		// Hides the avatar while it loads.
		this.view.setVisibility(View.GONE);
	}
}
