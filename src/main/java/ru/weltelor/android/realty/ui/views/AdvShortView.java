/*
 * Shows one listing as a list row: an address title, a price, an info line built from the room
 * count and category details, a favourite star and a thumbnail. The child views are found once
 * after inflation in the constructor. Each call to bind overwrites every shown value, so one view
 * can show several listings in turn. The area rule set through setAreaFormatRule is held in a
 * field and only read during bind, so it has to be set before binding for it to take effect.
 */
package ru.weltelor.android.realty.ui.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.app.format.AdvFormatter;
import ru.weltelor.android.realty.model.objects.AdvShort;
import ru.weltelor.android.realty.model.objects.Photos;
import ru.weltelor.android.realty.r74.R;

public class AdvShortView extends LinearLayout {

    private TextView titleView;
    private TextView priceView;
    private ImageView imageView;
    private TextView infoView;
    private View starView;

    private DisplayImageOptions imageOptions;

    /**
     * Passed unchanged to describeDetails on every bind, and stays 0 until setAreaFormatRule is
     * called.
     */
    private long areaFormatRule;

    public AdvShortView(Context context) {
        this(context, null);
    }

    public AdvShortView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.item_adv_short_view, this);
        titleView = (TextView) findViewById(R.id.search_result_title);
        priceView = (TextView) findViewById(R.id.search_result_price);
        imageView = (ImageView) findViewById(R.id.search_result_image);
        infoView = (TextView) findViewById(R.id.search_result_info);
        starView = findViewById(R.id.star);
        imageOptions = App.getDisplayImageOptions();
    }

    public final void bind(AdvShort advShort, String realEstateCategoryName) {
        // An empty address, or one holding the literal text "null", falls back to the default
        // address string.
        titleView.setText(TextUtils.isEmpty(advShort.address) || advShort.address.equals("null") ?
                getContext().getString(R.string.sr_address_default) : advShort.address);
        priceView.setText(App.getAdvFormatter().formatPrice(advShort));
        AdvFormatter formatter = App.getAdvFormatter();
        StringBuilder info = new StringBuilder();
        // A rooms value of "0" counts as absent, as does an empty one. Before each piece is
        // appended, the formatter is asked for a separator based on what info already holds.
        if (!TextUtils.isEmpty(advShort.rooms) && !advShort.rooms.equals("0")) {
            info.append(formatter.separatorIfNotEmpty(info)).append(advShort.rooms);
        }
        String details = formatter.describeDetails(realEstateCategoryName, advShort, areaFormatRule);
        if (!TextUtils.isEmpty(details)) {
            info.append(formatter.separatorIfNotEmpty(info)).append(details);
        }
        infoView.setText(info.toString());
        titleView.setTextColor(ContextCompat.getColor(getContext(), advShort.isImportant()
                ? R.color.basic_red : R.color.basic_dark_gray));
        setStarVisible(advShort.favorite);

        Photos photo = advShort.photo;
        // The scale type is set on both branches so that a previous bind's mode does not stay on
        // the view. A loaded photo is cropped to fill the frame, while the placeholder fits inside
        // it.
        if (photo != null) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.getInstance().displayImage(photo.small.url, imageView, imageOptions);
        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_photo_placeholder));
        }
    }

    public final void setStarVisible(boolean visible) {
        starView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setAreaFormatRule(long areaFormatRule) {
        this.areaFormatRule = areaFormatRule;
    }
}
