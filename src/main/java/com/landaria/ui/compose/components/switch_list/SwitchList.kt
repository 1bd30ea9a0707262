/*
 * Renders a settings section with a category label above a vertical list holding one ToggleView
 * per ToggleItem. Every toggle reports changes through the same onValueChanged callback, and a
 * flag can restrict enabling to the first toggle.
 */
package com.landaria.ui.compose.components.switch_list

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.landaria.R
import com.landaria.ui.compose.components.category_label.CategoryLabel
import com.landaria.ui.compose.fragments.settings.ToggleItem

@Composable
fun SwitchList(
    modifier: Modifier = Modifier,
    toggleItems: List<ToggleItem>,
    onValueChanged: (Boolean, String) -> Unit,
    disableAllExceptFirst: Boolean = false
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header text always comes from a fixed string resource and does not depend on
        // toggleItems; an empty list still shows it.
        CategoryLabel(
            stringResource(R.string.push_settings_title),
            modifier = Modifier.padding(bottom = 16.dp)
        )
        Column(verticalArrangement = Arrangement.SpaceBetween) {
            toggleItems.forEachIndexed { index, item ->
                ToggleView(
                    modifier = Modifier.padding(bottom = 12.dp),
                    toggleItem = item,
                    onValueChanged = onValueChanged,
                    enabled = if (disableAllExceptFirst) {
                        // With disableAllExceptFirst set, only index 0 is enabled, so three items
                        // get true, false, false.
                        index == 0
                    } else {
                        // By default every toggle is enabled, whatever its position.
                        true
                    }
                )
            }
        }
    }
}
