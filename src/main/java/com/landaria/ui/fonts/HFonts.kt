/*
 * Sets icon typefaces on TextViews, picking the font directly or from the first two characters of
 * a string. Null input or the default font leaves the view as it is.
 */
package com.landaria.ui.fonts

import android.widget.TextView
import com.landaria.utils.UString

object HFonts {

    @JvmStatic
    fun setFont(view: TextView?, font: Font?) {
        if (view == null || font == null || font == Font.DEFAULT_ANDROID) return
        view.setTypeface(font.getTypeface(view.getContext()))
    }

    @JvmStatic
    fun setFont(view: TextView?, jsonFont: String?) {
        setFont(view, getFontTypeFromString(jsonFont))
    }

    @JvmStatic
    private fun getFontTypeFromString(font: String?): Font {
        if (UString.stringExists(font)) {
            // For example, "FA-Star" gives "fa". An unknown prefix falls back to DEFAULT_ANDROID,
            // which setFont then skips.
            val prefix = font!!.lowercase().replace("-", "").substring(0, 2)
            return Font.fromPrefix(prefix) ?: Font.DEFAULT_ANDROID
        } else {
            return Font.DEFAULT_ANDROID
        }
    }
}
