/*
 * Interface with no shown implementation; implementers decide how settings open and close, handle
 * back presses and configuration changes, and open URLs.
 */
package com.landaria.ui.compose.fragments.settings

interface SettingsContainer {
    fun closeSettings(): Boolean
    fun onSettingsBackPressed(): Boolean
    fun onConfigurationChangedSettings()

    fun openSettings()
    fun openUrlFromSettings(url: String): Boolean

    fun shouldShowSettingsBackButton(): Boolean
}
