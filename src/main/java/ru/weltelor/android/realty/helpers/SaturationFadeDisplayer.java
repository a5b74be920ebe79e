/*
 * Image loader displayer that sets the bitmap at once and then fades it in through a color filter
 * animated over durationMs. Each frame rebuilds one color matrix from the animated fraction.
 * Saturation rises from a floor of 0.2 to full, the RGB channels are scaled from double brightness
 * down to normal, and alpha is scaled from 0 to 1. Nothing happens when the wrapped view is gone.
 */
package ru.weltelor.android.realty.helpers;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Фейдер с изменением насыщенности
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public final class SaturationFadeDisplayer implements BitmapDisplayer {

    private int durationMs;

    public SaturationFadeDisplayer(int durationMs) {
        this.durationMs = durationMs;
    }

    @Override
    public final void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        if (imageAware.getWrappedView() != null) {
            final BitmapDrawable drawable = new BitmapDrawable(imageAware.getWrappedView().getResources(), bitmap);
            imageAware.setImageDrawable(drawable);

            final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
            final Interpolator interpolator = new AccelerateDecelerateInterpolator();
            valueAnimator.setInterpolator(interpolator);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                ColorMatrix saturationMatrix = new ColorMatrix();
                ColorMatrix scaleMatrix = new ColorMatrix();

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // The fraction is already eased by the animator's interpolator; scale and
                    // alpha pass it through the same curve again.
                    float arg = valueAnimator.getAnimatedFraction();
                    // setSaturation resets the matrix first, so the preConcat below does not pile
                    // up across frames. Saturation stays at 0.2 until the fraction passes 0.2.
                    saturationMatrix.setSaturation(Math.max(0.2f, arg));
                    // The RGB scale reaches 1 at fraction 0.75. For example, at 0.375 the argument
                    // is 0.5, which eases to 0.5 and gives a scale of 1.5.
                    float scale = 2f - interpolator.getInterpolation(Math.min(arg * 4f / 3f, 1f));
                    // Passed as the alpha scale, this reaches 1 at fraction 0.5; at 0.375 the
                    // argument 0.75 eases to about 0.85.
                    float translate = interpolator.getInterpolation(Math.min(arg * 2f, 1f));
                    scaleMatrix.setScale(scale, scale, scale, translate);
                    saturationMatrix.preConcat(scaleMatrix);
                    drawable.setColorFilter(new ColorMatrixColorFilter(saturationMatrix));
                }
            });
            valueAnimator.setDuration(durationMs);
            valueAnimator.start();
        }
    }
}
