/*
 * ViewPager whose swiping can be switched off through setPagingEnabled. When paging is off, touch
 * handling and touch interception both return false without reaching ViewPager.
 * IllegalArgumentException thrown by the superclass touch and hover handlers is caught and logged
 * rather than allowed to crash.
 */
package com.landaria.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.landaria.utils.UString;

/**
 * ViewPager whose paging can be disabled.
 */
public class FreezableViewPager extends ViewPager {
    private final static String TAG = UString.makeTag(FreezableViewPager.class);

    /**
     * Read on every touch event, so a change takes effect from the next event.
     */
    private boolean isPagingEnabled = true;    // swipe flag initially enabled

    public FreezableViewPager(Context context) {
        super(context);
    }

    public FreezableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Short-circuit: with paging disabled the superclass never sees the event, so no swipe
            // can start.
            return isPagingEnabled && super.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
            // After a failure, the event counts as handled only while paging is enabled.
            return isPagingEnabled;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return isPagingEnabled && super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
            return isPagingEnabled;
        }
    }

    public void setPagingEnabled(boolean isPagingEnabled) {
        this.isPagingEnabled = isPagingEnabled;
    }

    @Override
    public boolean onInterceptHoverEvent(MotionEvent event) {
        try {
            // Hover interception ignores the paging flag; only the exception is guarded.
            return super.onInterceptHoverEvent(event);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
    }
}
