/*
 * ImageView that shows a Photo through Universal Image Loader and sizes itself to the photo's
 * proportions. Every constructor builds the same display options: a light gray color while loading
 * and on failure, memory and disk caching, exact scaling, and a fade timed by long_anim_time. On
 * Lollipop and later the fade uses SaturationFadeDisplayer, and before that FadeInBitmapDisplayer.
 * setPhoto starts a load only when the photo changes. onMeasure fits the view within the available
 * width, the photo's own width and a height cap derived from the screen.
 */
package ru.weltelor.android.realty.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;


import ru.weltelor.android.realty.helpers.SaturationFadeDisplayer;
import ru.weltelor.android.realty.model.objects.Photo;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.utils.library.IdUtils;

/**
 * Вью для отображения фотографии, подгоняющее свой размер под пропорции фотографии.
 */
public class PhotoImageView extends ImageView {
	public PhotoImageView(Context context) {
		super(context);
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.color.basic_light_gray);
        builder.showImageOnFail(R.color.basic_light_gray);
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.displayer(new SaturationFadeDisplayer(getResources().getInteger(R.integer.long_anim_time)));
        } else {
            builder.displayer(new FadeInBitmapDisplayer(getResources().getInteger(R.integer.long_anim_time)));
        }

        displayOptions = builder.build();
    }

	public PhotoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.color.basic_light_gray);
        builder.showImageOnFail(R.color.basic_light_gray);
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.displayer(new SaturationFadeDisplayer(getResources().getInteger(R.integer.long_anim_time)));
        } else {
            builder.displayer(new FadeInBitmapDisplayer(getResources().getInteger(R.integer.long_anim_time)));
        }

        displayOptions = builder.build();
    }
	
	public PhotoImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.color.basic_light_gray);
        builder.showImageOnFail(R.color.basic_light_gray);
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.displayer(new SaturationFadeDisplayer(getResources().getInteger(R.integer.long_anim_time)));
        } else {
            builder.displayer(new FadeInBitmapDisplayer(getResources().getInteger(R.integer.long_anim_time)));
        }

        displayOptions = builder.build();
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels. It returns 0 when the theme does not
     * resolve the attribute.
     */
    private int getActionbarSize() {
        Resources.Theme theme = getContext().getTheme();
        TypedValue tv = new TypedValue();

        int actionBarSize = 0;

        if (theme.resolveAttribute(android.support.design.R.attr.actionBarSize, tv, true)) {
            actionBarSize = getResources().getDimensionPixelSize(tv.resourceId);
        }

        return actionBarSize;
    }

    /**
     * Height cap for the inner image: screen height minus the action bar, a 48-unit band scaled by
     * ydpi/160, and twice the default indent, then clamped into the min/max desired-height
     * dimensions. Example: a 1920 px screen at ydpi 480, with a 168 px action bar and a 48 px
     * indent, gives 1920 - 168 - 144 - 96 = 1512 before clamping.
     */
    private int getSafeDesiredHeight() {
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();

        int absoluteMaybeMinHeight = resources.getDimensionPixelOffset(R.dimen.min_photo_desired_height);
        int absoluteMaybeMaxHeight = resources.getDimensionPixelOffset(R.dimen.max_photo_desired_height);

        int maxReasonableHeight =
                dm.heightPixels - getActionbarSize()/*размер actionbar'а*/
                        - Math.round(getResources().getDisplayMetrics().ydpi / 160f * 48f)
                        - 2 * getResources().getDimensionPixelSize(R.dimen.default_indent)/*запас*/;

        // If the min dimension exceeds the max, the max wins, because the outer min is applied
        // last.
        return  Math.min(absoluteMaybeMaxHeight, Math.max(absoluteMaybeMinHeight, maxReasonableHeight));
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a photo the view measures like a plain ImageView.
		if (photo != null) {
			int maxHeight = getSafeDesiredHeight();

			int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
			int desiredHeight;
			
			float aspectRatio = (float) photo.width / photo.height;
			float desiredAspectRatio;

			int paddingLeft = getPaddingLeft();
			int paddingRight = getPaddingRight();
			int paddingTop = getPaddingTop();
			int paddingBottom = getPaddingBottom();

			// Теоретически, лучшая ширина вью - это ширина фотки.
			if (IdUtils.clampToInt(photo.width) + paddingLeft + paddingRight <= desiredWidth) {
				desiredWidth = IdUtils.clampToInt(photo.width) + paddingLeft + paddingRight;
			}

			// Compares the inner width to the inner height cap. A value above the photo's own
			// width/height ratio means a height derived from this width would exceed the cap.
			desiredAspectRatio = ((float) (desiredWidth - paddingLeft - paddingRight)) / ((maxHeight - paddingTop - paddingBottom));;

            // Example with zero padding, a cap of 1000 and an available width of 1080, for a
            // 2000x3000 photo (ratio 0.667): the width stays 1080 because 2000 > 1080. Then 1.08 >
            // 0.667, so the width becomes round(1000 × 0.667) = 667, and the height comes out at
            // about 1000.
            if (desiredAspectRatio > aspectRatio) {
				// Иначе высота превысит допустимую, поэтому сужаем ширину.
				desiredWidth = Math.round(((maxHeight - paddingTop - paddingBottom) * aspectRatio) + paddingLeft + paddingRight);
			}

			paddingLeft = getPaddingLeft();
			paddingRight = getPaddingRight();
			paddingTop = getPaddingTop();
			paddingBottom = getPaddingBottom();
            // The height always follows from the final width and the photo ratio, truncated, plus
            // vertical padding. heightMeasureSpec is never consulted.
            desiredHeight = paddingTop + paddingBottom +
                    ((int)(((float) (desiredWidth - paddingLeft - paddingRight)) / ((float) photo.width / photo.height)));

			setMeasuredDimension(desiredWidth, desiredHeight);
		}
		else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

    /**
     * Built the same way by every constructor and reused for every load of this view.
     */
    private DisplayImageOptions displayOptions;

	private Photo photo;
	
	/**
	 * The photo is stored whether or not a load starts, so later measure passes use its
	 * dimensions. Passing null starts no load and leaves the current image in place, while
	 * onMeasure falls back to ImageView sizing.
	 */
	public void setPhoto(Photo photo) {
		Photo oldPhoto = this.photo;
		this.photo = photo;

        if (photo != null && !photo.equals(oldPhoto)) {
			// With resetViewBeforeLoading, the gray placeholder replaces the old image until the
			// new bitmap is displayed.
			ImageLoader.getInstance().displayImage(photo.url, this, displayOptions);
		}
	}
}
