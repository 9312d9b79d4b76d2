/*
 * Renders a sound-picker panel: a title, an optional error banner, an optional saving line, and
 * then either the sound-choice section or a song list. Which branch appears depends on showSongs.
 * The MutableState holders are shared: SoundPickerSectionContent receives showSongs, songs and
 * error, and SoundPickerSong receives saving and error, so writes made there recompose this panel.
 * The song list has three states: null shows a loading indicator, empty shows a message, and
 * otherwise a height-capped scrolling list keyed by track id.
 */
package app.renvatia.ui

import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.alarm.AlarmSound
import app.renvatia.core.design.R
import app.renvatia.net.MusicApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.GameLoading
import app.renvatia.ui.kit.SectionCard
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the scope, context, pick callback, launchers and state holders so Content can hand the
 * same instances to its children.
 */
private class SoundPickerSheet(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val onPick: (AlarmSound) -> Unit,
    private val error: MutableState<String?>,
    private val saving: MutableState<String?>,
    private val showSongs: MutableState<Boolean>,
    private val current: AlarmSound,
    private val ringtone: ManagedActivityResultLauncher<*, *>,
    private val file: ManagedActivityResultLauncher<*, *>,
    private val songs: MutableState<List<MusicApi.Track>?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = S.md)
                .padding(bottom = S.xl),
            verticalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            Text(stringResource(R.string.alarm_sound), color = C.ink, style = Txt.h3)
            // The banner appears only while error holds a non-null message; setting it back to
            // null removes it.
            error.value?.let { Banner(it, BannerTone.Danger) }
            // A value such as "X" is shown after the localized prefix and a space.
            saving.value?.let {
                Text("${stringResource(R.string.alarm_soundSaving)} $it", color = C.muted, style = Txt.sm)
            }
            // While showSongs is false, the choice section is shown and receives showSongs and
            // songs, so it can switch this panel to the song branch.
            if (!showSongs.value) {
                SectionCard {
                    SoundPickerSectionContent(
                        current = current,
                        onPick = onPick,
                        ringtone = ringtone,
                        scope = scope,
                        ctx = ctx,
                        file = file,
                        showSongs = showSongs,
                        songs = songs,
                        error = error,
                    )
                }
            } else {
                // The list is read once into a local, so the null and empty checks and the item
                // lambdas all see the same list during this composition.
                val list = songs.value
                when {
                    // A null list gets a centered loading indicator, which keeps it distinct from
                    // an empty list.
                    list == null -> Box(
                        Modifier.fillMaxWidth().padding(S.lg),
                        contentAlignment = Alignment.Center,
                    ) { GameLoading() }
                    list.isEmpty() -> Text(
                        stringResource(R.string.alarm_songsEmpty),
                        color = C.muted,
                        style = Txt.sm,
                    )
                    else -> LazyColumn(Modifier.fillMaxWidth().heightIn(max = 460.dp)) {
                        // Track ids serve as item keys so rows keep their identity when the list
                        // changes, and LazyColumn requires those keys to be unique within the
                        // list.
                        items(list.size, key = { list[it].id }) {
                            SoundPickerSong(list[it], scope, ctx, onPick, saving, error)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The sound picker as a bottom sheet over the alarm editor: [current] is marked, a pick goes to
 * [onPick] (which closes it), and the system ringtone and file pickers report back the same way.
 */
@Composable
internal fun SoundPicker(current: AlarmSound, onPick: (AlarmSound) -> Unit, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf<String?>(null) }
    val showSongs = remember { mutableStateOf(false) }
    val songs = remember { mutableStateOf<List<MusicApi.Track>?>(null) }
    val ringtone = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        @Suppress("DEPRECATION")
        val uri = r.data?.getParcelableExtra<android.net.Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) ?: return@rememberLauncherForActivityResult
        val title = RingtoneManager.getRingtone(ctx, uri)?.getTitle(ctx) ?: uri.lastPathSegment.orEmpty()
        onPick(AlarmSound.Uri(uri.toString(), title))
    }
    val file = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The pick is kept readable after a restart, so the alarm can still play it.
        runCatching { ctx.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        onPick(AlarmSound.Uri(uri.toString(), uri.lastPathSegment.orEmpty()))
    }
    val sheet = remember(current) {
        SoundPickerSheet(scope, ctx, onPick, error, saving, showSongs, current, ringtone, file, songs)
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = C.bg, contentColor = C.ink) {
        with(sheet) { Content() }
    }
}
