/*
 * Renders a centered footer that shows the app version and, when a flag persisted in the config
 * singleton is set, a bold tappable credit line that opens a web page. AboutApp reads the flag
 * through the current context and passes a fixed address to ClickableText, which starts a view
 * activity from the same context when tapped.
 */
package com.landaria.ui.compose.components.about_app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.landaria.R
import com.landaria.config.managers.MConfigSingletonBase
import com.landaria.ui.compose.provider.LocalColors

/**
 * appVersion fills the placeholder in the app_version string resource, so "1.0.0" appears unless
 * the caller passes the real version.
 */
@Composable
fun AboutApp(
    modifier: Modifier = Modifier,
    appVersion: String = "1.0.0",
) {
    val context = LocalContext.current
    // The flag is read during composition, so it is read again on every recomposition.
    val isPoweredByMobiloud = MConfigSingletonBase.isPoweredByMobiloudFromPersist(context)
    // The full width and bottom padding are applied first and the caller's modifier is chained
    // after them, so the caller's modifier adds to these defaults rather than replacing them.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .then(other = modifier),

        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // App version text
        Text(
            text = stringResource(R.string.app_version, appVersion),
            color = LocalColors.current.text,
            fontSize = 12.sp
        )

        // "Powered by" link
        if (isPoweredByMobiloud) {
            ClickableText(url = "https://www.vendor.example")
        }

    }
}

/**
 * The whole text is the tap target, and a tap sends ACTION_VIEW with the parsed url so the system
 * picks an app to open it.
 */
@Composable
fun ClickableText(url: String) {
    val context = LocalContext.current

    Text(
        text = stringResource(R.string.powered_by),
        modifier = Modifier.clickable {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(intent)
        },
        color = LocalColors.current.text,
        fontWeight = FontWeight.Bold,
        fontSize = 12.sp

    )
}
