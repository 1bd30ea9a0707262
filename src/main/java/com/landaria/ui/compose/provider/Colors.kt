package com.landaria.ui.compose.provider

import androidx.compose.ui.graphics.Color

/**
 * Palette read through LocalColors; textHeader is kept separate from text so headers can differ.
 */
data class Colors(
    val primary: Color,
    val secondary: Color,
    val background: Color,
    val text: Color,
    val textHeader: Color
)
