/*
 * ViewPager whose touch handling catches any exception thrown by the standard pager logic. It
 * prints the stack trace instead of letting the exception propagate.
 */
package ru.weltelor.android.realty.ui.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // If the superclass throws, false is returned, so the event counts as not intercepted.
        boolean touchInterceptResult = false;
        try {
            touchInterceptResult = super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return touchInterceptResult;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Likewise, a failure here reports the event as not consumed.
        boolean touchResult = false;
        try {
            touchResult = super.onTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return touchResult;
    }
}
