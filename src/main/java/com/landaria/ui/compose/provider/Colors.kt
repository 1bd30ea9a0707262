/*
 * Defines a five-color palette and a composition local that passes it down to composables.
 */
@file:JvmName("ColorsKt")

package com.landaria.ui.compose.provider

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

data class Colors(
    val primary: Color,
    val secondary: Color,
    val background: Color,
    val text: Color,
    val textHeader: Color
)

/**
 * Composables that read this with no provider above them get an all-white palette.
 */
val LocalColors = compositionLocalOf {
    Colors(
        primary = Color.White,
        secondary = Color.White,
        background = Color.White,
        text = Color.White,
        textHeader = Color.White
    )
}
