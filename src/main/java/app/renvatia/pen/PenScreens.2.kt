/*
 * Saves a notebook page's strokes and thumbnail, and draws the pen's ink palette and paper-type
 * chips. The save routine reads the canvas, finds which previously saved stroke ids have gone, and
 * reports progress through the shared sync state. It also records which thumbnail generation was
 * saved, so repeated calls skip unchanged pages. Palette and PaperChip only display the given
 * state and pass user choices back through callbacks.
 */
package app.renvatia.pen

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.ui.C
import app.renvatia.ui.PenPalette
import app.renvatia.ui.Ph
import app.renvatia.ui.S
import app.renvatia.ui.Txt
import app.renvatia.ui.kit.chunky
import app.renvatia.ui.kit.GameButton
import app.renvatia.ui.kit.GameTone
import app.renvatia.ui.pressable

/**
 * Returns without writing when there is no page, no thumbnail change, or the current generation
 * already matches the last saved one; otherwise sync goes to Saving, then to whatever the write
 * returns.
 */
internal suspend fun notebookEditorSaveNow(
    pageInfo: app.renvatia.net.PenApi.PageInfo?,
    canvas: PenCanvasView,
    savedIds: MutableSet<Long>,
    thumbChanged: MutableState<Boolean>,
    thumbGen: MutableIntState,
    lastSavedThumb: MutableIntState,
    sync: MutableState<PenStore.Sync>,
    ctx: Context,
) {
    if (pageInfo == null) return
    if (!thumbChanged.value) return
    // Document generation already saved?
    if (thumbGen.intValue == lastSavedThumb.intValue) return
    // Capture the save target before the suspending write.
    val saveGen = thumbGen.intValue
    val strokes = canvas.strokes.toList()
    val bitmap = canvas.thumbnail()
    // Strokes saved before but no longer on the canvas.
    val deleted = savedIds - strokes.map { it.id }.toSet()
    // The ids are merged in before the write starts, so after this call savedIds holds every id
    // now on the canvas.
    savedIds += strokes.map { it.id }
    sync.value = PenStore.Sync.Saving
    // The write runs under NonCancellable so it completes even if the caller is cancelled.
    val result = kotlinx.coroutines.withContext(kotlinx.coroutines.NonCancellable) {
      notebookEditorSaveNowResult(ctx, pageInfo, strokes, deleted, bitmap, canvas, savedIds)
    }
    sync.value = result
    // Only Saved or Offline records saveGen; any other result leaves lastSavedThumb alone so a
    // later call retries. If thumbGen moved from 5 to 6 during the write, lastSavedThumb becomes
    // 5, so the newer drawing still gets saved.
    if (result == PenStore.Sync.Saved || result == PenStore.Sync.Offline) {
      lastSavedThumb.intValue = saveGen
    }
}

@Composable
private fun Palette(
  tool: PenTool,
  slot: Int,
  custom: Int,
  width: Float,
  onInk: (Int) -> Unit,
  onWidth: (Float) -> Unit,
) {
    val pen = PenPalette.current
    // The highlighter has its own swatch list; every other tool uses the ink list.
    val inks = if (tool == PenTool.Highlighter) pen.highlights else pen.inks
    val current = shownInk(tool, slot, custom)
    Column(
        modifier = Modifier.padding(bottom = S.sm).chunky(20.dp, lip = 3.dp).padding(S.md),
        verticalArrangement = Arrangement.spacedBy(S.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // Ink swatches in one row.
        Row(
            horizontalArrangement = Arrangement.spacedBy(S.sm),
            verticalAlignment = Alignment.Top,
        ) {
            inks.forEachIndexed { i, base ->
                // Outside the highlighter, slot 0 is selected by its slot
                // alone, never by matching the colour.
                val sel = if (tool != PenTool.Highlighter && i == 0) {
                    slot == 0
                } else {
                    // With slot 0 active outside the highlighter, only the first swatch shows as
                    // selected, even if another swatch has the same colour as current.
                    base.toArgb() == current && !(slot == 0 && tool != PenTool.Highlighter)
                }
                Swatch(base, sel) {
                    // Picking the first swatch outside the highlighter reports 0 instead of a
                    // colour; every other pick reports the swatch's ARGB value.
                    onInk(if (tool == PenTool.Highlighter || i != 0) base.toArgb() else 0)
                }
            }
        }
        // Stroke widths, previewed as dots in the current ink.
        Row(horizontalArrangement = Arrangement.spacedBy(S.md), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.pen_size), color = C.muted, style = Txt.xs)
            // A size shows as selected only when width equals one of these four values exactly.
            listOf(1.6f, 2.6f, 4.2f, 7f).forEach { w ->
                Box(
                    Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(if (w == width) C.raise else Color.Transparent)
                        .pressable { onWidth(w) },
                    contentAlignment = Alignment.Center,
                ) {
                    // The dot is 2.2 times the width in dp, so 1.6 gives about 3.5 dp and 7 gives
                    // 15.4 dp, all inside the 34 dp target.
                    Box(Modifier.size((w * 2.2f).dp).clip(CircleShape).background(Color(current)))
                }
            }
        }
    }
}

@Composable
private fun PaperChip(paper: Paper, active: Boolean, onClick: () -> Unit) {
    // The when has no else branch, so each new paper type needs its own icon and label here.
    val (icon, label) = when (paper) {
        Paper.Blank -> Ph.noteBlank to R.string.pen_paperBlank
        Paper.Lined -> Ph.rows to R.string.pen_paperLined
        Paper.Grid -> Ph.gridFour to R.string.pen_paperGrid
        Paper.Dots -> Ph.dotsNine to R.string.pen_paperDots
    }
    GameButton(
        text = stringResource(label),
        icon = icon,
        tone = if (active) GameTone.Primary else GameTone.Plain,
        height = 36,
        onClick = onClick,
    )
}
