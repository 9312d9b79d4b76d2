/*
 * Settings UI helpers: a handler that makes a device the default and section containers that frame
 * rows. The handler guards its single async call with shared busy and error states, then rewrites
 * the shared device list from the result. FlatSection draws a label above a bordered card, and
 * Group is a labeled shortcut to it.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.dp
import app.renvatia.net.DeviceRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun devicesBodyChoose(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, context: Context, devices: MutableState<List<DeviceRegistry.Device>>, device: DeviceRegistry.Device) {
    // Taps are ignored while a request is running or when the device is already default, so only
    // one chooseDefault call runs at a time.
    if (busy.value || device.isDefault) return
    busy.value = true; error.value = null
    scope.launch {
        DeviceRegistry.chooseDefault(context, device.id)
            .onSuccess { picked -> devices.value = devices.value.map { it.copy(isDefault = it.id == picked.id) } }
            .onFailure { error.value = it.message }
        // Clears busy after success or failure, so the devices can be chosen again.
        busy.value = false
    }
}

// Flat settings section: an uppercase label, then a square surface card
// (no rounding) with top and bottom hairlines, holding its rows.
@Composable
internal fun FlatSection(label: String? = null, content: @Composable ColumnScope.() -> Unit) {
    val workspace = LocalWorkspaceFlow.current
    // When LocalWorkspaceFlow is true, the outer column is tagged "workspace-card" so that a
    // parent layout can identify it.
    Column(
        (if (workspace) Modifier.layoutId("workspace-card") else Modifier).fillMaxWidth()
    ) {
        if (label != null) Text(label.uppercase(), color = C.muted, style = Txt.label, modifier = Modifier.padding(start = S.lg, top = S.md, bottom = S.xs))
        val border = C.border
        Column(
            Modifier
                .fillMaxWidth()
                .background(C.surface, RectangleShape)
                .drawBehind {
                    // One dp in pixels; at density 3 this is 3 px, drawn at the top and bottom
                    // edges.
                    val stroke = 1.dp.toPx()
                    drawLine(border, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = stroke)
                    drawLine(border, Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = stroke)
                },
            verticalArrangement = Arrangement.Top,
        ) { content() }
    }
}

/**
 * Like FlatSection, but the label is required.
 */
@Composable
private fun Group(label: String, rows: @Composable ColumnScope.() -> Unit) {
    FlatSection(label = label) { rows() }
}
