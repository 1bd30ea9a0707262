/*
 * Builds the settings screen as a composable that forwards all user actions to a
 * SettingsViewModel. It collects the view model's uiState so the switch list recomposes when
 * toggles are enabled or disabled. Layout nests columns: an optional top bar, then a scrollable
 * area with the switches, an optional link menu, and the app version block below them. Switch
 * changes and menu clicks reach the view model with the current context, and menu clicks also
 * receive the caller's nullable callbacks.
 */
package com.landaria.ui.compose.fragments.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.landaria.BuildConfig
import com.landaria.loginregister.ILoginStateChanged
import com.landaria.ui.compose.components.TopBarCompose
import com.landaria.ui.compose.components.about_app.AboutApp
import com.landaria.ui.compose.components.setting_menu_list.SettingsMenuList
import com.landaria.ui.compose.components.switch_list.SwitchList
import com.landaria.ui.compose.provider.LocalColors

/**
 * Callers pass null for any callback they do not support; the screen forwards those nulls without
 * checking them.
 */
@Composable
fun SettingsScreen(
    modifier: Modifier = Modifier,
    settingsViewModel: SettingsViewModel,
    loginStateChangedCallback: ILoginStateChanged?,
    openLink: ((url: String) -> Boolean)?,
    resetMulticonfig: (() -> Unit)?,
    onBackButtonPressed: (() -> Boolean)?,
    showBackButton: Boolean,
) {

    val state = settingsViewModel.uiState.collectAsState()

    // Read once per composition and captured by the switch and menu lambdas, which pass it to the
    // view model.
    val context = LocalContext.current

    // The caller's modifier is applied after fillMaxSize, so its padding or size changes act on a
    // full-size box.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The bar's lambda discards the Boolean that onBackButtonPressed returns and does nothing
        // when that callback is null.
        if (showBackButton) {
            TopBarCompose(
                onBackPressed = { onBackButtonPressed?.invoke() },
                backgroundColor = LocalColors.current.background
            )
        }

        // SpaceBetween puts the switch and menu group at the top and AboutApp below it, with any
        // spare height between them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(
                    start = 16.dp,
                    top = 20.dp,
                    end = 16.dp,
                    bottom = 8.dp
                ),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {

            Column {
                // The toggles after the first are disabled while uiState.isTogglesEnabled is false;
                // collecting uiState above makes them recompose when it flips.
                SwitchList(
                    toggleItems = settingsViewModel.switchState,
                    onValueChanged = { isChecked, id ->
                        settingsViewModel.onSwitchChanged(context, isChecked, id)
                    },
                    disableAllExceptFirst = !state.value.isTogglesEnabled
                )

                // When settingsMenuConfig is null, the menu section is left out and only the
                // switches are shown.
                settingsViewModel.settingsMenuConfig?.let {
                    SettingsMenuList(
                        label = settingsViewModel.settingsMenuConfig!!.label,
                        items = settingsViewModel.settingsMenuConfig!!.links,
                        onPress = { item ->
                            settingsViewModel.onSettingsMenuItemClicked(
                                context,
                                item,
                                loginStateChangedCallback,
                                openLink,
                                resetMulticonfig
                            )
                        }
                    )
                }
            }

            // A weight with fill = false makes AboutApp measured after the unweighted group and
            // take no more height than it needs.
            AboutApp(
                modifier = Modifier.weight(1f, fill = false),
                appVersion = BuildConfig.VERSION_NAME
            )
        }
    }
}
