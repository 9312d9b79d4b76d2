/*
 * Shows either the notebook shelf or one open notebook, depending on a saved id held in
 * PenNotesApp. The shelf loads its list through PenApi in a LaunchedEffect keyed on a refresh
 * counter, so any change to that counter runs the load again. Three state holders (showNew,
 * editing and toDelete) decide which dialog is shown. The open notebook's editor is in
 * PenScreensKt.kt.
 *
 * Saves a notebook page's strokes and thumbnail, and draws the pen's ink palette and paper-type
 * chips. The save routine reads the canvas, finds which previously saved stroke ids have gone, and
 * reports progress through the shared sync state. It also records which thumbnail generation was
 * saved, so repeated calls skip unchanged pages. Palette and PaperChip only display the given
 * state and pass user choices back through callbacks.
 *
 * Draws the pen screen's tool row and works out which ink colour it shows. Toolbar is stateless:
 * it takes the current tool, colour and flags from its caller and reports taps back through
 * callbacks. Each ToolButton is marked selected by comparing its tool with the current one, and
 * Swatch shows the current colour. shownInk treats a colour value of 0 as unset and falls back to
 * the ambient PenPalette.
 */
package app.renvatia.pen

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.PenApi
import app.renvatia.ui.C
import app.renvatia.ui.HeaderIconBtn
import app.renvatia.ui.PenPalette
import app.renvatia.ui.PenPaper
import app.renvatia.ui.Ph
import app.renvatia.ui.S
import app.renvatia.ui.TextButton
import app.renvatia.ui.Txt
import app.renvatia.ui.kit.GameButton
import app.renvatia.ui.kit.GameTone
import app.renvatia.ui.kit.Screen
import app.renvatia.ui.kit.chunky
import app.renvatia.ui.pressable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The shelf of notebooks, or the one notebook that is open. */
@Composable
fun PenNotesApp() {
    // rememberSaveable keeps the open notebook across configuration changes; null means the shelf
    // is showing.
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    // Copying the value to a local val lets the branch smart-cast it to String, which a delegated
    // property does not allow.
    val id = openId
    if (id != null) NotebookEditor(id) { openId = null } else Shelf { openId = it }
}

private fun submitNewBook(
    scope: CoroutineScope,
    showNew: MutableState<Boolean>,
    context: Context,
    onPick: (String) -> Unit,
    title: String,
    cover: String,
    paper: Paper
) {
    // The dialog closes before the save is launched, so it disappears at once; the new-book path
    // hands onPick rather than refresh to saveBook.
    showNew.value = false
    scope.launch { saveBook(context, title, cover, paper, onPick) }
}

@Composable
private fun Shelf(onPick: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val books = remember { mutableStateOf<List<PenApi.Notebook>?>(null) }
    val failed = remember { mutableStateOf(false) }
    // This counter is the effect key, so changing it cancels any running load and starts a new
    // one.
    val refresh = remember { mutableIntStateOf(0) }
    val showNew = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<PenApi.Notebook?>(null) }
    val toDelete = remember { mutableStateOf<PenApi.Notebook?>(null) }

    // If the first load fails, books stays null and failed becomes true; a later successful load
    // sets the list and clears failed.
    LaunchedEffect(refresh.intValue) {
        runCatching { PenApi.notebooks(context) }
            .onSuccess { books.value = it; failed.value = false }
            // A failed reload only counts as failure while nothing has been loaded yet.
            .onFailure { failed.value = books.value == null }
    }

    Screen(
        title = stringResource(R.string.pen_title),
        subtitle = stringResource(R.string.pen_sub),
        headerTrailing = { ShelfActions(showNew) }
    ) {
        ShelfContent(books.value, failed.value, refresh, showNew, { onPick(it.id) }, editing)
    }
    if (showNew.value) {
        // Passing null for the notebook and for the delete action makes this the create form,
        // which has no delete option.
        BookDialog(null, { showNew.value = false }, null) { t, c, l ->
            submitNewBook(scope, showNew, context, onPick, t, c, l)
        }
    }
    // Choosing delete in the edit dialog clears editing before it sets toDelete, so the edit
    // dialog closes as the confirmation opens.
    editing.value?.let { n ->
        BookDialog(n, { editing.value = null }, { editing.value = null; toDelete.value = n }) { t, c, l ->
            editing.value = null
            scope.launch { saveNotebook(context, n, t, c, l, refresh) }
        }
    }
    toDelete.value?.let { d ->
        AlertDialog(
            onDismissRequest = { toDelete.value = null },
            confirmButton = { ShelfDeleteConfirm(scope, context, d, toDelete, refresh) },
            dismissButton = { ShelfDeleteCancel(toDelete) },
            title = { Text(stringResource(R.string.pen_deleteAsk, d.title), style = Txt.h3, color = C.ink) },
            containerColor = C.surface
        )
    }
}

/** The shelf header's new-notebook button. */
@Composable
private fun ShelfActions(showNew: MutableState<Boolean>) {
    HeaderIconBtn(Ph.plus, { showNew.value = true }, label = stringResource(R.string.pen_new))
}

/** Deletes the notebook being asked about, then loads the shelf again. */
@Composable
private fun ShelfDeleteConfirm(
    scope: CoroutineScope,
    context: Context,
    book: PenApi.Notebook,
    toDelete: MutableState<PenApi.Notebook?>,
    refresh: MutableIntState,
) {
    TextButton(onClick = {
        toDelete.value = null
        scope.launch { runCatching { PenApi.delete(context, book.id) }.onSuccess { refresh.intValue++ } }
    }) { Text(stringResource(R.string.action_delete), color = C.danger) }
}

@Composable
private fun ShelfDeleteCancel(toDelete: MutableState<PenApi.Notebook?>) {
    TextButton(onClick = { toDelete.value = null }) { Text(stringResource(R.string.action_cancel)) }
}

/** Creates the notebook and opens it; a failed create leaves the shelf as it was. */
private suspend fun saveBook(context: Context, title: String, cover: String, paper: Paper, onPick: (String) -> Unit) {
    runCatching { PenApi.create(context, title, cover, paper.key) }.onSuccess { onPick(it.id) }
}

/** Saves the notebook's title, cover and paper, then loads the shelf again. */
private suspend fun saveNotebook(
    context: Context, book: PenApi.Notebook, title: String, cover: String, paper: Paper, refresh: MutableIntState,
) {
    runCatching { PenApi.update(context, book.id, title, cover, paper.key) }.onSuccess { refresh.intValue++ }
}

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

/**
 * Stores the page on the device and sends it with its thumbnail (PenStore.save): Saved once the
 * server has it, Offline when it stays on the device only, and Saving when the device could not
 * store it either, so a later save tries again. Strokes merged in from a newer server copy are
 * shown on [canvas] and count as saved.
 */
internal suspend fun notebookEditorSaveNowResult(
    ctx: Context,
    pageInfo: app.renvatia.net.PenApi.PageInfo,
    strokes: List<PenStroke>,
    deleted: Set<Long>,
    bitmap: Bitmap,
    canvas: PenCanvasView,
    savedIds: MutableSet<Long>,
): PenStore.Sync {
    val info = runCatching {
        PenStore.save(ctx, pageInfo.id, strokes, deleted, bitmap, canvas.autoInk) { merged ->
            canvas.post {
                savedIds += merged.map { it.id }
                canvas.mergeIn(merged)
            }
        }
    }.getOrNull()
    return if (info != null) PenStore.Sync.Saved
    else if (PenStore.unsent(ctx, pageInfo.id)) PenStore.Sync.Offline else PenStore.Sync.Saving
}

@Composable
internal fun Palette(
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
        height = 36.dp,
        onClick = onClick,
    )
}

@Composable
private fun Swatch(color: Color, selected: Boolean, size: Dp = 30.dp, onClick: () -> Unit) {
    val shape = CircleShape
    val ring = if (selected) C.ink else C.border
    Box(
        modifier = Modifier
            .size(size)
            .clip(shape)
            .background(color, RectangleShape)
            .border(if (selected) 3.dp else 1.dp, ring, shape)
            .pressable(onClick = onClick),
    )
}

/**
 * A small round tool button. The selected tool shows a filled icon and,
 * outside the terminal style, a raised disc behind it.
 */
@Composable
private fun ToolButton(
    vector: ImageVector,
    selected: Boolean,
    labelRes: Int,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val label = stringResource(labelRes)
    // Under the terminal style the disc is never drawn, so there a selected tool differs from the
    // others only by its filled icon.
    val bg = if (selected && !C.style.terminal) C.raise else Color.Transparent
    val tint = when {
        // A disabled button fades its icon to 35% alpha and also passes enabled to pressable, so
        // the dimmed look and the tap handling come from the same flag.
        !enabled -> C.iconTone.copy(alpha = 0.35f)
        else -> C.iconTone
    }
    Box(
        modifier = Modifier
            .size(42.dp)
            .clip(CircleShape)
            .background(bg)
            .pressable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = if (selected) Ph.fill(vector) else vector,
            contentDescription = label,
            modifier = Modifier.size(24.dp),
            tint = tint,
        )
    }
}

/**
 * Tool row: tools · colour · undo/redo · finger.
 */
@Composable
internal fun Toolbar(
    tool: PenTool,
    color: Int,
    fingerOn: Boolean,
    canUndo: Boolean,
    canRedo: Boolean,
    index: Int,
    onToolChange: (PenTool) -> Unit,
    onColorClick: () -> Unit,
    onFingerClick: () -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
) {
    Row(
        modifier = Modifier
            .chunky(radius = 26.dp, lip = 4.dp)
            .padding(horizontal = S.sm, vertical = 6.dp)
            // All tools always in one line; scroll horizontally if a narrow
            // screen cannot fit them.
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each tool's selected state is just tool == its enum value, and a tap only reports that
        // value. The highlight changes once the caller passes the new tool back in.
        ToolButton(Ph.pen, tool == PenTool.Pen, R.string.pen_pen) {
            onToolChange(PenTool.Pen)
        }
        ToolButton(Ph.markerCircle, tool == PenTool.Marker, R.string.pen_marker) {
            onToolChange(PenTool.Marker)
        }
        ToolButton(Ph.highlighter, tool == PenTool.Highlighter, R.string.pen_highlighter) {
            onToolChange(PenTool.Highlighter)
        }
        ToolButton(Ph.eraser, tool == PenTool.Eraser, R.string.pen_eraser) {
            onToolChange(PenTool.Eraser)
        }
        ToolButton(Ph.hand, tool == PenTool.Hand, R.string.pen_hand) {
            onToolChange(PenTool.Hand)
        }
        // Swatch of the current colour.
        Box(
            modifier = Modifier.padding(horizontal = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The Int is read as packed ARGB by Color(Int). The chip is always drawn unselected,
            // so it keeps the thin border ring.
            Swatch(Color(color), selected = false, size = 28.dp, onClick = onColorClick)
        }
        // Undo and redo are never shown as selected. Their positional fourth argument is enabled,
        // taken from canUndo and canRedo.
        ToolButton(Ph.arrowUUpLeft, false, R.string.pen_undo, canUndo, onUndo)
        ToolButton(Ph.arrowUUpRight, false, R.string.pen_redo, canRedo, onRedo)
        // Finger input toggle.
        ToolButton(Ph.handPointing, fingerOn, R.string.pen_finger) { onFingerClick() }
    }
}

/**
 * The ARGB colour shown for a tool's current ink. The highlighter falls back
 * to the palette's first highlight colour; the other tools fall back to the
 * palette's ink.
 */
@Composable
internal fun shownInk(tool: PenTool, ink: Int, highlight: Int): Int {
    val p = PenPalette.current
    // Only the highlighter reads the highlight argument. Every other tool, including Eraser and
    // Hand, resolves from ink.
    return if (tool == PenTool.Highlighter) {
        // takeIf turns 0 into null so the elvis picks the fallback. For example, highlight = 0
        // gives the palette's first highlight as ARGB, while any non-zero value is returned
        // unchanged.
        highlight.takeIf { it != 0 } ?: p.highlights.first().toArgb()
    } else {
        ink.takeIf { it != 0 } ?: p.ink.toArgb()
    }
}
