/*
 * Vertical column of floating action buttons, built entirely from XML attributes at construction.
 * The button count attribute decides how many buttons are inflated, and the margin attribute adds
 * extra space below the last one. All buttons share this panel as their click listener. The panel
 * routes each click by the button's index tag to the matching slot in buttonListeners, which
 * callers fill in.
 */
package ru.weltelor.android.realty.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import ru.weltelor.android.realty.r74.R;

public class FloatingActionPanel extends LinearLayout implements View.OnClickListener {

    public int buttonCount;
    private int lastButtonMargin;

    /**
     * Indexed by button position, and null slots are skipped on click. The array stays null when
     * the count attribute is absent, in which case no buttons exist.
     */
    public OnClickListener[] buttonListeners;

    public FloatingActionPanel(Context context) {
        super(context);
        applyAttributes(null);
    }

    public FloatingActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public FloatingActionPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        setOrientation(VERTICAL);
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                    R.styleable.FloatingActionPanel);
            // index 1: margin added below the last button
            if (typedArray.hasValue(1)) {
                lastButtonMargin = typedArray.getDimensionPixelOffset(1, 0);
            }

            // index 0: number of buttons
            if (typedArray.hasValue(0)) {
                buttonCount = typedArray.getInteger(0, 0);

                buttonListeners = new OnClickListener[buttonCount];

                LayoutInflater inflater = LayoutInflater.from(getContext());
                // Each button carries its index as a tag so the shared onClick can find its
                // listener. Only the last button gets lastButtonMargin added to its bottom margin,
                // which is why that attribute is read before the buttons are built.
                for (int i = 0; i < buttonCount; i++) {
                    FloatingActionButton fab = (FloatingActionButton) inflater
                        .inflate(R.layout.fap_button, this, false);

                    fab.setOnClickListener(this);
                    fab.setTag(i);

                    if (i == buttonCount - 1) {
                        LayoutParams lp = (LayoutParams) fab.getLayoutParams();
                        lp.bottomMargin += lastButtonMargin;
                    }
                    addView(fab);
                }
            }
            typedArray.recycle();
        }
    }

    /**
     * Hides the button once this panel's queued work has run.
     */
    public void hideButton(final FloatingActionButton fab) {
        post(new Runnable() {
            @Override
            public final void run() {
                fab.hide();
            }
        });
    }

    /**
     * Shows the button once this panel's queued work has run.
     */
    public void showButton(final FloatingActionButton fab) {
        post(new Runnable() {
            @Override
            public final void run() {
                fab.show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Relies on the Integer index tag that applyAttributes set on the button.
        int btnNumber = (Integer) v.getTag();
        if (buttonListeners[btnNumber] != null) {
            buttonListeners[btnNumber].onClick(v);
        }
    }
}
