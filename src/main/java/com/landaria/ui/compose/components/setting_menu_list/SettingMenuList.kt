/*
 * Renders a titled vertical list of settings entries: a category label, then one padded entry per
 * item, each passing its item to the caller's onPress when pressed. Logout entries are drawn only
 * while HUser reports a logged-in session, and that check is read during composition.
 */
package com.landaria.ui.compose.components.setting_menu_list

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landaria.config.entities.ConfSettingsMenuItem
import com.landaria.config.entities.SettingsMenuType
import com.landaria.loginregister.HUser
import com.landaria.ui.compose.components.category_label.CategoryLabel

@Composable
fun SettingsMenuList(modifier: Modifier = Modifier, label: String, items: List<ConfSettingsMenuItem>, onPress: (item:ConfSettingsMenuItem) -> Unit) {
    // Top padding comes before the caller's modifier in the chain, so anything the caller adds,
    // such as a background, sits inside the 16dp gap rather than covering it.
    Column(Modifier.padding(top = 16.dp).then(modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        CategoryLabel(title = label, modifier = Modifier.padding(bottom = 20.dp))

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {

            // Each item is wrapped in its own Box with 14dp bottom padding; an empty list renders
            // only the label.
            items.forEach { currentItem ->
                Box(modifier = Modifier.padding(bottom = 14.dp)) {
                    // The logout entry is only shown while a user is logged in
                    if (currentItem.type != SettingsMenuType.LOGOUT) {
                        SettingsMenuItem(item = currentItem, onPress = onPress)
                    } else if (currentItem.type == SettingsMenuType.LOGOUT && HUser.instance().isLoggedIn) {
                        SettingsMenuItem(item = currentItem, onPress = onPress)
                    }
                }
            }
        }
    }
}
