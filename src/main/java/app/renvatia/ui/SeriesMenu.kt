/*
 * Shows a series' bottom-sheet menu and switches between that sheet and the edit, share-picker and
 * delete dialogs using one mode string. Every network action goes through the local act helper,
 * which allows one action at a time. After a successful action it calls onChanged. After a failed
 * one it stores the message so the sheet can show it. Each dialog sets mode back to "menu" before
 * it starts its action, so the sheet comes back and shows the saving text or the error banner.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.MusicApi
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.fieldColors
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import androidx.compose.ui.res.stringResource

/**
 * Bottom-sheet menu for a series, with edit, share and delete dialogs.
 */
@Composable
fun SeriesMenu(
    show: MusicApi.Series,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on show.id, so passing a different series resets the view to the sheet; busy and error
    // below are not keyed and carry over.
    var mode by remember(show.id) { mutableStateOf("menu") } // menu | edit | share | delete
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Runs one action at a time; on success notifies onChanged, on failure shows the message.
    fun act(block: suspend () -> Unit) {
        // A second tap while an action is running is ignored rather than queued.
        if (busy.value) return
        busy.value = true
        // Clears the previous failure so a stale banner doesn't sit beside a new attempt.
        error.value = null
        scope.launch {
            val failure = try {
                block()
                null
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled scope stops the coroutine instead of
                // being reported as an ordinary failure.
                throw e
            } catch (e: Throwable) {
                e
            }
            // A throwable with a null message falls back to its class name, so a banner still shows.
            if (failure == null) onChanged() else error.value = failure.message ?: failure.toString()
            busy.value = false
        }
    }

    // The sheet is only composed in menu mode; the dialogs replace it rather than stacking on top
    // of it.
    if (mode == "menu") {
        ModalBottomSheet(
            onDismissRequest = { if (!busy.value) onDismiss() },
            containerColor = C.bg,
            contentColor = C.ink,
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(start = S.md, end = S.md, bottom = S.xl)
                    .testTag("series-menu"),
                verticalArrangement = Arrangement.spacedBy(S.sm),
            ) {
                // The header always shows the series' stored title, not the text being edited.
                Text(show.title, color = C.ink, style = Txt.h3)

                // Shows the last failure from act until the next action starts.
                error.value?.let { Banner(it, BannerTone.Danger) }
                if (busy.value) Text(stringResource(R.string.common_saving), color = C.muted, style = Txt.sm)

                // A movie type wins over catalogType, so type "movie" with catalogType "anime"
                // gives play_movie. Any other type with "anime" gives play_anime, and everything
                // else gives play_series.
                val kind = if (show.type == "movie") R.string.play_movie
                    else if (show.catalogType == "anime") R.string.play_anime else R.string.play_series
                SectionCard {
                    // This row and the edit row below both open the same edit dialog.
                    MenuAction(kind) { mode = "edit" }
                    MenuDivider()
                    MenuAction(R.string.library_edit, "library-hold-edit") { mode = "edit" }
                    MenuDivider()
                    MenuAction(R.string.shares_shareWith, "library-hold-share") { mode = "share" }
                    MenuDivider()
                    MenuAction(R.string.shares_shareOut, "library-hold-share-out") {
                        // If bundleUrl is null the block does nothing, but act still treats it as
                        // a success and calls onChanged.
                        act { show.bundleUrl?.let { shareBundle(ctx, it) } }
                    }
                    MenuDivider()
                    MenuAction(R.string.library_delete, "library-hold-delete") { mode = "delete" }
                }
            }
        }
    }

    if (mode == "share") {
        // Choosing a friend returns to the menu first, then shares with the chosen handle through
        // act.
        FriendPicker(
            emptySet(),
            onDismiss = { mode = "menu" },
            titleRes = R.string.shares_shareWith,
            onPicked = { handle ->
                mode = "menu"
                act { shareSeries(ctx, show, handle) }
            },
        )
    }

    if (mode == "edit") {
        // These remembers sit inside the edit branch, so they are dropped when the dialog closes.
        // Reopening the dialog seeds them again from show.
        val title = remember(show.id) { mutableStateOf(show.title) }
        val year = remember(show.id) { mutableStateOf(show.year?.toString() ?: "") }
        // Starts from the stored catalogType, which may match neither chip, and is saved unchanged
        // unless a chip is tapped.
        val category = remember(show.id) { mutableStateOf(show.catalogType) }
        AlertDialog(
            onDismissRequest = { mode = "menu" },
            confirmButton = {
                TextButton(
                    onClick = {
                        mode = "menu"
                        act {
                            // The title is trimmed, so an all-space title is sent as an empty
                            // string. A blank year becomes null because toIntOrNull fails on "".
                            renameSeries(
                                ctx, show,
                                title = title.value.trim(),
                                catalogType = category.value,
                                year = year.value.trim().toIntOrNull(),
                            )
                        }
                    },
                    modifier = Modifier.testTag("series-menu-save"),
                ) { Text(stringResource(R.string.action_save)) }
            },
            dismissButton = {
                TextButton(onClick = { mode = "menu" }) { Text(stringResource(R.string.common_cancel)) }
            },
            title = { Text(stringResource(R.string.library_edit)) },
            text = {
                Column(
                    Modifier
                        .heightIn(max = 440.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(S.sm),
                ) {
                    OutlinedTextField(
                        value = title.value,
                        onValueChange = { title.value = it.take(200) },
                        label = { Text(stringResource(R.string.play_title)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("series-title"),
                        textStyle = Txt.body,
                        colors = fieldColors(),
                    )
                    OutlinedTextField(
                        value = year.value,
                        onValueChange = { year.value = it.filter(Char::isDigit).take(4) },
                        label = { Text(stringResource(R.string.play_year)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = Txt.body,
                        colors = fieldColors(),
                    )
                    // These chips only offer series or anime; movie can't be chosen here.
                    Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                        Chip(stringResource(R.string.play_series), category.value == "series") {
                            category.value = "series"
                        }
                        Chip(stringResource(R.string.play_anime), category.value == "anime") {
                            category.value = "anime"
                        }
                    }
                }
            },
            containerColor = C.surface,
            titleContentColor = C.ink,
            textContentColor = C.muted,
        )
    }

    // Confirming returns to the sheet and runs the delete through act, so a failure shows up as a
    // banner on the sheet.
    if (mode == "delete") {
        AlertDialog(
            onDismissRequest = { mode = "menu" },
            confirmButton = {
                TextButton(
                    onClick = {
                        mode = "menu"
                        act { deleteSeries(ctx, show) }
                    },
                    modifier = Modifier.testTag("series-menu-delete-confirm"),
                ) { Text(stringResource(R.string.common_delete), color = C.danger) }
            },
            dismissButton = {
                TextButton(onClick = { mode = "menu" }) { Text(stringResource(R.string.common_cancel)) }
            },
            title = { Text(stringResource(R.string.library_delete)) },
            text = { Text(stringResource(R.string.library_deleteConfirm)) },
            containerColor = C.surface,
            titleContentColor = C.ink,
            textContentColor = C.muted,
        )
    }
}
