/*
 * Draws a top app bar with no title and a single back button, and turns color strings into Compose
 * colors. The caller supplies the background color. The arrow's tint comes from the styling config
 * through parseColor, which falls back to black when that setting is null.
 */
package com.landaria.ui.compose.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.landaria.config.entities.AppConfig

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopBarCompose(
    modifier: Modifier = Modifier,
    onBackPressed: () -> Unit,
    backgroundColor: Color,
) {
    // A malformed config string makes android.graphics.Color.parseColor throw
    // IllegalArgumentException here.
    val buttonColor = parseColor(AppConfig.instance().styling.topbarBackButtonColor)

    TopAppBar(
        title = {},
        modifier = modifier,
        navigationIcon = {
            IconButton(onClick = onBackPressed) {
                Icon(
                    imageVector = Icons.Default.ArrowBack,
                    contentDescription = "Go Back",
                    tint = buttonColor
                )
            }
        },
        colors = TopAppBarDefaults.smallTopAppBarColors(
            containerColor = backgroundColor
        ),
    )
}

/**
 * Takes forms such as "#RRGGBB" or "#AARRGGBB". For example, "#FF0000" gives opaque red, and null
 * uses default.
 */
fun parseColor(color: String?, default: String = "#000000"): Color {
    return if (color == null) {
        Color(android.graphics.Color.parseColor(default))
    } else {
        Color(android.graphics.Color.parseColor(color))
    }
}
