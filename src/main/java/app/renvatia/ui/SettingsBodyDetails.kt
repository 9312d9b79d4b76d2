/*
 * Draws a settings detail page for the page in current. At the top is a bar with a back button and
 * the page title, then a one-pixel-high divider, then the sections for that page. Pressing back
 * only writes null into pageState, and whoever reads that shared state decides what to show next.
 * All the callbacks and values go unchanged to SettingsSections. That content is built once as a
 * lambda and hosted in one of two layouts, depending on whether a workspace is given.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun SettingsBodyDetails(
    workspace: WorkspacePresentation?,
    pageState: MutableState<SetPage?>,
    current: SetPage,
    onRequestPermissions: () -> Unit,
    odometerKm: Double,
    onResetOdometer: () -> Unit,
    onOpenOemGuide: () -> Unit,
    onShowLog: () -> Unit,
    ctx: Context,
    onLocaleChanged: () -> Unit,
    serverUrl: String,
    onServerUrlChange: (String) -> Unit,
    onSignedIn: () -> Unit,
    onSignedOut: () -> Unit
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(C.bg),
        verticalArrangement = Arrangement.Top
    ) {
        // The surface background is drawn before statusBarsPadding, so it also fills the area
        // behind the status bar. The padding only pushes the icon and title below it.
        Row(
            Modifier
                .fillMaxWidth()
                .background(C.surface)
                .statusBarsPadding()
                .padding(S.xs),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This is the only state change made here. Clearing pageState hands navigation back to
            // the owner of that MutableState.
            IconButton(onClick = { pageState.value = null }) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                    tint = C.ink
                )
            }
            // The title comes from pageTitle for the same current value that picks the sections
            // below, so the header and content always match.
            Text(pageTitle(current), color = C.ink, style = Txt.h3, fontWeight = FontWeight.SemiBold)
        }
        // A box one dp high, filled with the border colour, acts as the divider between the bar
        // and the content.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(C.border)
        )
        // The lambda has a ColumnScope receiver so the same block can be passed to Flow or run
        // inside the Column fallback. Either host must therefore supply a ColumnScope.
        val content: @Composable ColumnScope.() -> Unit = {
            SettingsSections(
                infoPage = current,
                onRequestPermissions = onRequestPermissions,
                odometerKm = odometerKm,
                onResetOdometer = onResetOdometer,
                onOpenOemGuide = onOpenOemGuide,
                onShowLog = onShowLog,
                ctx = ctx,
                onLocaleChanged = onLocaleChanged,
                serverUrl = serverUrl,
                onServerUrlChange = onServerUrlChange,
                onSignedIn = onSignedIn,
                onSignedOut = onSignedOut
            )
        }
        // 有工作空间时放进 Flow；否则回落单列滚动布局
        if (workspace != null) {
            workspace.Flow(content = content)
        } else {
            // verticalScroll lets the sections grow taller than the screen. rememberScrollState
            // keeps the scroll position across recompositions while this branch stays composed.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = S.md),
                verticalArrangement = Arrangement.spacedBy(S.md)
            ) { content() }
        }
    }
}
