/*
 * Small pieces the gym screens share: the sheet's pages, a live exercise card's state, the dark
 * palette of the live workout, texts looked up by key, and the plain dialogs, fields and cards the
 * start and weigh-in dialogs are built from.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.GymApi
import app.renvatia.ui.kit.chunky
import app.renvatia.ui.kit.fieldColors
import kotlin.coroutines.cancellation.CancellationException

/** The gym sheet's tabs, in the order of their labels. */
enum class GymPage { Home, Plan, Library, History, Stats }

/** One exercise of the live workout: its routine line and its sets as typed. */
data class LiveEx(val item: GymApi.Item, val sets: List<LiveSet>)

/** The live workout's dark palette (rest bar, record toast, tags). */
object OL {
    val ink2 = Color(0xFF23262E)
    val ink4 = Color(0xFF3A3F4B)
    val ink5 = Color(0xFFB4BAC6)
    val ink6 = Color(0xFFE4E7EC)
    val amber = Color(0xFFF2A33A)
    val amberDark = Color(0xFF5A3A0A)
    val amberLight = Color(0xFFFFD08A)
    val yellow = Color(0xFFFFE27A)
}

/**
 * The text of a dotted key: the string resource of that name with dots as underscores
 * ("common.save" is common_save), else the key's last part with a capital ("body.lower back" gives
 * "Lower back").
 */
@Composable
fun t(key: String): String {
    val ctx = LocalContext.current
    val id = remember(key) { ctx.resources.getIdentifier(key.replace('.', '_'), "string", ctx.packageName) }
    return if (id != 0) stringResource(id) else key.substringAfterLast('.').replaceFirstChar { it.uppercase() }
}

/** An exercise category's name. */
@Composable
fun tCat(c: String): String = t("gym.category.$c")

@Composable
fun inkFieldColors() = fieldColors()

/** Stores the effort scale (null: off); a failed save leaves the old one, which the next load shows. */
suspend fun saveGymEffort(ctx: Context, scale: String?) {
    try {
        GymApi.putEffortScale(ctx, scale)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
    }
}

/** A yes/no question; [onConfirm] on [confirmLabel]. */
@Composable
fun Confirm(title: String?, message: String?, confirmLabel: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title?.let { { Text(it) } },
        text = message?.let { { Text(it) } },
        confirmButton = { TextButton(onConfirm) { Text(confirmLabel, color = C.danger) } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.common_cancel)) } },
        containerColor = C.surface,
    )
}

/** A dialog in the app's surface colours. */
@Composable
fun SurfaceDialog(
    onDismiss: () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
) = AlertDialog(
    onDismissRequest = onDismiss, confirmButton = confirmButton, dismissButton = dismissButton,
    title = title, text = text, containerColor = C.surface, titleContentColor = C.ink, textContentColor = C.muted,
)

/** A one-line field with its label and a unit after the value. */
@Composable
fun TimeField(label: String, value: String, onChange: (String) -> Unit, suffix: String) =
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, suffix = { Text(suffix) },
        singleLine = true, colors = fieldColors(),
    )

/** A tappable card. */
@Composable
fun GymCard(onClick: () -> Unit, content: @Composable ColumnScope.() -> Unit) =
    androidx.compose.foundation.layout.Column(Modifier.fillMaxWidth().chunky(14.dp, onClick = onClick), content = content)
