/*
 * Image view tinted by a colour state list rather than a single colour. The tint is stored, and
 * the colour matching the current drawable state is reapplied whenever that state changes, for
 * example on press.
 */
package com.landaria.ui.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList mTint;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only a stateful list can give a different colour for the new state, so other lists are
        // not recomputed.
        if (mTint != null && mTint.isStateful()) {
            updateTintColor();
        }
    }

    public void setColorFilter(ColorStateList tint) {
        mTint = tint;
        // The tint must be non-null, since it is read at once. When no state matches, colour 0 is
        // used.
        super.setColorFilter(mTint.getColorForState(getDrawableState(), 0));
    }

    private void updateTintColor() {
        int color = mTint.getColorForState(getDrawableState(), 0);
        // Calls the int overload of setColorFilter, not this class's list overload, so the stored
        // tint is kept.
        setColorFilter(color);
    }
}
