/*
 * Shows one of the user's own listings as an address title, an optional price and a state line.
 * The state text and its colour are chosen from the listing's status flags and dates. setAdvShort
 * fills all three parts, while setState can be called alone to refresh only the state.
 */
package ru.weltelor.android.realty.ui.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.helpers.FlurryLogger;
import ru.weltelor.android.realty.model.objects.AdvShort;
import ru.weltelor.android.realty.r74.R;

public class MyAdvShortView extends LinearLayout {

    private TextView titleView;
    private TextView priceView;
    private TextView stateView;

    public MyAdvShortView(Context context) {
        this(context, null);
    }

    public MyAdvShortView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.item_my_advertisement, this);
        titleView = (TextView) findViewById(android.support.design.R.id.title);
        priceView = (TextView) findViewById(R.id.price);
        stateView = (TextView) findViewById(R.id.state);
    }

    private void setPrice(AdvShort advShort) {
        String price = App.getAdvFormatter().formatPrice(advShort);
        // The price view is hidden when the formatter returns an empty price.
        priceView.setVisibility(TextUtils.isEmpty(price) ? GONE : VISIBLE);
        priceView.setText(price);
    }

    public void setAdvShort(AdvShort advShort) {
        // An empty or null address uses the default address string.
        titleView.setText(TextUtils.isEmpty(advShort.address) ?
            getContext().getString(R.string.sr_address_default) : advShort.address);
        setPrice(advShort);
        setState(advShort);
    }

    public void setState(AdvShort advShort) {
        String stateBasic;
        // Branches are checked in order and the first match wins. A listing matching none of them
        // gets empty state text.
        if (advShort.isActiveNew()) {
            // The moderation code is turned into a string key for the reasons map, and the result
            // is passed to the logger together with the key. It is then formatted into the
            // declined text.
            String moderate = (String) App.getAppSettings().getModerationReasons()
                    .get(String.valueOf(advShort.moderate));
            FlurryLogger.logEmptyValue("Moderate", String.valueOf(advShort.moderate), moderate);
            stateBasic = getContext().getString(R.string.my_declined, moderate);
        } else if (advShort.isNewNoModeration()) {
            stateBasic = getContext().getString(R.string.my_moderate);
        } else if (!advShort.isVisible()) {
            stateBasic = getContext().getString(R.string.my_hided);
        } else if (advShort.isOpenState() && advShort.dateValid != null) {
            String date = App.getAdvFormatter().formatWithPattern(R.string.format_date_with_time, advShort.dateValid);
            stateBasic = getContext().getString(R.string.my_active, date);
        } else if (!advShort.isOpenState() && advShort.dateUpdate != null) {
            String date = App.getAdvFormatter().formatWithPattern(R.string.format_date_with_time, advShort.dateUpdate);
            stateBasic = getContext().getString(R.string.my_inactive, date);
        } else {
            stateBasic = "";
        }

        stateView.setText(stateBasic);
        // The colour is chosen independently of the text: red for isActiveNew, otherwise the
        // active colour only when the listing is both visible and open, and otherwise the inactive
        // colour.
        stateView.setTextColor(ContextCompat.getColor(getContext(), advShort.isActiveNew() ? R.color.basic_red
                : advShort.isVisible() && advShort.isOpenState() ? R.color.my_active_color
                : R.color.my_inactive_color));
    }
}
