/*
 * Draws a notebook's card in the shelf and the dialog used to create or edit a notebook. BookCard
 * loads its page thumbnail in a producer keyed on the first page's path and the update time. It
 * checks the Thumbs cache first, then fetches PNG bytes through PenApi, decodes them and stores
 * the result back in Thumbs. BookDialog keeps title, cover and paper as local state seeded from
 * the given notebook, and hands them to onSave only when Save is pressed.
 *
 * Editor screen for one notebook: it fetches the notebook and its page list, shows one page at a
 * time in a PenCanvasView hosted through AndroidView, and stores that page's strokes. Loading is
 * keyed on the open page id, and each load resets the change and save counters and the set of
 * known stroke ids that saving receives. The view reports edits through a callback that raises the
 * change count, which starts a delayed autosave. Paging, closing and leaving the screen all save
 * first. Tool, colours, size and finger mode live in saveable state and are pushed into the view
 * whenever any of them changes.
 */
package app.renvatia.pen

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.renvatia.core.design.R
import app.renvatia.net.PenApi
import app.renvatia.ui.C
import app.renvatia.ui.HeaderIconBtn
import app.renvatia.ui.PenPalette
import app.renvatia.ui.Ph
import app.renvatia.ui.Radii
import app.renvatia.ui.S
import app.renvatia.ui.TextButton
import app.renvatia.ui.Txt
import app.renvatia.ui.kit.CatPose
import app.renvatia.ui.kit.GameLoading
import app.renvatia.ui.kit.Mascot
import app.renvatia.ui.kit.chunky
import app.renvatia.ui.kit.fieldColors
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// A notebook card: a cover with a spine band and the first page's thumbnail,
// then the title and the page count.
@Composable
internal fun BookCard(notebook: PenApi.Notebook, onClick: () -> Unit, onLongClick: () -> Unit) {
    // Captured during composition so the producer coroutine below can pass it to PenApi.thumb.
    val ctx = LocalContext.current
    // palette.coloured decides between the notebook's own cover colour and the plain surface, and
    // between a tinted spine and a bordered page.
    val palette = PenPalette.current

    // The first page's thumbnail, cached in Thumbs; decode the bytes as a
    // bitmap and give up silently on any failure.
    val thumb by produceState<ImageBitmap?>(null, notebook.firstPage, notebook.updatedAt) {
        // A notebook without a first page keeps thumb at null, so the page box stays blank.
        val path = notebook.firstPage ?: return@produceState
        // A cache hit is looked up by both path and updatedAt, sets the bitmap and skips the
        // fetch.
        Thumbs.get(path, notebook.updatedAt)?.let { value = it; return@produceState }
        // Any exception from the fetch or decode, or a null decode, leaves value null; only a
        // successfully decoded bitmap is written to Thumbs.
        value = runCatching {
            val png = PenApi.thumb(ctx, path) ?: return@runCatching null
            // decodeByteArray returns null for bytes it cannot decode, which the safe calls carry
            // through to null.
            BitmapFactory.decodeByteArray(png, 0, png.size)
                ?.asImageBitmap()
                ?.also { Thumbs.put(path, notebook.updatedAt, it) }
        }.getOrNull()
    }

    // Stacks the cover, the title and the page count 6dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Aspect ratio 0.74 is width over height, so a cover 148dp wide is 200dp tall; chunky
        // draws the rounded fill and routes tap and long press.
        Box(
            Modifier.fillMaxWidth().aspectRatio(0.74f).chunky(
                radius = 16.dp,
                surface = if (palette.coloured) PenPalette.cover(notebook.cover) else C.surface,
                onClick = onClick, onLongClick = onLongClick,
            ),
        ) {
            // Spine band along the left edge of the cover.
            Box(Modifier.fillMaxHeight().padding(start = 10.dp).width(4.dp)
                .background(if (palette.coloured) C.edge.copy(alpha = 0.18f) else C.border))
            // The page inset starts at 22dp, past the spine, which runs from 10dp to 14dp, so the
            // two never overlap.
            Box(
                Modifier.fillMaxSize()
                    .padding(start = 22.dp, top = 14.dp, end = 12.dp, bottom = 14.dp)
                    .clip(Radii.sm).background(palette.page)
                    .border(1.dp, if (palette.coloured) Color.Transparent else C.border, Radii.sm),
                contentAlignment = Alignment.TopStart,
            ) {
                // The thumbnail fills the page box and is cropped to it.
                thumb?.let {
                    // Decorative only, so it has no content description.
                    Image(
                        bitmap = it,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
        // Long titles are cut to one line with an ellipsis so every card keeps the same height.
        Text(
            notebook.title, color = C.ink, style = Txt.sm, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // The page count is passed to the format string as text.
        Text(
            stringResource(R.string.pen_pages, notebook.pages.toString()),
            color = C.muted, style = Txt.xs,
        )
    }
}

// --------------------------------------------------------------------------
// Dialogs
// --------------------------------------------------------------------------

@Composable
internal fun BookDialog(
    book: PenApi.Notebook?,
    onDismiss: () -> Unit,
    onDelete: (() -> Unit)? = null,
    onSave: (title: String, cover: String, paper: Paper) -> Unit,
) {
    // Resolved here because stringResource is composable and cannot be called inside the onClick
    // lambda.
    val untitled = stringResource(R.string.pen_untitled)
    // remember has no keys, so these fields are seeded once. If book changes while the dialog is
    // shown, the fields keep their first values.
    var title by remember { mutableStateOf(book?.title ?: "") }
    // A new notebook starts with the first key of the covers map.
    var cover by remember { mutableStateOf(book?.cover ?: PenPalette.covers.keys.first()) }
    // Seeded through Paper.of from the notebook's stored paper, which is null for a new notebook.
    var paper by remember { mutableStateOf(Paper.of(book?.paper)) }

    // Save trims the title and falls back to the untitled text, so "  " is saved as that text.
    // Neither Save nor Delete closes the dialog itself; that is left to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(title.trim().ifEmpty { untitled }, cover, paper)
                },
            ) { Text(stringResource(R.string.action_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
        title = { Text(stringResource(if (book == null) R.string.pen_new else R.string.pen_rename), color = C.ink, style = Txt.h3) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Typing changes only the local title state; nothing reaches the caller until
                // Save.
                TermTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = R.string.pen_field_title,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                )

                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        stringResource(R.string.pen_paper),
                        color = C.muted,
                        style = Txt.xs,
                        fontWeight = FontWeight.Bold,
                    )
                    // Only these three Paper values are offered, whatever Paper.of returned for
                    // the seed.
                    GlassSeg(
                        value = paper,
                        onValueChange = { paper = it },
                        options = listOf(Paper.Plain, Paper.Lined, Paper.Graph),
                        label = { stringResource(it.label) },
                    )
                    // The explanation line follows the current selection because it reads paper on
                    // each recomposition.
                    Text(
                        stringResource(paper.whatItMeans),
                        color = C.muted2,
                        style = Txt.xs,
                    )
                }

                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        "Cover",
                        color = C.muted,
                        style = Txt.xs,
                        fontWeight = FontWeight.Bold,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each entry draws one swatch. The swatch whose name matches cover gets a
                        // 3dp ink ring, the others a 1dp border.
                        PenPalette.covers.forEach { (name, colour) ->
                            val selected = name == cover
                            // Tapping a swatch stores the map key, not the colour, and that key is
                            // what onConfirm receives.
                            Box(
                                Modifier
                                    .size(34.dp)
                                    .clip(CircleShape)
                                    .background(colour)
                                    .border(
                                        if (selected) 3.dp else 1.dp,
                                        if (selected) C.ink else C.border,
                                        CircleShape,
                                    )
                                    .clickable { cover = name },
                            )
                        }
                    }
                }

                // Only offered when the caller passes a delete action.
                if (onDelete != null) {
                    // Calls onDelete directly, without asking for confirmation here.
                    TextButton(onClick = onDelete) { Text(stringResource(R.string.action_delete)) }
                }
            }
        },
        containerColor = C.surface,
    )
}

@Composable
internal fun NotebookEditor(bookId: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var book by remember { mutableStateOf<PenApi.Notebook?>(null) }
    var pages by remember { mutableStateOf(emptyList<PenApi.PageInfo>()) }
    // Survives recreation through rememberSaveable, so it can point past the end of a freshly
    // fetched list; the page-list load clamps it.
    var index by rememberSaveable { mutableIntStateOf(0) }
    var failed by remember { mutableStateOf(false) }
    var sync by remember { mutableStateOf(PenStore.Sync.Saved) }
    var tool by rememberSaveable { mutableStateOf(PenTool.Pen) }
    var ink by rememberSaveable { mutableIntStateOf(0) }
    var mark by rememberSaveable { mutableIntStateOf(0) }
    var size by rememberSaveable { mutableStateOf(2.6f) }
    var finger by rememberSaveable { mutableStateOf(false) }
    var showPalette by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    var showDialog by remember { mutableStateOf(false) }
    // Change count reported by the view; saved holds the value of this count at the last save, so
    // the two being equal means nothing is pending.
    var changes by remember { mutableIntStateOf(0) }
    var saved by remember { mutableIntStateOf(0) }
    // False while a page is loading; saveNow refuses to run then, so the canvas is never stored
    // under a page it was not loaded from.
    var pageLoaded by remember { mutableStateOf(false) }
    // Ids of the strokes already stored for the open page.
    val known = remember { linkedSetOf<Long>() }

    // Created once and kept across recompositions; the first callback raises the change count and
    // the second switches finger drawing off.
    val view = remember {
        PenCanvasView(
            context,
            { changes++ },
            { finger = false },
        )
    }

    // Any change to one of the five keys restarts the effect, and it pushes all five settings to
    // the view again.
    LaunchedEffect(tool, ink, mark, size, finger) {
        view.tool = tool
        view.inkArgb = ink
        view.highlightArgb = mark
        view.size = size
        view.fingerDraws = finger
    }

    val palette = PenPalette.current
    // Runs after every successful recomposition, so the view always holds the palette currently
    // provided.
    SideEffect {
        view.theme = palette
    }

    LaunchedEffect(bookId) {
        runCatching { PenApi.pages(context, bookId) }
            .onSuccess { (nb, list) ->
                book = nb
                pages = list
                // Example: a saved index of 5 with 3 pages becomes 2, and an empty list gives 0.
                index = index.coerceIn(0, maxOf(0, list.size - 1))
            }
            .onFailure { failed = true }
    }

    // Null while the list is empty or the index is out of range, which turns saving and page
    // loading into no-ops.
    val page = pages.getOrNull(index)
    val pageId = page?.id

    // Stores the open page's strokes drawn since the last save.
    suspend fun saveNow() {
        if (page == null || !pageLoaded) return
        // Read before the suspending save, so edits made during it stay pending; if changes is 4
        // here and 6 when the save finishes, saved becomes 4 and the autosave for 6 still runs.
        val target = changes
        sync = PenStore.Sync.Saving
        // The status shown is whatever the save returns, so a save that cannot send can leave it
        // at Offline.
        val strokes = view.strokes.toList()
        val deleted = known - strokes.map { it.id }.toSet()
        known += strokes.map { it.id }
        sync = notebookEditorSaveNowResult(context, page, strokes, deleted, view.thumbnail(), view, known)
        saved = target
    }

    fun close() {
        scope.launch {
            // Saves before onClose, so the last strokes are stored before the caller leaves the
            // screen.
            saveNow()
            onClose()
        }
    }

    LaunchedEffect(pageId) {
        if (page == null) return@LaunchedEffect
        // Shows the loading overlay and blocks saving until the new page's strokes are in the
        // view.
        pageLoaded = false
        runCatching { PenStore.load(context, page.id, view.autoInk) }
            .onSuccess { loaded ->
                known.clear()
                known.addAll(loaded.strokes.map { it.id })
                // The page's own paper takes priority over the notebook's.
                view.show(loaded.strokes, Paper.of(page.paper ?: book?.paper))
                // Both counters go to zero together, so the freshly shown strokes do not count as
                // unsaved changes.
                changes = 0
                saved = 0
                // Offline only when the strokes came from the device and PenStore still reports
                // unsent work for this page.
                sync = if (loaded.fromDevice && PenStore.unsent(context, page.id)) PenStore.Sync.Offline else PenStore.Sync.Saved
                pageLoaded = true
            }
            .onFailure { failed = true }
    }

    // Autosave shortly after the last change.
    LaunchedEffect(changes) {
        // Covers the zeros set after a load and a change count that is back at the saved value.
        if (changes == saved) return@LaunchedEffect
        // Each new change count restarts this effect and cancels the pending delay, so saving
        // happens 1.4 seconds after the last change.
        delay(1400)
        saveNow()
    }

    DisposableEffect(Unit) {
        // The composition scope is already cancelled on dispose, so the final save is launched in
        // a separate MainScope.
        onDispose { MainScope().launch { saveNow() } }
    }

    BackHandler { close() }

    Column(Modifier.fillMaxSize().background(C.bg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = S.sm, vertical = S.xs), verticalAlignment = Alignment.CenterVertically) {
            HeaderIconBtn(Ph.arrowLeft, ::close, label = stringResource(R.string.pen_title))
            Column(Modifier.weight(1f).padding(horizontal = S.sm).clickable { showDialog = true }) {
                Text(book?.title.orEmpty(), color = C.ink, overflow = TextOverflow.Ellipsis, maxLines = 1, style = Txt.h3)
                Text(
                    stringResource(
                        when (sync) {
                            PenStore.Sync.Saved -> R.string.pen_saved
                            PenStore.Sync.Saving -> R.string.pen_saving
                            PenStore.Sync.Offline -> R.string.pen_offline
                        }
                    ),
                    color = if (sync == PenStore.Sync.Offline) C.red else C.muted,
                    maxLines = 1,
                    style = Txt.xs,
                )
            }
            // Saves before stepping back, so the strokes are stored under the page they were drawn
            // on.
            HeaderIconBtn(Ph.caretLeft, {
                if (index > 0) {
                    scope.launch {
                        saveNow()
                        index--
                    }
                }
            }, label = stringResource(R.string.pen_prev))
            // Shows a total of at least 1, so an empty notebook reads as page 1 of 1.
            Text(stringResource(R.string.pen_page, (index + 1).toString(), maxOf(1, pages.size).toString()), Modifier.padding(horizontal = S.xs), color = C.ink, style = Txt.sm)
            HeaderIconBtn(Ph.caretRight, {
                scope.launch {
                    saveNow()
                    // On the last page, a page is requested from the server, appended and opened.
                    // If that call fails, the index stays where it is.
                    if (index < pages.size - 1) {
                        index++
                    } else {
                        // Past the last page a new one is added to the notebook.
                        runCatching { PenApi.addPage(context, bookId, pages.lastOrNull()?.id) }
                            .onSuccess { added ->
                                pages = pages + added
                                index = pages.size - 1
                            }
                    }
                }
            }, label = stringResource(R.string.pen_next))
            Box {
                HeaderIconBtn(Ph.dotsThreeVertical, { menu = true })
                DropdownMenu(
                    expanded = menu,
                    onDismissRequest = { menu = false },
                    containerColor = C.surface,
                ) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.pen_deletePage), color = C.ink) },
                        onClick = {
                            menu = false
                            val current = page ?: return@DropdownMenuItem
                            scope.launch {
                                // Delete and re-fetch share one runCatching, so a failed delete
                                // skips the re-fetch and leaves the list unchanged.
                                runCatching {
                                    PenApi.deletePage(context, current.id)
                                    PenStore.forget(context, current.id)
                                    PenApi.pages(context, bookId)
                                }.onSuccess { (nb, list) ->
                                    book = nb
                                    pages = list
                                    // Example: deleting the third of three pages while on index 2
                                    // leaves two pages, so the index becomes 1.
                                    index = index.coerceIn(0, maxOf(0, list.size - 1))
                                }
                            }
                        },
                    )
                }
            }
        }

        Box(Modifier.weight(1f).fillMaxWidth()) {
            AndroidView(factory = { view }, modifier = Modifier.fillMaxSize())
            // The loading overlay gives way to the failure message once any load has failed.
            if (!pageLoaded && !failed) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    GameLoading()
                }
            }
            if (failed) {
                Column(Modifier.align(Alignment.Center).padding(S.xl), horizontalAlignment = Alignment.CenterHorizontally) {
                    Mascot(CatPose.Oops, size = 110.dp)
                    Text(stringResource(R.string.pen_loadFail), color = C.muted, style = Txt.body)
                }
            }
            Column(Modifier.align(Alignment.BottomCenter).padding(S.md), horizontalAlignment = Alignment.CenterHorizontally) {
                if (showPalette) {
                    // A picked colour goes to the highlight colour while the highlighter is active
                    // and to ink for any other tool.
                    Palette(
                        tool,
                        ink,
                        mark,
                        size,
                        { argb -> if (tool == PenTool.Highlighter) mark = argb else ink = argb },
                        { size = it },
                    )
                }
                // Tapping the active tool toggles the palette, while tapping another tool only
                // selects it.
                Toolbar(
                    tool,
                    shownInk(tool, ink, mark),
                    finger,
                    view.canUndo,
                    view.canRedo,
                    changes,
                    { if (tool == it) showPalette = !showPalette else tool = it },
                    { showPalette = !showPalette },
                    { finger = !finger },
                    { view.undo() },
                    { view.redo() },
                )
            }
        }
    }

    if (showDialog) {
        val notebook = book
        if (notebook != null) {
            BookDialog(
                notebook,
                { showDialog = false },
                onSave = { title, cover, paper ->
                    showDialog = false
                    scope.launch {
                        runCatching { PenApi.update(context, notebook.id, title, cover, paper.key) }
                            .onSuccess { updated ->
                                book = updated
                                // The new paper reaches the view straight away, but a paper set on
                                // the page itself still wins over the notebook's.
                                view.paper = Paper.of(page?.paper ?: updated.paper)
                            }
                    }
                },
            )
        }
    }
}

/** A one-line text field with its [label] (a string resource) above the text, in the kit's field colours. */
@Composable
private fun TermTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: Int,
    singleLine: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    OutlinedTextField(
        value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) }, textStyle = Txt.body, singleLine = singleLine,
        keyboardOptions = keyboardOptions, colors = fieldColors(),
    )
}

/** A row of segments, one per option; the one equal to [value] is marked, and a tap picks its option. */
@Composable
private fun <T> GlassSeg(
    value: T,
    onValueChange: (T) -> Unit,
    options: List<T>,
    label: @Composable (T) -> String,
) {
    Row(Modifier.fillMaxWidth().clip(Radii.sm).border(1.dp, C.border, Radii.sm)) {
        options.forEach { option ->
            val picked = option == value
            Box(
                Modifier.weight(1f).background(if (picked) C.raise else Color.Transparent)
                    .selectable(picked, role = Role.Tab) { onValueChange(option) }.padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(label(option), color = if (picked) C.ink else C.muted, style = Txt.sm,
                    fontWeight = if (picked) FontWeight.Bold else null)
            }
        }
    }
}
