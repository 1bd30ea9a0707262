/*
 * Builds a ComposeView that shows SettingsScreen with a fragment-scoped SettingsViewModel, a light
 * or dark palette, and callbacks taken from the host activity. The host is cast twice, once as
 * SettingsContainer and once as ILoginStateChanged, and a host that is neither leaves those
 * callbacks null.
 */
package com.landaria.ui.compose.fragments.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.ViewModelProvider
import com.landaria.loginregister.ILoginStateChanged
import com.landaria.ui.compose.isDarkThemeEnabled
import com.landaria.ui.compose.provider.Colors
import com.landaria.ui.compose.provider.LocalColors
import com.landaria.ui.fragments.bases.BaseTabFragment

/**
 * Settings screen in Compose, used as the alerts tab and as a settings overlay. The host activity
 * is the SettingsContainer that opens links, resets the configuration and handles back, and the
 * login state listener that the logout entry reports to.
 */
class SettingsFragment : BaseTabFragment() {

    /**
     * Light palette. The dark palette below swaps black and white and uses a darker secondary.
     */
    private val lightColors = Colors(
        primary = Color.Black,
        secondary = Color.LightGray,
        background = Color.White,
        text = Color.Black,
        textHeader = Color.Black
    )

    private val darkColors = Colors(
        primary = Color.White,
        secondary = Color.DarkGray,
        background = Color.Black,
        text = Color.White,
        textHeader = Color.White
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Scoped to this fragment, so the toggles and menu survive recomposition and configuration
        // changes.
        val settingsViewModel = ViewModelProvider(this)[SettingsViewModel::class.java]
        // The safe cast yields null for other hosts. Links, reset and back are then passed as null
        // and showBackButton becomes false.
        val settingsContainer = activity as? SettingsContainer
        val loginStateChanged = activity as? ILoginStateChanged

        return ComposeView(requireContext()).apply {
            // Disposes the composition with the view tree's lifecycle owner rather than on detach.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // The palette is chosen on every composition, so it follows the current theme
                // check.
                val colors = if (isDarkThemeEnabled()) darkColors else lightColors
                CompositionLocalProvider(LocalColors provides colors) {
                    // Bound method references tie each callback to this container instance.
                    SettingsScreen(
                        modifier = Modifier.background(colors.background),
                        settingsViewModel = settingsViewModel,
                        loginStateChangedCallback = loginStateChanged,
                        openLink = settingsContainer?.let { it::openUrlFromSettings },
                        resetMulticonfig = settingsContainer?.let { it::onConfigurationChangedSettings },
                        onBackButtonPressed = settingsContainer?.let { it::onSettingsBackPressed },
                        showBackButton = settingsContainer?.shouldShowSettingsBackButton() ?: false
                    )
                }
            }
        }
    }

    /**
     * The screen draws its own top bar, so the app's top bar is not shown.
     */
    override fun hasTopbar(): Boolean {
        return false
    }

    /**
     * The screen draws its own back button, so the app's top bar offers none either.
     */
    override fun hasBackButtonOnTopbar(): Boolean {
        return false
    }
}
