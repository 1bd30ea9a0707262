/*
 * Click listener bound to one list item and its position; each click forwards the clicked view,
 * the item and the position to the listener. A null listener makes clicks do nothing, and the
 * listener's boolean result is ignored.
 */
package com.landaria.callbacks;

import android.view.View;

/**
 * Callback for when an item within a list view is clicked
 */

public class ListItemClickCallback<T> implements View.OnClickListener {

    private OnListItemClickListener<T> mListener;
    private T mItem;
    private int mPosition;

    public ListItemClickCallback(OnListItemClickListener<T> listener, T item, int position) {
        mListener = listener;
        mItem = item;
        mPosition = position;
    }

    @Override
    public void onClick(View view) {
        if (mListener != null) {
            mListener.onListItemClicked(view, mItem, mPosition);
        }
    }

    public interface OnListItemClickListener<T> {
        boolean onListItemClicked(View view, T item, int position);
    }
}
