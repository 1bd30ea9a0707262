/*
 * Text view that, once layout inflation finishes, switches its typeface to the Font Awesome icon
 * font held by HFonts, so glyph characters in its text are drawn as icons.
 */
package com.landaria.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.landaria.ui.fonts.Font;
import com.landaria.ui.fonts.HFonts;

public class FontAwesomeTextview extends AppCompatTextView {

    public FontAwesomeTextview(Context context) {
        super(context);
    }

    public FontAwesomeTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontAwesomeTextview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This runs only for inflated views, so an instance built in code with the one-argument
        // constructor never gets this font.
        HFonts.setFont(this, Font.ICON_FONT_AWESOME_OLD);
    }
}
