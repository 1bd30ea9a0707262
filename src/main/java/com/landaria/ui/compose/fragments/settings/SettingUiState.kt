/*
 * Immutable settings screen state; toggles start enabled unless a caller passes false.
 */
package com.landaria.ui.compose.fragments.settings

data class SettingUiState(
    val isTogglesEnabled: Boolean = true
)
