/*
 * Image view that, after each measure pass, sets its height equal to its width so that it is
 * displayed as a square.
 */
package com.landaria.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.landaria.utils.Dimensions;
import com.landaria.utils.UViews;

public class SquareWImageView extends ImageView {

    public SquareWImageView(Context context) {
        super(context);
    }

    public SquareWImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareWImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getWidth() is the width from the latest layout, and the new height is applied through
        // UViews.setDimensions.
        UViews.setDimensions(this, new Dimensions().height(getWidth()));
    }
}
