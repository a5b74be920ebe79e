package ru.weltelor.android.realty.ui.views;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Слушатель для отображения аватаров
 */
public final class AvatarLoadingListener extends com.a.a.b.f.c {
	private View view;

    public AvatarLoadingListener(View view) {
		this.view = view;
	}

	@Override
	public final void a() {
		// The avatar view stays hidden until a load finishes.
		view.setVisibility(View.GONE);
	}

	@Override
	public final void a(String imageUri, Bitmap loadedImage) {
		view.setVisibility(View.VISIBLE);
	}

	@Override
	public final void a(String imageUri, View view) {
		// Hides the avatar when its load is cancelled or fails.
		this.view.setVisibility(View.GONE);
	}
}
