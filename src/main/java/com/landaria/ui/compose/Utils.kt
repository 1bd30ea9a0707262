/*
 * Dark theme applies only when the config allows dark mode and the system is dark.
 */
package com.landaria.ui.compose

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable

import com.landaria.config.entities.AppConfig

@Composable
fun isDarkThemeEnabled() : Boolean {
    return AppConfig.instance().general.isDarkModePossible && isSystemInDarkTheme()
}
