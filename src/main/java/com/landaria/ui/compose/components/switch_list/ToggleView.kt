/*
 * Builds one settings row: a label on the left and a Material 3 switch on the right.
 * generateSwitchColor chooses the switch colors from dark- or light-theme resources. In the light
 * theme only, each non-blank styling string from AppConfig then replaces its matching color.
 * ToggleView unpacks a ToggleItem, lays out the text and the switch, and reports each flip to the
 * caller together with the item's id.
 */
package com.landaria.ui.compose.components.switch_list

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalMinimumTouchTargetEnforcement
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import com.landaria.R
import com.landaria.config.entities.AppConfig
import com.landaria.ui.compose.fragments.settings.ToggleItem
import com.landaria.ui.compose.isDarkThemeEnabled
import com.landaria.ui.compose.provider.LocalColors

/**
 * android.graphics.Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB", and throws
 * IllegalArgumentException on a string it cannot parse.
 */
fun getColor(colorString: String): Color {
    return Color(android.graphics.Color.parseColor(colorString))
}

@Composable
fun generateSwitchColor(): SwitchColors {
    val isInDark = isDarkThemeEnabled()
    // The checked and unchecked thumbs start from the same resource, so only the track tells the
    // states apart unless the config overrides a thumb.
    var checkedThumbColor = if (isInDark) {
        colorResource(id = R.color.dark_theme_switch_thumb)
    } else {
        colorResource(id = R.color.light_theme_switch_thumb)
    }

    var checkedBackgroundColor = if (isInDark) {
        colorResource(id = R.color.dark_theme_switch_track_checked)
    } else {
        colorResource(id = R.color.light_theme_switch_track_checked)
    }

    var uncheckedThumbColor = if (isInDark) {
        colorResource(id = R.color.dark_theme_switch_thumb)
    } else {
        colorResource(id = R.color.light_theme_switch_thumb)
    }

    var uncheckedBackgroundColor = if (isInDark) {
        colorResource(id = R.color.dark_theme_switch_track_unchecked)
    } else {
        colorResource(id = R.color.light_theme_switch_track_unchecked)
    }


    // The styling config is read again every time this composes, so the overrides follow whatever
    // AppConfig.instance() returns at that moment.
    val uiTheme = AppConfig.instance().styling

    // Configured colors only override the defaults in the light theme
    if (uiTheme.toggleSwitchThumbColorOn.isNotBlank() && !isInDark) {
        checkedThumbColor = getColor(uiTheme.toggleSwitchThumbColorOn)
    }

    if (uiTheme.toggleSwitchThumbColorOff.isNotBlank() && !isInDark) {
        uncheckedThumbColor = getColor(uiTheme.toggleSwitchThumbColorOff)
    }

    if (uiTheme.toggleSwitchBckgndColorOn.isNotBlank() && !isInDark) {
        checkedBackgroundColor = getColor(uiTheme.toggleSwitchBckgndColorOn)
    }

    if (uiTheme.toggleSwitchBckgndColorOff.isNotBlank() && !isInDark) {
        uncheckedBackgroundColor = getColor(uiTheme.toggleSwitchBckgndColorOff)
    }

    // The transparent unchecked border hides the outline that Material 3 draws around the
    // unchecked track; disabled and icon colors keep the SwitchDefaults values.
    return SwitchDefaults.colors(
        checkedThumbColor = checkedThumbColor,
        checkedTrackColor = checkedBackgroundColor,
        uncheckedThumbColor = uncheckedThumbColor,
        uncheckedTrackColor = uncheckedBackgroundColor,
        uncheckedBorderColor = Color.Transparent
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ToggleView(
    modifier: Modifier = Modifier,
    toggleItem: ToggleItem,
    onValueChanged: (Boolean, String) -> Unit,
    enabled: Boolean = true,
) {
    // The destructuring is positional, so it depends on ToggleItem's first three components being
    // id, text and checked in that order.
    val (id, text, checked) = toggleItem
    val switchColor = generateSwitchColor()
    Row(
        Modifier
            .fillMaxSize()
            .then(modifier),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all the leftover width, which pushes the switch to the row's
        // end.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = LocalColors.current.text,
            fontSize = 18.sp
        )

        // Turning off touch-target enforcement stops the Switch from padding itself out to the
        // minimum touch size, so it sits flush in the row.
        CompositionLocalProvider(LocalMinimumTouchTargetEnforcement provides false) {
            // The switch holds no state of its own; it only flips visibly after the caller
            // supplies a ToggleItem whose checked value has changed.
            Switch(
                checked = checked,
                onCheckedChange = {
                    onValueChanged(it, id)
                },
                enabled = enabled,
                colors = switchColor
            )
        }
    }
}
