/*
 * Builds the photo-set screens: a dialog that turns picked stories into a shared set for chosen
 * recipients, a viewer that opens one set by id and saves its photos to the device, and a list of
 * the user's own sets with a revoke action. Each composable keeps its state in remembered Compose
 * state and calls PhotoSharesApi, plus ChatApi for recipients, from coroutines. Results or error
 * messages are written back into that state so the UI recomposes. The dialog reports through
 * onClose whether a set was made, and the list hands a chosen set id to onOpen. Two private
 * helpers format timestamps as local dates and byte counts as KB, MB or GB.
 */
package app.renvatia.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.ChatApi
import app.renvatia.net.PhotoSharesApi
import app.renvatia.net.StoriesApi
import app.renvatia.ui.kit.FullScreenLayer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Upper width bound for the viewer and list columns, so content does not stretch across wide
 * screens.
 */
internal val READABLE = 720.dp

/**
 * Dialog with two phases keyed on made: while it is null it shows the form, and once make returns
 * it shows the link with a share button. Dismissing is ignored while a save is in flight;
 * otherwise onClose gets true exactly when a set was made.
 */
@Composable
fun PhotoSetDialog(picked: List<StoriesApi.Story>, onClose: (Boolean) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf("") }
    // Becomes true on the first edit of the title field, which stops a late suggested title from
    // overwriting what the user typed.
    val titleSet = remember { mutableStateOf(false) }
    // Null until the recipients call returns; an empty list after a failure.
    val friends = remember { mutableStateOf<List<ChatApi.Person>?>(null) }
    val ids = remember { mutableStateOf(setOf<String>()) }
    // Expiry in days; the form offers only 1, 7 and 30, starting at 7.
    val expiryDays = remember { mutableIntStateOf(7) }
    val watermark = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Non-null switches the dialog from the form to its share phase.
    val made = remember { mutableStateOf<PhotoSharesApi.Made?>(null) }

    // Start with the date range, then take the server's suggestion unless the user typed a title.
    LaunchedEffect(Unit) {
        // takenAt values are sorted as strings, so first and last are the lexically smallest and
        // largest; with no picked stories the effect returns and the title stays empty.
        val times = picked.map { it.takenAt }.sorted()
        val first = times.firstOrNull() ?: return@LaunchedEffect
        val last = times.last()
        // When both ends fall on the same local day the title is one formatted date, otherwise the
        // two dates joined by an en dash.
        title.value = if (day(first) == day(last)) day(first) else "${day(first)} – ${day(last)}"
        // A null suggestion returns early and keeps the date title.
        val suggestedTitle = PhotoSharesApi.suggestedTitle(context, first, last) ?: return@LaunchedEffect
        if (!titleSet.value) title.value = suggestedTitle
    }
    LaunchedEffect(Unit) {
        try {
            friends.value = ChatApi.recipients(context)
        } catch (t: Throwable) {
            // Cancellation is rethrown so leaving composition still stops the coroutine; any other
            // failure leaves an empty audience and shows the message.
            if (t is CancellationException) throw t
            friends.value = emptyList()
            error.value = t.message
        }
    }

    // Recipients with no id cannot be selected, and duplicate ids are dropped so each person gets
    // one row; while friends is still null this list is empty.
    val audience = friends.value.orEmpty().filter { it.id != null }.distinctBy { it.id }

    AlertDialog(
        onDismissRequest = { if (!saving.value) onClose(made.value != null) },
        title = {
            Text(
                stringResource(R.string.photoShare_create) + " · " +
                    stringResource(R.string.photoShare_count, picked.size.toString())
            )
        },
        text = {
            val done = made.value
            if (done != null) {
                Column {
                    // The count passed here is the number of chosen recipients, not of photos.
                    Text(
                        stringResource(R.string.photoShare_created, ids.value.size),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(done.url, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(8.dp))
                    // Hands the link to shareUrl with the share label as its chooser text.
                    Button(onClick = {
                        shareUrl(context, done.url, context.getString(R.string.photoShare_share))
                    }) { Text(stringResource(R.string.photoShare_share)) }
                    Text(
                        stringResource(R.string.photoShare_revoke),
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            } else {
                // Scrolls so the form stays usable when the recipient list is long.
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Every edit marks the title as user-set, even if the text ends up matching
                    // the suggestion.
                    OutlinedTextField(
                        value = title.value,
                        onValueChange = {
                            title.value = it
                            titleSet.value = true
                        },
                        enabled = !saving.value,
                        label = { Text(stringResource(R.string.photoShare_title)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        stringResource(R.string.photoShare_who),
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // The id is checked again because the filter above does not narrow the
                    // nullable type for the compiler.
                    audience.forEach { person ->
                        val id = person.id ?: return@forEach
                        val checked = id in ids.value
                        Row(
                            modifier =
                                Modifier.fillMaxWidth()
                                    .clickable {
                                        // Toggles using the checked value captured at this
                                        // composition; the row and its checkbox do the same thing,
                                        // so either can be tapped.
                                        ids.value =
                                            if (checked) ids.value - id else ids.value + id
                                    }
                                    .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked = checked, onCheckedChange = {
                                ids.value =
                                    if (checked) ids.value - id else ids.value + id
                            })
                            // People without a display name are shown by their id.
                            Text(person.displayName ?: id,
                                modifier = Modifier.padding(start = 4.dp))
                        }
                    }
                    // Shown also while recipients are still loading, since audience is empty until
                    // then.
                    if (audience.isEmpty()) {
                        Text(
                            stringResource(R.string.photoShare_nobody),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(
                        stringResource(R.string.photoShare_expires),
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // These checkboxes act as a single choice: each is checked only when its value
                    // equals expiryDays, and a tap sets rather than toggles, so exactly one option
                    // stays on.
                    listOf(1, 7, 30).forEach { days ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { expiryDays.intValue = days }
                                .padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(
                                checked = expiryDays.intValue == days,
                                onCheckedChange = { expiryDays.intValue = days },
                            )
                            // The singular string is used for one day; the plural one receives the
                            // day count.
                            Text(
                                if (days == 1) stringResource(R.string.photoShare_expiry_day)
                                else stringResource(R.string.photoShare_expiry_days, days),
                                modifier = Modifier.padding(start = 4.dp),
                            )
                        }
                    }
                    // Row tap and checkbox both flip the watermark flag.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { watermark.value = !watermark.value }
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(
                            checked = watermark.value,
                            onCheckedChange = { watermark.value = it },
                        )
                        Text(
                            stringResource(R.string.photoShare_watermark),
                            modifier = Modifier.padding(start = 4.dp),
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        stringResource(R.string.photoShare_hint),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // Holds the last failure from loading recipients or from make; it is cleared
                    // when create is pressed.
                    if (error.value != null) {
                        Text(error.value!!, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        },
        confirmButton = {
            if (made.value == null) {
                // Enabled only when at least one recipient is chosen and no request is running;
                // saving is set before launching so a second tap cannot start a second make.
                TextButton(
                    enabled = !saving.value && ids.value.isNotEmpty(),
                    onClick = {
                        saving.value = true
                        error.value = null
                        scope.launch {
                            // The current title, recipients, expiry and watermark are read when
                            // the coroutine runs and sent to make.
                            try {
                                made.value =
                                    PhotoSharesApi.create(
                                        context,
                                        picked.map { it.id },
                                        title.value,
                                        ids.value.toList(),
                                        expiryDays.intValue,
                                        watermark.value,
                                    )
                            } catch (t: Throwable) {
                                // A failed make keeps the form open with the message under it.
                                if (t is CancellationException) throw t
                                error.value = t.message
                            } finally {
                                // Clearing saving in finally re-enables the form after success,
                                // failure or cancellation alike.
                                saving.value = false
                            }
                        }
                    },
                ) { Text(stringResource(R.string.photoShare_create)) }
            } else {
                // After a set is made the only action closes the dialog and reports success.
                TextButton(onClick = { onClose(true) }) {
                    Text(stringResource(R.string.photoShare_done))
                }
            }
        },
        dismissButton = {
            if (made.value == null) {
                // Closes without creating a set, reporting false; disabled while a save runs.
                TextButton(enabled = !saving.value, onClick = { onClose(false) }) {
                    Text(stringResource(R.string.photoShare_done))
                }
            }
        },
    )
}

/**
 * Parses an ISO offset timestamp, moves it to the device's time zone and formats the local date in
 * the medium localized style; if parsing fails it falls back to the first ten characters of the
 * input.
 */
private fun day(s: String): String =
    runCatching {
        java.time.OffsetDateTime.parse(s)
            .atZoneSameInstant(java.time.ZoneId.systemDefault())
            .toLocalDate()
            .format(
                java.time.format.DateTimeFormatter.ofLocalizedDate(
                    java.time.format.FormatStyle.MEDIUM
                )
            )
    }
        .getOrElse { s.take(10) }

/**
 * Picks the largest unit the value reaches, in binary steps of 1024, using Locale.ROOT so the
 * decimal point is always a dot; for example 1536 bytes gives "2 KB", 5,000,000 bytes gives "5 MB"
 * and 3 × 1024³ bytes gives "3.0 GB".
 */
private fun size(n: Long): String =
    when {
        n >= 1024L * 1024 * 1024 -> "%.1f GB".format(Locale.ROOT, n / (1024.0 * 1024 * 1024))
        n >= 1024L * 1024 -> "%.0f MB".format(Locale.ROOT, n / (1024.0 * 1024))
        else -> "%.0f KB".format(Locale.ROOT, n / 1024.0)
    }

/**
 * Full-screen view of one photo set loaded by id, with per-photo selection, a save action and a
 * story viewer that opens over the list when a row is tapped. If loading fails, onNotSet is called
 * when given, otherwise an error line is shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoSetViewer(id: String, onClose: () -> Unit, onNotSet: (() -> Unit)? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val shareView = remember { mutableStateOf<app.renvatia.net.PhotoSharesApi.View?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val index = remember { mutableStateOf<Int?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Starts from the file ids already recorded by PhotoSetSaver for this set, so photos saved in
    // an earlier visit count as saved.
    val saved = remember { mutableStateOf(PhotoSetSaver.saved(context, id)) }
    val note = remember { mutableStateOf<String?>(null) }

    // Saves the photos not saved yet, one by one; stops at the first failure.
    fun save(photos: List<PhotoSharesApi.Photo>) {
        // Ignores calls while a save run is active, so only one loop writes to saved at a time.
        if (saving.value) return
        saving.value = true
        note.value = null
        scope.launch {
            for (photo in photos) {
                // Already saved photos are skipped, so tapping save again resumes where a failed
                // run stopped.
                if (photo.fileId in saved.value) continue
                try {
                    PhotoSetSaver.save(context, photo)
                } catch (t: Throwable) {
                    if (t is CancellationException) throw t
                    // The first failure ends the run and shows its message; photos saved before it
                    // remain recorded.
                    note.value = t.message
                    saving.value = false
                    return@launch
                }
                // Recording after each photo rather than at the end keeps progress if the run
                // fails or is cancelled partway.
                saved.value = saved.value + photo.fileId
                PhotoSetSaver.remember(context, id, saved.value)
            }
            saving.value = false
        }
    }

    // Keyed on id so a different set is loaded if the same viewer is reused.
    LaunchedEffect(id) {
        try {
            shareView.value = app.renvatia.net.PhotoSharesApi.read(context, id)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            if (onNotSet != null) onNotSet()
            else error.value = context.getString(R.string.photoShare_gone)
        }
    }

    // Keep the screen awake while photos are being saved.
    val view = LocalView.current
    // Re-runs whenever saving changes: the previous effect's dispose clears the flag, then the new
    // one sets it to the current value, and leaving composition leaves it cleared.
    DisposableEffect(saving.value) {
        view.keepScreenOn = saving.value
        onDispose { view.keepScreenOn = false }
    }

    FullScreenLayer(onClose) {
        Column(
            Modifier
                .fillMaxSize()
                .widthIn(max = READABLE)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            val shown = shareView.value
            if (shown != null) {
                // Keeps the server's photo order and only the photos whose ids are selected.
                val chosen = shown.photos.filter { it.fileId in selected.value }
                TextButton(
                    enabled = !saving.value,
                    onClick = { save(chosen.ifEmpty { shown.photos }) },
                ) {
                    // Label shows saving progress first, then saved when every photo in the set is
                    // saved, otherwise the save action.
                    Text(
                        if (saving.value) stringResource(R.string.photoShare_saving)
                        else if (shown.photos.all { it.fileId in saved.value }) stringResource(R.string.photoShare_saved)
                        else stringResource(R.string.photoShare_save)
                    )
                }
                note.value?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
                // Tapping a row opens the viewer at that photo; only the checkbox changes the
                // selection.
                shown.photos.forEachIndexed { i, photo ->
                    val checked = photo.fileId in selected.value
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { index.value = i }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = checked, onCheckedChange = {
                            selected.value =
                                if (checked) selected.value - photo.fileId else selected.value + photo.fileId
                        })
                        Text(day(photo.takenAt), modifier = Modifier.padding(start = 4.dp))
                    }
                }
            }
        }
    }

    // The story viewer is drawn after the layer so it sits on top, and only once the set is loaded
    // and a row has been tapped.
    val loaded = shareView.value
    val ix = index.value
    if (loaded != null && ix != null) {
        // Each photo becomes a ViewerItem keyed by its file id, using its preview url, video flag
        // and takenAt.
        val items =
            loaded.photos.map { photo ->
                ViewerItem(
                    photo.fileId,
                    false,
                    photo.video,
                    photo.previewUrl,
                    null,
                    false,
                    photo.takenAt,
                    fileId = photo.fileId,
                )
            }
        // Closing the viewer resets index to null; the owner sees no attribution, while others see
        // the owner's name or, lacking one, the handle with an at sign.
        StoryViewer(
            items,
            ix,
            { index.value = null },
            {},
            over = true,
            attribution =
                if (loaded.role == "owner") null else loaded.ownerName ?: "@${loaded.ownerHandle}",
        )
    }
}

/**
 * My outgoing photo sets, each with a revoke action (an older form of PhotoSetsScreen).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PhotoSetsRevokeList(onClose: () -> Unit, onOpen: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sets = remember { mutableStateOf<List<app.renvatia.net.PhotoSharesApi.Summary>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Counter used only as an effect key: bumping it reloads the list.
    val refresh = remember { mutableIntStateOf(0) }
    // The set whose revoke dialog is open, or null when none is.
    val summary = remember { mutableStateOf<app.renvatia.net.PhotoSharesApi.Summary?>(null) }

    // Runs on first composition and again after each successful revoke; each run clears the
    // error shown before it.
    LaunchedEffect(refresh.intValue) {
        error.value = null
        try {
            sets.value = app.renvatia.net.PhotoSharesApi.list(context)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            error.value = t.message
        }
    }

    FullScreenLayer(onClose) {
        Column(
            Modifier
                .fillMaxSize()
                .widthIn(max = READABLE)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Nothing is listed until the first load returns; tapping a row passes the set id to
            // onOpen.
            sets.value?.forEach { set ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onOpen(set.id) }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(set.title, style = MaterialTheme.typography.bodyLarge)
                        // Shows the photo count and the total derivative size formatted by size.
                        Text(
                            "${set.count} · ${size(set.bytes)}",
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Opens the confirmation dialog for this set instead of revoking at once.
                    TextButton(onClick = { summary.value = set }) {
                        Text(stringResource(R.string.photoShare_revokeButton))
                    }
                }
            }
        }
    }

    // Confirmation shown over the list while a set is chosen for revocation; confirm is disabled
    // for a set that has already expired.
    summary.value?.let { s ->
        AlertDialog(
            onDismissRequest = { summary.value = null },
            title = { Text(s.title) },
            text = { Text(stringResource(R.string.photoShare_revoke)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        summary.value = null
                        scope.launch {
                            // The dialog is closed before the request runs, so any failure appears
                            // as the error line on the list.
                            try {
                                app.renvatia.net.PhotoSharesApi.close(context, s.id)
                                // Bumping the counter re-runs the list effect so the revoked state
                                // comes back from the server.
                                refresh.intValue++
                            } catch (t: Throwable) {
                                if (t is CancellationException) throw t
                                error.value = t.message
                            }
                        }
                    },
                    enabled = !s.expired,
                ) { Text(stringResource(R.string.photoShare_revokeButton)) }
            },
            dismissButton = {
                TextButton(onClick = { summary.value = null }) {
                    Text(stringResource(R.string.photoShare_done))
                }
            },
        )
    }
}

/** [day] and [size] in the form the photo sets list calls them. */
@JvmName("dayOf") internal fun String.day(): String = day(this)
@JvmName("sizeOf") internal fun Long.size(): String = size(this)

/** Offers [url] to the apps that can send it, with [title] on the chooser. */
fun shareUrl(context: Context, url: String, title: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
    runCatching { context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

