/*
 * Placeholder shown to users who are not signed in, inflated from a layout that contains a sign-in
 * button. It implements Collapsible with no action.
 */
package ru.weltelor.android.realty.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import ru.weltelor.android.realty.r74.R;

public class NoAuthView extends FrameLayout implements Collapsible {

    private View authButton;

    public NoAuthView(Context context) {
        super(context);
        init();
    }

    public NoAuthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NoAuthView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NoAuthView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Every constructor calls this, so authButton is set before any listener can be attached.
     */
    private void init() {
        inflate(getContext(), R.layout.nd_no_auth_view, this);
        authButton = findViewById(R.id.auth_button);
    }

    public void setAuthButtonClickListener(OnClickListener onClickListener) {
        // Each call replaces the button's previous listener.
        authButton.setOnClickListener(onClickListener);
    }

    @Override
    public final void collapse() {

    }
}
