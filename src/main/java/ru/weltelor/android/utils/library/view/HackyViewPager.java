package ru.weltelor.android.utils.library.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Пользовательский элемент представления, надстройка над стандартным {@link ViewPager}.
 * Предназначен, чтобы невозникали ошибки, а также не падало приложение.
 *
 * @see ViewPager
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            // Any exception from the pager's touch handling is printed, and the event is reported
            // as not intercepted instead of crashing.
            return super.onInterceptTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Same as above: a failure counts as an unhandled event.
            return super.onTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
