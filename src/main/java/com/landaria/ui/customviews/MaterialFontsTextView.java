/*
 * Text view that, once layout inflation finishes, switches its typeface to the Material Design
 * font held by HFonts, so icon characters in its text are drawn as glyphs.
 */
package com.landaria.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.landaria.ui.fonts.Font;
import com.landaria.ui.fonts.HFonts;

public class MaterialFontsTextView extends AppCompatTextView {

    public MaterialFontsTextView(Context context) {
        super(context);
    }

    public MaterialFontsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialFontsTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Applied only through inflation, so views built in code with the one-argument constructor
        // keep their default typeface.
        HFonts.setFont(this, Font.MATERIAL_DESIGN);
    }
}
