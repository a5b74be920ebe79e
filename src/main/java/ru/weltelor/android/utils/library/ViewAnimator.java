/*
 * Animates visibility changes. crossfade fades one view in while fading another out. slide moves a
 * view vertically by its measured height to show or hide it. Both end with the hidden view GONE.
 * crossfade also restores the hidden view's alpha to 1 so it can be shown again later. slide hands
 * a SlideState, holding the view and target visibility, to a SlideListener, which applies GONE
 * once the animation ends.
 */
package ru.weltelor.android.utils.library;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public final class ViewAnimator {
    /**
     * Empty callbacks, so anonymous subclasses override only the ones they need.
     */
    public static class SimpleAnimatorListener implements ViewPropertyAnimatorListener {
        @Override
        public void onAnimationCancel(View view) { }
        @Override
        public void onAnimationEnd(View view) { }
        @Override
        public void onAnimationStart(View view) { }
    }

    public static void crossfade(@NonNull final View show, @NonNull final View hide, final int duration) {
        // Alpha goes to 0 before the view becomes visible, so it does not appear fully opaque
        // before the fade starts.
        ViewCompat.setAlpha(show, 0f);
        show.setVisibility(View.VISIBLE);

        ViewCompat.animate(show).alpha(1f).setDuration(duration).setListener(null);
        ViewCompat.animate(hide).alpha(0f).setDuration(duration).setListener(new SimpleAnimatorListener() {
            @Override
            public final void onAnimationEnd(View v) {
                v.setVisibility(View.GONE);
                ViewCompat.setAlpha(hide, 1f);
            }
        });

        // Below SDK 14 the hidden view is made GONE and its alpha reset at once, rather than left
        // to the end listener.
        if (Build.VERSION.SDK_INT < 14) {
            hide.setVisibility(View.GONE);
            ViewCompat.setAlpha(hide, 1f);
        }
    }

    private final static class SlideListener implements Animation.AnimationListener {
        SlideState st;
        Animation.AnimationListener next;
        public SlideListener(SlideState st) {
            this.st = st;
            this.next = null;
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // Only a hide ends in GONE here; a show made the view VISIBLE before the animation
            // started.
            if (!st.visible) {
                st.view.setVisibility(View.GONE);
            }

            // Both references are dropped, so the finished listener holds no view.
            st.view = null;
            st = null;

            // Callbacks are forwarded to next only when it is non-null.
            if (next != null) {
                next.onAnimationEnd(animation);
            }
        }
        @Override
        public final void onAnimationRepeat(Animation arg0) {
            if (next != null) {
                next.onAnimationRepeat(arg0);
            }
        }
        @Override
        public final void onAnimationStart(Animation arg0) {
            if (next != null) {
                next.onAnimationStart(arg0);
            }
        }
    }

    private final static class SlideState {
        View view;
        boolean visible;
        public SlideState(View view) {
            this.view = view;
        }
    }

    public static void slide(@NonNull View view, boolean visible, boolean animated) {
        if (animated) {
            SlideState st = new SlideState(view);
            st.visible = visible;

            if (visible) view.setVisibility(View.VISIBLE);

            // Showing moves from minus the height to 0, and hiding from 0 to minus the height.
            // With a measured height of 200, a show starts 200 px above. An unmeasured view has
            // height 0 and does not visibly move.
            final TranslateAnimation translate = new TranslateAnimation(0f, 0f, visible ? view.getMeasuredHeight() * -1 : 0f, visible ? 0f : view.getMeasuredHeight() * -1);
            translate.setDuration(250);
            // Without fill-after the view returns to its layout position at the end; a hidden one
            // is already GONE by then.
            translate.setFillAfter(false);
            translate.setAnimationListener(new SlideListener(st));

            view.startAnimation(translate);
        } else {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
