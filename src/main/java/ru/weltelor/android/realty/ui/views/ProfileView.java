/*
 * LinearLayout that inflates a profile header with an avatar, name, email and a menu arrow. Clicks
 * on its frame toggle an expanded state. The arrow is drawn rotated 180 degrees while expanded, an
 * optional listener hears onExpanded and onCollapsed, and collapse() returns to collapsed from
 * outside. Avatars arrive either as a Bitmap or as a URI loaded through Universal Image Loader.
 * The custom displayer routes each loaded bitmap back into setAvatar(Bitmap), which crops it to a
 * centered square, scales it and masks it to a circle.
 */
package ru.weltelor.android.realty.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;


import ru.weltelor.android.realty.r74.R;

/**
 *          Группа элементов представления пользователя
 *          Включает в себя аватар, имя и email
 */
public class ProfileView extends LinearLayout implements Collapsible {
	public ProfileView(Context context) {
        super(context);
        initViews();
    }

	public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ProfileView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    initViews();
	}

	/**
	 * Null or empty text sets the view to GONE so it takes no space. The text is assigned in both
	 * cases.
	 */
	private static void setTextOrHide(TextView textView, String string) {
		textView.setVisibility(TextUtils.isEmpty(string) ? View.GONE : View.VISIBLE);
		textView.setText(string);
	}

	private ImageView avatarView;
	private TextView nameView;
	private TextView emailView;
	private ImageView menuView;

	private void initViews() {
		inflate(getContext(), R.layout.nd_auth_view, this);

        avatarView = (ImageView) findViewById(R.id.avatar);
        nameView = (TextView) findViewById(R.id.name);
        emailView = (TextView) findViewById(R.id.email);
        menuView = (ImageView) findViewById(R.id.profile_menu);
        // Only the frame child toggles the expanded state.
        findViewById(R.id.frame).setOnClickListener(new ToggleClickListener());
        
        displayOptions = getDisplayImageOptions();
    }

	private void hideAvatar() {
		avatarView.setVisibility(View.GONE);
	}
	
	private DisplayImageOptions getDisplayImageOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.resetViewBeforeLoading(true);

        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        // Decoding downsamples by a power of two. showAvatar later rescales the result to the
        // exact avatar size.
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        // Replaces the library's default display step, so every loaded bitmap passes through
        // setAvatar(Bitmap) for circular cropping instead of being set on the ImageView directly.
        builder.displayer(new AvatarLoadListener());
        return builder.build();
    }

    private final class ToggleClickListener implements OnClickListener {
		@Override
		public final void onClick(View v) {
            // The flag flips before the branch, so each branch handles the new state.
            expanded = !expanded;

            if (expanded) {
                // Decodes the triangle and builds a copy rotated 180 degrees for the expanded
                // state. The collapsed state uses the resource unchanged.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.spinner_triangle);
                menuView.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                        new Matrix() {
                            {
                                postRotate(180);
                            }
                        }, true));

                if (ProfileView.this.visibilityListener != null) {
                    ProfileView.this.visibilityListener.onExpanded();
                }
            } else {
                menuView.setImageResource(R.drawable.spinner_triangle);

                if (ProfileView.this.visibilityListener != null) {
                    ProfileView.this.visibilityListener.onCollapsed();
                }
            }
        }
    }
	
	public interface AccountDataVisibilityListener {
		public void onExpanded();
		
		public void onCollapsed();
	}
	
	private AccountDataVisibilityListener visibilityListener;

    private boolean expanded = false;

    @Override
    public final void collapse() {
        // Does nothing when already collapsed, so the listener hears onCollapsed only on a real
        // change of state.
        if (expanded) {
            menuView.setImageResource(R.drawable.spinner_triangle);
            expanded = false;

            if (visibilityListener != null) {
                visibilityListener.onCollapsed();
            }
        }
    }

    /**
     * Makes the avatar visible. When rounded is set, it produces a size-by-size bitmap with
     * transparent corners. Otherwise the bitmap is shown as passed.
     */
    public final void showAvatar(Bitmap bitmap, boolean rounded) {
		avatarView.setVisibility(View.VISIBLE);
		
		int size = getResources().getDimensionPixelSize(R.dimen.nd_avatar_item_size);
		
		if (rounded) {
			float ratioX = 1, ratioY = 1;
			
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			
			// Вырезаем из центра квадрат по меньшей стороне
			if (w <= h) {
				ratioY = w * size * 1.0f / (h * size);
			}
			else {
				ratioX = h * size * 1.0f / (w * size);
			}
			
			int deltaX, deltaY, width, height;
			
			width = (int) (w * ratioX);
			// A ratio of 1 marks the side that is kept whole, so its offset is 0.
			deltaX = ratioX == 1.0f ? 0 : (w - width) / 2;
			
			height = (int) (h * ratioY);
			deltaY = ratioY == 1.0f ? 0 : (h - height) / 2;
			
			Bitmap cropedBitmap = Bitmap.createBitmap(bitmap, deltaX, deltaY, width, height);
			
			/**
			 * Обрезаем аватар по кругу
			 */
			Bitmap roundedAvatar = Bitmap.createScaledBitmap(cropedBitmap, size, size, false);
			// ARGB_8888 keeps an alpha channel, so pixels outside the circle stay transparent.
			bitmap = Bitmap.createBitmap(roundedAvatar.getWidth(), roundedAvatar.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			Paint paint = new Paint();
			paint.setAntiAlias(true);

			canvas.drawARGB(0, 0, 0, 0);
			
			int halfWidth = roundedAvatar.getWidth() / 2;
			int halfHeight = roundedAvatar.getHeight() / 2;
			
			// The opaque circle acts as the mask that the next draw is clipped against.
			canvas.drawCircle(halfWidth, halfHeight, Math.min(halfWidth, halfHeight), paint);

			Rect rect = new Rect(0, 0, roundedAvatar.getWidth(), roundedAvatar.getHeight());

			// SRC_IN keeps avatar pixels only where the circle was painted.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

			canvas.drawBitmap(roundedAvatar, rect, rect, paint);
		}

		avatarView.setImageBitmap(bitmap);
	}

    /**
     * Decodes the placeholder and scales it to a square two-thirds of its width. For example, 96
     * px wide gives 64x64. A non-square source is stretched to the square.
     */
    public Bitmap getDefaultBitmap() {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_placeholder);
        int size = Math.round((float) bitmap.getWidth() / 1.5f);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, false);
        return scaled;
    }

	/**
	 * Устанавливает слушателя для представления
	 * 
	 * @param listener
	 */
	public void setAccountDataVisibilityChangedListener(AccountDataVisibilityListener listener) {
		this.visibilityListener = listener;
	}
	
	/**
	 * Устанавливает аватар
	 * 
	 * @param bitmap
	 */
	public void setAvatar(Bitmap bitmap) {
		// A null bitmap hides the avatar instead of clearing it.
		if (bitmap == null) {
			hideAvatar();
		}
		else {
			showAvatar(bitmap, true);
		}
	}
	
	private DisplayImageOptions displayOptions;
	
	/**
	 * Устанавливает URL аватара
	 * 
	 * @param uri
	 */
	public void setAvatar(String uri) {
		// A null or empty URI hides the avatar. Otherwise the listener hides the avatar view when
		// loading starts or fails and shows it on completion, while the displayer sets the bitmap
		// through setAvatar(Bitmap).
		if (TextUtils.isEmpty(uri)) {
			hideAvatar();
		}
		else {
			ImageLoader.getInstance().displayImage(uri, this.avatarView, displayOptions, new AvatarLoadingListener(this.avatarView));
		}
	}
	
	/**
	 * Устанавливает email пользователя
	 * 
	 * @param email
	 */
	public void setEmail(String email) {
        setTextOrHide(emailView, email);
    }
	
	/**
	 * Устанавливает имя пользователя
	 * 
	 * @param name
	 */
	public void setName(String name) {
        setTextOrHide(nameView, name);
    }

    private final class AvatarLoadListener implements BitmapDisplayer {
        @Override
        public final void display(Bitmap loadedImage, ImageAware imageAware, LoadedFrom loadedFrom) {
            // The loader's imageAware target is ignored. The bitmap always goes to avatarView
            // through setAvatar, and null hides it.
            setAvatar(loadedImage);
        }
    }
}
