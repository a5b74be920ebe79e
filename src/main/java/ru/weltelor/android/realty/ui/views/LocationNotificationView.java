/*
 * Banner that slides down from the top to show a location status message, with an optional
 * progress bar, cancel icon and action label. The shown field holds the target state, which
 * changes as soon as show or hide is called. The animating flag on the inner listener is true
 * while any slide runs. A show request made while the banner is hidden and a slide is still
 * running is stored in the pending fields and replayed when that slide ends. Once the banner is
 * shown, later calls update the content directly.
 */
package ru.weltelor.android.realty.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.weltelor.android.realty.r74.R;

public class LocationNotificationView extends LinearLayout {

    /**
     * Resource id of the last message set. Hiding does not reset it, so isGpsMessage still reports
     * the last message after the banner is hidden.
     */
    public int messageRes;

    private boolean shown = false;

    private TextView messageView;
    private TextView actionView;
    private ProgressBar progressView;
    private ImageView cancelView;

    private VisibilityAnimationListener visibilityListener;

    /**
     * There is a single pending slot, so a later request made during the same animation overwrites
     * an earlier one.
     */
    private boolean pendingUpdate;
    private int pendingMessage;
    private boolean pendingProgressVisible;
    private boolean pendingCancelVisible;
    private int pendingActionRes;

    private OnClickListener cancelClickListener;
    private OnClickListener loadedClickListener;

    public LocationNotificationView(Context context) {
        this(context, null);
    }

    public LocationNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.common_location_loading, this);
        messageView = (TextView) findViewById(android.support.design.R.id.text);
        actionView = (TextView) findViewById(R.id.action);
        progressView = (ProgressBar) findViewById(R.id.progress);
        cancelView = (ImageView) findViewById(R.id.cancel);
        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping cancel hides the banner with animation before the external listener
                // runs.
                LocationNotificationView.this.hide(true);
                if (cancelClickListener != null) {
                    cancelClickListener.onClick(v);
                }
            }
        });
        visibilityListener = new VisibilityAnimationListener();
        // Starts hidden with no animation.
        hide(false);
    }

    private void animateVisibility(boolean visible, boolean animate) {
        if (animate) {
            if (visible) {
                setVisibility(View.VISIBLE);
            }
            // Slides from minus its measured height to 0 when showing, and back when hiding. With
            // a measured height of 0 the slide covers no distance.
            TranslateAnimation anim = new TranslateAnimation(
                0, 0, visible ? -getMeasuredHeight() : 0, visible ? 0 : -getMeasuredHeight()
            );
            anim.setDuration(250);
            // Without fill-after the view returns to its place when the slide ends, and
            // onAnimationEnd makes it GONE if the target state is hidden.
            anim.setFillAfter(false);
            anim.setAnimationListener(visibilityListener);
            visibilityListener.animating = true;
            startAnimation(anim);
        } else {
            setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public final void showLoading() {
        showMessage(R.string.location_loading_message, true, false);
    }

    public final void showMessage(int resId, boolean showProgress, boolean showCancel) {
        showMessageWithAction(resId, showProgress, showCancel, 0);
    }

    public final void showMessageWithAction(int resId, boolean showProgress, boolean showCancel, int actionStringRes) {
        if (!shown) {
            // Defers only when the banner is not yet shown. The stored values are replayed by
            // onAnimationEnd.
            if (visibilityListener.animating) {
                pendingUpdate = true;
                pendingMessage = resId;
                pendingProgressVisible = showProgress;
                pendingCancelVisible = showCancel;
                pendingActionRes = actionStringRes;
                return;
            } else {
                animateVisibility(true, true);
                shown = true;
            }
        }

        messageRes = resId;
        messageView.setText(resId);
        progressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        cancelView.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        // The action label appears only for a positive resource id. Its click listener is the one
        // set at call time, so a listener set later does not reach a label already shown.
        if (actionStringRes > 0) {
            actionView.setText(actionStringRes);
            actionView.setVisibility(View.VISIBLE);
            actionView.setOnClickListener(loadedClickListener);
        } else {
            actionView.setVisibility(View.GONE);
        }
    }

    public final void hide(boolean animate) {
        shown = false;
        animateVisibility(false, animate);
    }

    public final void showUnavailable() {
        showMessage(R.string.location_services_unavailable, false, true);
    }

    public final void showGpsMessage() {
        showMessage(R.string.location_gps_message, false, true);
    }

    public final boolean isGpsMessage() {
        return messageRes == R.string.location_gps_message;
    }

    public void setCancelClickListener(OnClickListener cancelClickListener) {
        this.cancelClickListener = cancelClickListener;
    }

    public void setLoadedClickListener(OnClickListener loadedClickListener) {
        this.loadedClickListener = loadedClickListener;
    }

    /**
     * Clears the animating flag and finishes the deferred work when a slide ends.
     */
    private final class VisibilityAnimationListener implements Animation.AnimationListener {

        boolean animating = false;

        @Override
        public final void onAnimationStart(Animation animation) {

        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE is applied only if the banner is still meant to be hidden, because a show may
            // have been requested during the hide slide.
            if (!shown) {
                setVisibility(View.GONE);
            }
            animating = false;

            // The replay runs with animating already false, so from the hidden state it starts the
            // show slide.
            if (pendingUpdate) {
                pendingUpdate = false;
                showMessageWithAction(pendingMessage, pendingProgressVisible, pendingCancelVisible, pendingActionRes);
            }
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {

        }
    }
}
