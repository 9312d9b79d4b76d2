/*
 * Renders the tools section of the settings screen as one flat section: a titled card header
 * followed by clickable rows. Each row forwards its tap to a callback supplied by the caller, so
 * ToolsTab holds no state beyond a cached version name.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R

/** Clickable row with a title, a note, an optional value and a trailing chevron. */
@Composable
private fun ToolRow(
    title: String,
    note: String,
    value: String? = null,
    onClick: () -> Unit,
) {
    // The clickable modifier sits before the padding, so the touch area includes the padded edges
    // as well as the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = S.md, vertical = S.sm),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column all leftover width, which pushes the value and the
        // chevron to the trailing edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = C.ink, style = Txt.body)
            Text(note, color = C.muted, style = Txt.xs)
        }
        // The value is shown only when one is passed; here only the odometer row passes one.
        if (value != null) {
            Text(value, color = C.blueText, style = Txt.mono)
        }
        Text("\u203a", color = C.muted, style = Txt.lg)
    }
}

@Composable
internal fun ToolsTab(
    odometerKm: Double,
    onResetOdometer: () -> Unit,
    onRequestPermissions: () -> Unit,
    onOpenOemGuide: () -> Unit,
    onShowLog: () -> Unit,
) {
    val ctx = LocalContext.current
    // Installed version name, "?" when it cannot be read.
    val versionName = remember {
        // Any exception from getPackageInfo becomes null, and a null versionName also falls back
        // to "?". Because remember has no keys, the lookup runs once per composition rather than
        // on every recomposition.
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "?"
    }
    FlatSection {
        CardTitle(
            icon = R.drawable.settings_ic_tools,
            title = stringResource(R.string.mobile_setToolsTitle),
            note = stringResource(R.string.mobile_setToolsNote),
        )
        // Title and note are positional, and onClick is named so that the defaulted value
        // parameter can be skipped.
        ToolRow(
            stringResource(R.string.mobile_setRequestAll),
            stringResource(R.string.mobile_setRequestAllNote),
            onClick = onRequestPermissions,
        )
        ToolRow(
            stringResource(R.string.mobile_setOemGuide),
            stringResource(R.string.mobile_setOemGuideNote),
            onClick = onOpenOemGuide,
        )
        // The reading is formatted with the default locale and one decimal, so 12.34 shows as
        // "12.3 km".
        ToolRow(
            stringResource(R.string.mobile_setResetOdo),
            stringResource(R.string.mobile_setResetOdoNote),
            "%.1f km".format(odometerKm),
            onClick = onResetOdometer,
        )
        ToolRow(
            stringResource(R.string.mobile_setShowLog),
            stringResource(R.string.mobile_setShowLogNote),
            onClick = onShowLog,
        )
        UpdateRow()
        Spacer(Modifier.height(S.xs))
    }
}
