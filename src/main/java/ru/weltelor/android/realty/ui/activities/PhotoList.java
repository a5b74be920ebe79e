/*
 * Full-screen pager over a list of photos that the intent passes as "photos", opened at index
 * "ord" and titled from "title". The chosen index is kept in currentPosition, which is updated by
 * page changes, saved across recreation, and read by the title and the share action. Tapping a
 * photo toggles the low-profile system UI flag, and a visibility listener shows or hides the
 * action bar to match. Images load through Universal Image Loader with a per-page empty view that
 * shows progress or an error. State flag 1 marks a built screen, and onDestroy removes its
 * listeners.
 */
package ru.weltelor.android.realty.ui.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;


import java.util.ArrayList;

import ru.weltelor.android.realty.model.objects.Photos;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.utils.library.view.EmptyView;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Листалка фоток
 */
public class PhotoList extends CommonActivity {
	/**
	 * Zero-based index of the shown photo; the title shows it plus one.
	 */
	private int currentPosition = 0;
	private ViewPager viewPager;
	private DisplayImageOptions displayOptions;
	private String shareTitle;
	/**
	 * Starts empty so that size checks work before the intent is read; readIntentExtras replaces
	 * it with the intent's list.
	 */
	private ArrayList<Photos> photos = new ArrayList<>();
	
	@Override
	protected final void setupActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// включаем action-bar
		getSupportActionBar().show();
	}
	
	@Override
	protected final void onAppReady() {
		// Build and start happen together in this path, so both flags are set at once.
		setState(1);
		
		setState(2);
		
		super.onAppReady();
		
		// макет для листалки фоток
		setContentView(R.layout.common_photos_list);
		
		// readIntentExtras must precede setupViewPager because the adapter's count and the initial
		// page read photos.
		initImageOptions();
		setupSystemUiListener();
		readIntentExtras();
		setupViewPager();
		updateEmptyState();
	}
	
	@Override
	protected final boolean isRootScreen() {
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// вызываем onCreate до проверки интерьера!
		super.onCreate(savedInstanceState);
		
		if(null != savedInstanceState) {
			// A saved index takes precedence over the intent's, so a rotation keeps the photo that
			// was being viewed.
			currentPosition = savedInstanceState.getInt("ord", 0);
		} else {
			// The caller may open the list at a given photo.
			currentPosition = getIntent().getIntExtra("ord", 0);
		}
		
		if(isAppReady()) {
			// first process
			
			setContentView(R.layout.common_photos_list);
			
			initImageOptions();
			setupSystemUiListener();
			readIntentExtras();
			setupViewPager();
			
			// Only flag 1 is set here; onStart then refreshes the title or empty state and sets
			// flag 2.
			setState(1);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item exists only when there is at least one photo, so SharePhotoListener
		// always has an element at currentPosition.
		if(photos.size() > 0) {
			MenuItem item = menu.add(R.string.photo_list_share);
			item.setIcon(R.drawable.ic_share_white_24dp);
			MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			item.setOnMenuItemClickListener(new SharePhotoListener());
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Listeners are detached only when setup ran (flag 1), which means viewPager and the
		// window listener were set.
		if(isAppReady() && hasState(1)) {
			if(viewPager != null) {
				viewPager.clearOnPageChangeListeners();
			}
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
			}
			clearState(1);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(!isAppReady()) {
			return super.onOptionsItemSelected(item);
		}
		
		switch(item.getItemId()) {
			case android.R.id.home: {
				finish();
				return true;
			}
			
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(isAppReady()) {
			// Written only when ready, since before that currentPosition may not reflect a built
			// pager.
			outState.putInt("ord", currentPosition);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(isAppReady()) {
			updateEmptyState();
			
			setState(2);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(isAppReady() && hasState(2)) {
			clearState(2);
		}
	}
	
	/**
	 * Настраивает парметры загрузчика картинок
	 */
	private void initImageOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		
		final boolean cacheInMemory = true;
		// Images are cached both in memory and on disk, and scaled exactly to the view.
		builder.cacheInMemory(cacheInMemory);
		
		final boolean cacheOnDisk = true;
		builder.cacheOnDisk(cacheOnDisk);
		
		builder.imageScaleType(ImageScaleType.EXACTLY);
		
		displayOptions = builder.build();
	}
	
	private void setupSystemUiListener() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener());
		}
	}
	
	private void readIntentExtras() {
		final Bundle extras = getIntent().getExtras();
		// The list becomes null if the intent has no "photos" entry, and later size calls depend
		// on it being present.
		photos = extras.getParcelableArrayList("photos");
		shareTitle = extras.getString("title");
	}
	
	private void setupViewPager() {
		viewPager = (ViewPager)findViewById(android.R.id.list);
		PhotoPagerAdapter adapter = new PhotoPagerAdapter();
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new PhotoPageChangeListener());
		// setCurrentItem does not call onPageSelected for the initial page here, so
		// updateEmptyState sets the first title itself.
		viewPager.setCurrentItem(currentPosition);
	}
	
	private void updateEmptyState() {
		// With no photos the pager is hidden and the action bar stays visible, leaving only the
		// back navigation.
		if(photos.size() == 0) {
			getSupportActionBar().show();
			viewPager.setVisibility(View.GONE);
			
		} else {
			updateTitle();
		}
	}
	
	private void updateTitle() {
		// The resource receives the one-based index, the count and the title; for example,
		// position 2 of 5 passes 3 and 5.
		getSupportActionBar().setTitle(getString(R.string.photo_list_title, currentPosition + 1, photos.size(), shareTitle));
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
		@Override
		public void onSystemUiVisibilityChange(int visibility) {
			// The action bar follows the low-profile flag: it is shown when the flag is clear and
			// hidden when it is set.
			if((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0) {
				getSupportActionBar().show();
			} else {
				getSupportActionBar().hide();
			}
		}
	}
	
	protected final class PhotoPagerAdapter extends PagerAdapter {
		private LayoutInflater inflater;
		
		public PhotoPagerAdapter() {
			inflater = getLayoutInflater();
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the page view returned by instantiateItem; listeners are cleared
			// before removal.
			final View view = (View)object;
			view.setOnClickListener(null);
			
			PhotoView imageView = (PhotoView)view.findViewById(R.id.image);
			if(imageView != null) {
				imageView.setOnViewTapListener(null);
			}
			
			container.removeView(view);
		}
		
		@Override
		public int getCount() {
			return photos.size();
		}
		
		@Override
		public Object instantiateItem(final ViewGroup container, int position) {
			// Each page inflates its own layout holding a zoomable PhotoView and an EmptyView
			// overlay.
			final View view = inflater.inflate(R.layout.item_pager_image, container, false);
			final PhotoView imageView = (PhotoView)view.findViewById(R.id.image);
			final EmptyView empty = (EmptyView)view.findViewById(R.id.empty);
			
			// Both the page and the PhotoView get tap handlers, because PhotoView reports its taps
			// through its own callback.
			view.setOnClickListener(new PhotoTapListener());
			imageView.setOnViewTapListener(new PhotoTapListener());
			
			imageView.setZoomable(true);
			
			// The large variant's URL is loaded. The EmptyView shows a loader on start, an error
			// message on failure, and is hidden on success.
			ImageLoader.getInstance().displayImage(photos.get(position).large.url, imageView, displayOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingFailed(String s, View view, FailReason failReason) {
					empty.showEmpty(getString(R.string.error_load_details_gallery));
					empty.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onLoadingComplete(String s, View view, Bitmap bitmap) {
					empty.setVisibility(View.GONE);
				}
				
				@Override
				public void onLoadingStarted(String s, View view) {
					empty.showLoading("");
					empty.setVisibility(View.VISIBLE);
				}
			});
			
			// Index 0 places the page at the front of the container's child list; the pager
			// positions it.
			container.addView(view, 0);
			return view;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object o) {
			// Identity test, since instantiateItem returns the view itself as the page key.
			return view.equals(o);
		}
		
	}
	
	/**
	 * Этот класс слушает нажатия на фотку и в ответ переключает системный бар<br>
	 */
	private final class PhotoTapListener implements View.OnClickListener, PhotoViewAttacher.OnViewTapListener {
		@Override
		public void onClick(View v) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// XOR flips the low-profile flag. SystemUiVisibilityListener then reacts to the
				// change and shows or hides the action bar.
				int newVis = getWindow().getDecorView().getSystemUiVisibility();
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					newVis ^= View.SYSTEM_UI_FLAG_LOW_PROFILE;
				}
				
				getWindow().getDecorView().setSystemUiVisibility(newVis);
				
			} else {
				// Older systems have no low-profile flag, so the action bar is toggled directly.
				if(getSupportActionBar().isShowing()) {
					getSupportActionBar().hide();
				} else {
					getSupportActionBar().show();
				}
			}
		}
		
		@Override
		public void onViewTap(View view, float x, float y) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Same toggle as onClick, for taps reported by PhotoView.
				int newVis = getWindow().getDecorView().getSystemUiVisibility();
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					newVis ^= View.SYSTEM_UI_FLAG_LOW_PROFILE;
				}
				
				getWindow().getDecorView().setSystemUiVisibility(newVis);
				
			} else {
				if(getSupportActionBar().isShowing()) {
					getSupportActionBar().hide();
				} else {
					getSupportActionBar().show();
				}
			}
		}
	}
	
	protected final class PhotoPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
		}
		
		@Override
		public void onPageSelected(int position) {
			// Keeps the index used by the title, the saved state and sharing in step with the
			// visible page.
			currentPosition = position;
			updateTitle();
		}
		
	}
	
	/**
	 * Делится ссылкой на выбранное изображение<br>
	 * <br>
	 */
	public final class SharePhotoListener implements MenuItem.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Shares plain text built from the title and the current photo's large URL, through
			// the system chooser.
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_photo, shareTitle, photos
					.get(currentPosition).large.url));
			
			startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
			return true;
		}
	}
}
