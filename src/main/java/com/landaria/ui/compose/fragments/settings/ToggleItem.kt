/*
 * Holds one settings toggle: its id, title and a mutable checked state.
 */
package com.landaria.ui.compose.fragments.settings

data class ToggleItem(val id:String, val title:String, var isChecked:Boolean)
