/*
 * Wraps a single label inflated from a layout, exposing only ways to set its text.
 */
package ru.weltelor.android.realty.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.weltelor.android.realty.r74.R;

public class InfoView extends LinearLayout {

    private TextView labelView;

    public InfoView(Context context) {
        this(context, null);
    }

    public InfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.common_info, this);
        labelView = (TextView) findViewById(R.id.info_label);
    }

    /**
     * Takes a string resource id, while the overload below takes literal text.
     */
    public void setText(int resId) {
        labelView.setText(resId);
    }

    public void setText(String text){
        labelView.setText(text);
    }

}
