/*
 * Long-press listener bound to one list item and its position, which passes them on to the
 * listener. It always returns true, so the long press is consumed, no click follows, and the
 * listener's own return value is ignored.
 */
package com.landaria.callbacks;

import android.view.View;

/**
 * Callback for when an item within a list view is long pressed
 */

public class ListItemLongTapCallback<T> implements View.OnLongClickListener {

    private OnListItemLongTapListener<T> mListener;
    private T mItem;
    private int mPosition;

    public ListItemLongTapCallback(OnListItemLongTapListener<T> listener, T item, int position) {
        mListener = listener;
        mItem = item;
        mPosition = position;
    }

    @Override
    public boolean onLongClick(View view) {
        if (mListener != null) {
            mListener.onListItemLongTapped(view, mItem, mPosition);
        }
        return true;
    }

    public interface OnListItemLongTapListener<T> {
        boolean onListItemLongTapped(View view, T item, int position);
    }
}
