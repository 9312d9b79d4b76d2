/*
 * The private vault's small parts that its screens use: the vault's tabs and outgoing filter, the
 * file-kind glyph and the status badge of a share, a folder row of the folder manager, the stream
 * player of a vault video, time stamps and the PIN rule, and the security panel's buttons (OlBtn,
 * with an optional secure prompt whose text goes to the action) and panel.
 */
package app.renvatia.ui

import android.content.Context
import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import app.renvatia.core.design.R
import app.renvatia.net.AdultApi
import app.renvatia.player.VideoSource
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.DangerButton
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import java.time.Instant

/** The vault's tabs, in the order of their labels. */
internal enum class VaultTab { Mine, Incoming, Outgoing, Trash }

/** Which outgoing shares are listed. */
internal enum class OutFilter { All, Pending, Accepted }

/** The kind a file glyph shows. */
internal enum class Glyph(val icon: ImageVector) { Photo(Ink.photo), Video(Ink.video) }

/** A file kind's glyph; [loud] draws it in the accent colour. */
@Composable
internal fun FileTypeGlyph(glyph: Glyph, loud: Boolean = false) {
    Box(Modifier.size(36.dp).background(if (loud) C.accentFaint else C.hover, Radii.sm), contentAlignment = Alignment.Center) {
        Icon(glyph.icon, null, Modifier.size(20.dp), tint = if (loud) C.blueText else C.muted)
    }
}

/** A small status label in the colour of its [tone]. */
@Composable
internal fun SoftBadge(text: String, tone: BannerTone) {
    val color = when (tone) {
        BannerTone.Ok -> C.green
        BannerTone.Warn -> C.yellow
        BannerTone.Danger -> C.red
        BannerTone.Info -> C.blue
        BannerTone.Neutral -> C.muted
    }
    Text(
        text,
        Modifier.background(color.copy(alpha = 0.15f), Radii.sm).padding(horizontal = S.sm, vertical = 2.dp),
        color = C.ink,
        style = Txt.xs,
    )
}

/** A folder of the folder manager: its name, rename, and remove ([onClick]). */
@Composable
internal fun FolderRow(folder: AdultApi.Folder, modifier: Modifier, onClick: () -> Unit, onRenameRequest: () -> Unit) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(folder.name, Modifier.weight(1f), color = C.ink, style = Txt.body)
        IconButton(onClick = onRenameRequest) { Icon(Ink.edit, stringResource(R.string.adult_rename)) }
        IconButton(onClick = onClick) { Icon(Ink.delete, stringResource(R.string.adult_removeFolder)) }
    }
}

/** Plays vault file [fileId] from the address its private view resolves to. */
@Composable
internal fun StreamPlayer(fileId: String) {
    val ctx = LocalContext.current
    var url by remember(fileId) { mutableStateOf<String?>(null) }
    var failed by remember(fileId) { mutableStateOf<String?>(null) }
    LaunchedEffect(fileId) {
        runCatching { AdultApi.viewUrl(ctx, fileId) }.onSuccess { url = it }.onFailure { failed = it.message ?: ctx.getString(R.string.mobile_loadFailed) }
    }
    when {
        url != null -> RenvaTiaVideo(VideoSource("adult:$fileId", url!!), Modifier.fillMaxSize())
        failed != null -> Text(failed!!, Modifier.padding(S.md), color = C.onBlue, style = Txt.sm)
        else -> LoadingVault()
    }
}

/** [iso] as a short local date and time, or null when it is no time. */
internal fun localStamp(ctx: Context, iso: String): String? =
    runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()?.let { localStamp(ctx, it) }

/** [ms] (epoch milliseconds) as a short local date and time. */
internal fun localStamp(ctx: Context, ms: Long): String? =
    DateUtils.formatDateTime(ctx, ms, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH)

/** A vault PIN is six digits. */
internal fun isValidAdultPin(pin: String) = pin.length == 6 && pin.all { it.isDigit() }

internal enum class OlBtnVariant { Primary, Secondary, Danger, Ghost }

internal enum class OlBtnSize { Sm, Md }

/** A text the button asks for before its action runs; [validate] names what is wrong, or null. */
internal class OlBtnPrompt(
    val title: String,
    val message: String? = null,
    val placeholder: String = "",
    val secure: Boolean = false,
    val validate: (String) -> String? = { null },
)

internal object OlIcons {
    val Lock get() = Ink.lock
}

/**
 * A button of the security panel. With a [prompt] a secure dialog asks for a text first and
 * [action] gets it; without one [action] gets "".
 */
@Composable
internal fun OlBtn(
    label: String,
    variant: OlBtnVariant,
    action: (String) -> Unit,
    fullWidth: Boolean = false,
    disabled: Boolean = false,
    size: OlBtnSize = OlBtnSize.Md,
    icon: (@Composable () -> Unit)? = null,
    prompt: OlBtnPrompt? = null,
) {
    var asking by remember { mutableStateOf(false) }
    val click = { if (prompt != null) asking = true else action("") }
    val modifier = if (fullWidth) Modifier.fillMaxWidth() else if (size == OlBtnSize.Sm) Modifier.widthIn(max = 120.dp) else Modifier
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.sm)) {
        icon?.invoke()
        when (variant) {
            OlBtnVariant.Primary -> PrimaryButton(label, click, enabled = !disabled, modifier = modifier)
            OlBtnVariant.Secondary -> SecondaryButton(label, click, enabled = !disabled, modifier = modifier)
            OlBtnVariant.Danger -> DangerButton(label, click, enabled = !disabled, modifier = modifier)
            OlBtnVariant.Ghost -> TextButton(onClick = click, enabled = !disabled) { Text(label) }
        }
    }
    if (asking && prompt != null) {
        var text by remember { mutableStateOf("") }
        val problem = prompt.validate(text)
        AlertDialog(
            onDismissRequest = { asking = false },
            title = { Text(prompt.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
                    prompt.message?.let { Text(it, style = Txt.sm, color = C.muted) }
                    OutlinedTextField(
                        text, { text = it },
                        placeholder = { Text(prompt.placeholder) },
                        visualTransformation = if (prompt.secure) PasswordVisualTransformation() else VisualTransformation.None,
                    )
                    if (text.isNotEmpty()) problem?.let { Text(it, style = Txt.xs, color = C.red) }
                }
            },
            confirmButton = {
                TextButton(onClick = { asking = false; action(text) }, enabled = problem == null) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            dismissButton = { TextButton(onClick = { asking = false }) { Text(stringResource(R.string.common_cancel)) } },
            properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn),
        )
    }
}

/** The security panel's card. */
@Composable
internal fun OlPanel(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.padding(S.lg).widthIn(max = 560.dp).background(C.surface, Radii.lg)
            .verticalScroll(rememberScrollState()).padding(S.lg),
        content = content,
    )
}
