/*
 * Maps each icon font style to an asset path and a two-letter prefix, and loads each typeface from
 * assets once, caching it in its enum constant. A prefix lookup finds the style from the start of
 * an icon string. Normalization rewrites that string so that all Font Awesome Pro styles share one
 * prefix.
 */
package com.landaria.ui.fonts

import android.content.Context
import android.graphics.Typeface

enum class Font(path: String, prefix: String = "") {
    DEFAULT_ANDROID("", ""),

    ICON_FONT_AWESOME_OLD("fonts/fontawesome_webfont.ttf", "fa"),
    ICON_FONT_AWESOME_REGULAR("fonts/fontawesome_pro_regular.otf", "fr"),
    ICON_FONT_AWESOME_LIGHT("fonts/fontawesome_pro_light.otf", "fl"),
    ICON_FONT_AWESOME_SOLID("fonts/fontawesome_pro_solid.otf", "fs"),
    ICON_FONT_AWESOME_THIN("fonts/fontawesome_pro_thin.otf", "ft"),
    ICON_FONT_AWESOME_DUOTONE("fonts/fontawesome_pro_duotone.otf", "fd"),
    ICON_FONT_AWESOME_BRANDS("fonts/fontawesome_pro_brands.otf", "fb"),

    MATERIAL_DESIGN("fonts/material_design_iconic_font.ttf", "md");

    /**
     * Each constant keeps its own cached typeface, filled by the first call that has a non-null
     * context.
     */
    private var mTypeface: Typeface? = null

    private val path: String

    val prefix: String

    fun getTypeface(ctx: Context?): Typeface? {
        // With no context nothing can be loaded, so the cached value is returned, which may still
        // be null.
        if (ctx == null) return mTypeface
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(ctx.getAssets(), path)
        }
        return mTypeface
    }

    companion object {
        private const val DEFAULT_FONT_AWESOME_PRO_PREFIX = "fp"

        fun fromPrefix(prefix: String): Font? {
            // Scans in declaration order and returns the first match, or null for an unknown
            // prefix.
            for (font in entries) {
                if (font.prefix == prefix) {
                    return font
                }
            }
            return null
        }


        fun normalizePrefix(value: String): String {
            val normalized = value
                .lowercase()
                .replace("-", "")

            // For example, "fs-arrow" becomes "fsarrow" and splits into "fs" and "arrow".
            val iconPrefix = normalized.substring(0, 2)
            val iconName = normalized.substring(2)

            // An unknown prefix gives the fixed name "fpcross".
            val font = fromPrefix(iconPrefix) ?: return "fpcross"
            // All Font Awesome Pro styles share one common prefix
            val newPrefix = when (font) {
                DEFAULT_ANDROID -> DEFAULT_ANDROID.prefix
                ICON_FONT_AWESOME_OLD -> ICON_FONT_AWESOME_OLD.prefix
                ICON_FONT_AWESOME_REGULAR,
                ICON_FONT_AWESOME_LIGHT,
                ICON_FONT_AWESOME_SOLID,
                ICON_FONT_AWESOME_THIN,
                ICON_FONT_AWESOME_DUOTONE -> DEFAULT_FONT_AWESOME_PRO_PREFIX

                ICON_FONT_AWESOME_BRANDS -> ICON_FONT_AWESOME_BRANDS.prefix
                MATERIAL_DESIGN -> MATERIAL_DESIGN.prefix
            }
            // For example, "fs" with "arrow" gives "fparrow", while "fb" with "arrow" stays
            // "fbarrow".
            return "$newPrefix$iconName"
        }
    }

    init {
        this.path = path
        this.prefix = prefix
    }
}
