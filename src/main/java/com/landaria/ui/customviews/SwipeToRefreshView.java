/*
 * Lets the owner decide when a pull-down may start a refresh. When a callback is set, its answer
 * replaces the default check of whether the child can scroll up. A true answer means the content
 * can still scroll, so the gesture scrolls it instead of refreshing.
 */
package com.landaria.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class SwipeToRefreshView extends SwipeRefreshLayout {

    private CanChildScrollUpCallback mCanChildScrollUpCallback;

    public SwipeToRefreshView(Context context) {
        super(context);
    }

    public SwipeToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface CanChildScrollUpCallback {
        boolean canSwipeRefreshChildScrollUp();
    }

    public void setCanChildScrollUpCallback(CanChildScrollUpCallback canChildScrollUpCallback) {
        mCanChildScrollUpCallback = canChildScrollUpCallback;
    }

    @Override
    public boolean canChildScrollUp() {
        // With no callback set, the default check of the layout's own child is used.
        if (mCanChildScrollUpCallback != null) {
            return mCanChildScrollUpCallback.canSwipeRefreshChildScrollUp();
        }
        return super.canChildScrollUp();
    }
}
