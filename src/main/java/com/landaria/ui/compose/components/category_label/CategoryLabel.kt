package com.landaria.ui.compose.components.category_label

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.landaria.ui.compose.provider.LocalColors

/**
 * Category label composable drawn across the full width
 *
 * @param title Display text for the category
 * @param modifier Modifier applied after the full-width modifier
 */
@Composable
fun CategoryLabel(
    title: String,
    modifier: Modifier
) {
    // Full width is applied first, so the caller's modifier wraps it and can add padding or
    // further constraints outside it. Passing an empty Modifier still gives a full-width label.
    val finalModifier = Modifier
        .fillMaxWidth() // Label spans the full width
        .then(modifier)
    // Read during composition, so the label recomposes with the new header color when the provided
    // colors change.
    val colors = LocalColors.current
    // Text composable with header styling from theme
    Text(
        text = title,
        modifier = finalModifier,
        color = colors.textHeader, // Uses theme-defined header text color
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold
    )
}
