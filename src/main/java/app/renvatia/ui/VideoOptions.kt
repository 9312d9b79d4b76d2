/*
 * Shows a modal dialog for playback options in Jetpack Compose. Every setting is a value plus a
 * setter callback owned by the caller, so the dialog only displays state and reports changes. The
 * dialog holds just two pieces of local state: the audio/subtitle tab and a revision counter. The
 * counter ticks every second so track, chapter and video-track lists re-read from the engine.
 * Sections that need VlcVideo features, or certain API levels, appear only when those are
 * available.
 */
package app.renvatia.ui

import android.os.Build
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import app.renvatia.player.VideoController
import app.renvatia.player.VideoEqualizer
import app.renvatia.player.VideoRepeat
import app.renvatia.player.VideoSource
import app.renvatia.player.VlcVideo
import app.renvatia.share.StoryCard
import kotlinx.coroutines.delay
import org.videolan.libvlc.MediaPlayer
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Steps a millisecond delay by 100 ms, clamped to ±60,000 ms, or resets it to zero. For example,
 * 59,950 plus one step gives 60,000, not 60,050.
 */
@Composable
private fun DelayControl(title: String, value: Long, change: (Long) -> Unit) { Row(verticalAlignment = Alignment.CenterVertically) {
  Text("$title ${value}ms", Modifier.weight(1f), style = ToolTone.small)
  TextButton({ change(max(value - 100, -60_000)) }, contentPadding = PaddingValues(S.xs)) { Text("-0.1") }
  TextButton({ change(0) }, contentPadding = PaddingValues(S.xs)) { Text("0") }
  TextButton({ change(min(value + 100, 60_000)) }, contentPadding = PaddingValues(S.xs)) { Text("+0.1") }
} }

/**
 * Section heading; the top padding separates it from the controls above it.
 */
@Composable
private fun OptionTitle(title: String) = Text(title, color = ToolTone.ink, style = ToolTone.label, modifier = Modifier.padding(top = S.sm))

/**
 * Builds the dialog from caller-owned values. With a null engine, the track lists are empty, so
 * their sections are hidden.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun VideoOptions(
  source: VideoSource,
  engine: VideoController?,
  rate: Float,
  setRate: (Float) -> Unit,
  volume: Float,
  setVolume: (Float) -> Unit,
  repeat: VideoRepeat,
  setRepeat: (VideoRepeat) -> Unit,
  position: Long,
  duration: Long,
  seekable: Boolean,
  seek: (Long) -> Unit,
  fill: Boolean,
  setFill: (Boolean) -> Unit,
  scale: MediaPlayer.ScaleType,
  setScale: (MediaPlayer.ScaleType) -> Unit,
  hardware: Boolean,
  setHardware: (Boolean) -> Unit,
  subSize: Float,
  setSubSize: (Float) -> Unit,
  subDelay: Long,
  setSubDelay: (Long) -> Unit,
  audioDelay: Long,
  setAudioDelay: (Long) -> Unit,
  equalizer: VideoEqualizer?,
  setEqualizer: (VideoEqualizer?) -> Unit,
  rotate: () -> Unit,
  useVlc: () -> Unit,
  close: () -> Unit,
) {
  // Tab index, where 0 is audio and 1 is subtitles. Keying on source.key resets it to audio
  // whenever a different source opens.
  val page = remember(source.key) { mutableIntStateOf(0) }
  // Keyed on engine, so a new engine restarts the counter at zero.
  val revision = remember(engine) { mutableIntStateOf(0) }
  // Bumps the revision every second so the track lists below are re-read.
  LaunchedEffect(engine) {
    // The loop ends only when the effect leaves composition or the engine changes, which cancels
    // the coroutine during delay.
    while (true) {
      delay(1000)
      revision.intValue += 1
    }
  }
  // Stays null for engines that are not VlcVideo, which hides every VLC-only section below.
  val vlc = engine as? VlcVideo
  // Re-read on each revision tick, engine change or tab switch. The argument is true on the
  // subtitle tab. orEmpty turns a null engine into an empty list.
  val tracks = remember(revision.intValue, engine, page.intValue) { engine?.tracks(page.intValue == 1).orEmpty() }
  val chapters = remember(revision.intValue, engine, page.intValue) { vlc?.chapters().orEmpty() }
  val videoTracks = remember(revision.intValue, engine, page.intValue) { vlc?.videoTracks().orEmpty() }
  // Presets and band frequencies are keyed only on engine, so they are read once per engine
  // instead of every second.
  val presets = remember(engine) { vlc?.equalizerPresets().orEmpty() }
  val frequencies = remember(engine) { vlc?.equalizerFrequencies().orEmpty() }
  // For private sources, SecureOn blocks screenshots and screen recording of the dialog window.
  // Otherwise the flag follows the parent window.
  Dialog(close, DialogProperties(securePolicy = if (source.private) SecureFlagPolicy.SecureOn else SecureFlagPolicy.Inherit)) {
    NeutralTools {
      Card(colors = CardDefaults.cardColors(ToolTone.surface), shape = ToolTone.panel) {
        // The height is capped at 610 dp. The inner column takes the remaining weight and scrolls,
        // so the Done button below always stays on screen.
        Column(Modifier.fillMaxWidth().heightIn(max = 610.dp).padding(S.lg), verticalArrangement = Arrangement.spacedBy(S.sm)) {
          Text("Playback options", color = ToolTone.ink, style = ToolTone.section)
          Text(source.title, color = ToolTone.muted, style = ToolTone.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
          Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(S.sm)) {
            OptionTitle("Playback")
            OutlinedButton(rotate, Modifier.fillMaxWidth().height(Sizes.control), border = BorderStroke(1.dp, ToolTone.line)) { Text("Rotate 90 degrees") }
            ToggleRow("Fit to screen", fill, setFill)
            // Pairs each libVLC scale type with its label. The highlighted segment is the one
            // equal to the current scale.
            val scales = listOf(MediaPlayer.ScaleType.SURFACE_BEST_FIT to "Auto", MediaPlayer.ScaleType.SURFACE_FIT_SCREEN to "Fit", MediaPlayer.ScaleType.SURFACE_FILL to "Crop")
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
              scales.forEachIndexed { index, entry -> SegmentedButton(scale == entry.first, { setScale(entry.first) }, SegmentedButtonDefaults.itemShape(index, scales.size)) { Text(entry.second) } }
            }
            Text("Repeat", color = ToolTone.ink, style = ToolTone.label)
            val repeats = VideoRepeat.entries
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
              // Labels come from the enum name, lowercased with the first letter capitalised.
              repeats.forEachIndexed { index, mode -> SegmentedButton(repeat == mode, { setRepeat(mode) }, SegmentedButtonDefaults.itemShape(index, repeats.size)) { Text(mode.name.lowercase().replaceFirstChar(Char::titlecase)) } }
            }
            // Shown only for a positive duration, which also avoids dividing by zero. With
            // position 30,000 and duration 120,000, the slider sits at 0.25. Dragging it to 0.5
            // seeks to 60,000. The slider is disabled when the source is not seekable.
            if (duration > 0) Row(verticalAlignment = Alignment.CenterVertically) {
              Text(StoryCard.formatDuration(position / 1000), Modifier.width(60.dp))
              Slider((position.coerceIn(0L, duration) / duration.toFloat()), { seek((it * duration).toLong()) }, Modifier.weight(1f), enabled = seekable, valueRange = 0f..1f)
              Text(StoryCard.formatDuration(duration / 1000), Modifier.width(66.dp), textAlign = TextAlign.End)
            }
            OptionTitle("Speed")
            Row(verticalAlignment = Alignment.CenterVertically) {
              Text("${"%.2f".format(rate)}x", modifier = Modifier.width(52.dp), color = ToolTone.ink)
              // Thirteen steps split 0.25–2 into fourteen gaps of 0.125, giving stops at 0.25,
              // 0.375, … 2.
              Slider(rate, setRate, Modifier.weight(1f), valueRange = 0.25f..2f, steps = 13)
              TextButton({ setRate(1f) }) { Text("1x") }
            }
            OptionTitle("Volume")
            Row(verticalAlignment = Alignment.CenterVertically) {
              // Volume runs up to 1.5, shown as 150%. toInt truncates, so 0.999 shows 99%.
              Text("${(volume * 100).toInt()}%", modifier = Modifier.width(52.dp), color = ToolTone.ink)
              Slider(volume, setVolume, Modifier.weight(1f), valueRange = 0f..1.5f)
              TextButton({ setVolume(1f) }) { Text("100%") }
            }
            // Appears when the list for the current tab has entries, and always on the subtitle
            // tab so the tab chips stay reachable.
            if (tracks.isNotEmpty() || page.intValue == 1) {
              OptionTitle(if (page.intValue == 1) "Subtitles" else "Audio")
              Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                FilterChip(page.intValue == 0, { page.intValue = 0 }, label = { Text("Audio") })
                FilterChip(page.intValue == 1, { page.intValue = 1 }, label = { Text("Subs") })
              }
              // The engine applies the choice. The chip's selected state updates once tracks is
              // re-read on the next tick.
              tracks.forEach { ChoiceChip(it.label, it.selected) { engine?.select(page.intValue == 0, it.id) } }
            }
            if (vlc != null) {
              OptionTitle("Subtitles")
              // Hands off to the caller's useVlc, then dismisses this dialog.
              OutlinedButton({ useVlc(); close() }, Modifier.fillMaxWidth().height(Sizes.control), border = BorderStroke(1.dp, ToolTone.line)) { Text("Pick external subtitle file") }
              // The slider maps size divided by 50, so the range 0.16–1 covers 8–50. For example,
              // 0.5 gives 25, and results are rounded and clamped to 8–50. Auto passes 0.
              Row(verticalAlignment = Alignment.CenterVertically) { Text("Size", Modifier.width(52.dp), color = ToolTone.ink); Slider(subSize / 50f, { setSubSize((it * 50f).roundToInt().coerceIn(8, 50).toFloat()) }, Modifier.weight(1f), valueRange = 0.16f..1f); TextButton({ setSubSize(0f) }) { Text("Auto") } }
              DelayControl("Subtitle delay", subDelay, setSubDelay)
              DelayControl("Audio delay", audioDelay, setAudioDelay)
              if (chapters.isNotEmpty()) {
                OptionTitle("Chapters")
                // The highlight is the chapter VLC reported as playing, so it refreshes with the
                // chapter list on the revision tick.
                chapters.forEach { chapter -> ChoiceChip(chapter.title, chapter.selected) { vlc.chapter(chapter.index) } }
              }
              // A single video track leaves nothing to choose, so this needs at least two.
              if (videoTracks.size > 1) {
                OptionTitle("External video")
                videoTracks.forEach { track -> ChoiceChip(track.label, track.selected) { vlc.videoTrack(track.id) } }
              }
              // Audio boost is offered only on API 29 and above.
              if (Build.VERSION.SDK_INT >= 29) {
                OptionTitle("Audio boost")
                val enabled = equalizer != null
                Row {
                  // Off uses a negative amount, which sends null and removes the equalizer; Off is
                  // highlighted when no equalizer is set. Other levels build bass = amount × 850
                  // and virtualizer = amount × 650. For example, Medium gives 510 and 390.
                  listOf("Off" to -1f, "Low" to 0.25f, "Medium" to 0.6f, "High" to 1f).forEach { (label, amount) -> ChoiceChip(label, if (amount < 0f) !enabled else equalizer?.bass == (amount * 850f).roundToInt()) { setEqualizer(amount.takeIf { it >= 0f }?.let { VideoEqualizer(bass = (it * 850f).roundToInt(), virtualizer = (it * 650f).roundToInt()) }) } }
                }
              }
              if (presets.isNotEmpty()) {
                OptionTitle("Equalizer")
                // The preset name matching the current equalizer, if any; null shows the
                // placeholder text.
                val current = equalizer?.preset(presets, frequencies)
                // Never expands and ignores toggles. The field only displays the current preset,
                // and selection happens through the chip row below.
                ExposedDropdownMenuBox(false, {}) {
                  OutlinedTextField(current ?: "Select a preset", {}, readOnly = true, enabled = false, label = { Text("Preset") }, colors = OutlinedTextFieldDefaults.colors(disabledTextColor = ToolTone.ink, disabledBorderColor = ToolTone.line, disabledLabelColor = ToolTone.muted), modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth())
                }
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                  // Builds the equalizer from the preset index and the number of bands.
                  presets.forEachIndexed { index, preset -> ChoiceChip(preset, preset == current) { setEqualizer(VideoEqualizer.forPreset(index, frequencies.size)) } }
                }
              }
            }
            OptionTitle("Advanced")
            // The hardware acceleration toggle appears only on API 27 and above.
            if (Build.VERSION.SDK_INT >= 27) ToggleRow("Hardware acceleration", hardware, setHardware)
            // Explains the secure window flag set above for private sources.
            if (source.private) Text("Private playback is blocked from screen capture while this player is open.", color = ToolTone.muted, style = ToolTone.caption)
          }
          // Sits outside the scrolling column. It calls the same close callback as dismissing the
          // dialog.
          OutlinedButton(close, Modifier.fillMaxWidth().height(Sizes.control), border = BorderStroke(1.dp, ToolTone.line)) { Text("Done") }
        }
      }
    }
  }
}
