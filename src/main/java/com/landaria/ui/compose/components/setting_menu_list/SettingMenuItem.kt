/*
 * Draws one settings menu row labelled from a ConfSettingsMenuItem and reports a completed tap to
 * the caller. A press handler in the pointer input flips a remembered tapped flag, and the column
 * reads that flag to move 2dp of height between two spacers, so the label shifts down while held
 * without changing the row's total height.
 */
package com.landaria.ui.compose.components.setting_menu_list

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.landaria.config.entities.ConfSettingsMenuItem
import com.landaria.ui.compose.provider.LocalColors

@Composable
fun SettingsMenuItem(
  item: ConfSettingsMenuItem,
  onPress: (ConfSettingsMenuItem) -> Unit = {}
) {
  // Set back to false after every gesture, whether it ends in a release or a cancel, so the row
  // returns to its resting layout.
  var tapped by remember { mutableStateOf(false) }
  val interactionSource = remember { MutableInteractionSource() }
  Surface(
    modifier = Modifier.indication(interactionSource = interactionSource, indication = LocalIndication.current)
      .pointerInput(Unit) {
        // tryAwaitRelease suspends until the finger lifts and returns false when the gesture is
        // cancelled, so onPress runs only for a completed tap.
        detectTapGestures(onPress = {
          // Handles the tap down event
          tapped = true
          val success = tryAwaitRelease()
          if (success) onPress(item)
          tapped = false
        })
      }
  ) {
    Column(
      Modifier.background(LocalColors.current.background).fillMaxWidth()
    ) {
      // The top and bottom spacers always add up to 2dp: 0+2 when not pressed, 2+0 while pressed.
      Box(modifier = Modifier.fillMaxWidth().height(if(!tapped) 0.dp else 2.dp))
      Text(
        text = item.label,
        fontSize = 19.sp,
        color = LocalColors.current.text,
        modifier = Modifier.padding(0.dp, 0.dp, 0.dp, 16.dp),
      )
      Box(modifier = Modifier.fillMaxWidth().height(if(tapped) 0.dp else 2.dp))
      Divider(
        color = LocalColors.current.secondary,
      )
    }
  }
}
