/*
 * Two other copies of NotebookEditor, left out of the build (the one built is in PenScreensKt.kt):
 * the first below is an unfinished one with thumbnail saving, the second an index card above its page.
 *
 * Shows an editor for one notebook's pages, built around a stroke canvas view and many remembered
 * state holders. The canvas reports each edit by bumping a counter and hides the bottom panel when
 * touched. Closing, changing page and adding a page all run in the composition's coroutine scope
 * and call saveNow before they close or move the page index. Tools, widths, menus and the settings
 * dialog are plain state toggles, and saving settings replaces the notebook with the result of
 * PenApi.updateNotebook.
 */
package app.renvatia.pen

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.PenApi
import app.renvatia.ui.C
import app.renvatia.ui.PenPaper
import app.renvatia.ui.Txt
import app.renvatia.ui.kit.Screen
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Composable
private fun NotebookEditor(
    session: Session,
    notebookId: String,
    initialPageIndex: Int?,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The notebook starts null and the page list empty, and the editor draws nothing past the
    // early returns below until both are filled.
    val notebook = remember { mutableStateOf<PenApi.Notebook?>(null) }
    val pages = remember { mutableStateOf<List<PenApi.PageInfo>>(emptyList()) }
    // This index into pages is only moved by goToPage and nextPage, which keep it between zero and
    // the last index.
    val pageIndex = remember { mutableIntStateOf(0) }
    val pageLoaded = remember { mutableStateOf(false) }
    val sync = remember { mutableStateOf(PenStore.Sync.Offline) }
    // Bumped on every stroke edit; `saved` is `changes` as of the last completed save.
    val changes = remember { mutableIntStateOf(0) }
    val saved = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val known = remember { mutableSetOf<Long>() }

    // The writing tool and its per-tool widths, set from the bottom panel.
    val tool = remember { mutableStateOf(PenTool.Pen) }
    val toolMenuOpen = remember { mutableStateOf(true) }
    val penWidth = remember { mutableIntStateOf(0) }
    val highlighterWidth = remember { mutableIntStateOf(0) }
    val strokeScale = remember { mutableStateOf(2.6f) }
    val panelOpen = remember { mutableStateOf(true) }
    val moreMenuOpen = remember { mutableStateOf(false) }
    val settingsOpen = remember { mutableStateOf(false) }

    // Every stroke edit counts as a change; touching the canvas hides the panel.
    val view = remember {
        // The view is created once and kept, so its callbacks write to the remembered holders
        // rather than to values captured in one recomposition.
        PenCanvasView(context).apply {
            onChanged = { changes.intValue = changes.intValue + 1 }
            onTouchStart = { panelOpen.value = false }
        }
    }

    val nb = notebook.value ?: return
    if (pages.value.isEmpty()) return
    // This lookup depends on pageIndex being within the page list.
    val page = pages.value[pageIndex.intValue]

    fun applyPaper(paper: PenPaper) {
        view.setTheme(paper)
    }

    // Whatever is still unsaved when the editor leaves composition is written out.
    DisposableEffect(view) {
        // The save goes to GlobalScope because the scope from rememberCoroutineScope is cancelled
        // when the editor leaves composition, and work launched there would be stopped.
        onDispose {
            @OptIn(DelicateCoroutinesApi::class)
            GlobalScope.launch { saveNow() }
        }
    }

    // Leaving the notebook saves the current page before closing.
    fun closeEditor() {
        scope.launch {
            saveNow()
            onClose()
        }
    }

    // A page switch saves the current page before moving to the other one.
    fun goToPage(i: Int) {
        // The index changes only after saveNow returns, so the old page is saved before the view
        // moves to the new one.
        scope.launch {
            saveNow()
            pageIndex.intValue = i
        }
    }

    BackHandler { closeEditor() }

    fun openSettings() {
        settingsOpen.value = true
    }

    fun previousPage() {
        if (pageIndex.intValue > 0) {
            goToPage(pageIndex.intValue - 1)
        }
    }

    // Past the last page a new page is added and opened.
    fun nextPage() {
        // With three pages open at index 2, the test 2 < 2 fails, so a page is added, the list
        // grows to four and the index becomes 3.
        if (pageIndex.intValue < pages.value.size - 1) {
            goToPage(pageIndex.intValue + 1)
        } else {
            scope.launch {
                saveNow()
                val added = PenApi.addPage(context, notebookId)
                pages.value = pages.value + added
                pageIndex.intValue = pages.value.lastIndex
            }
        }
    }

    fun openMoreMenu() {
        moreMenuOpen.value = true
    }

    fun closeMoreMenu() {
        moreMenuOpen.value = false
    }

    // A width belongs to the tool it was set for.
    fun changeWidth(width: Int) {
        // The pen, hand and eraser all write penWidth, and only the highlighter keeps its own
        // width.
        if (tool.value == PenTool.Highlighter) {
            highlighterWidth.intValue = width
        } else {
            penWidth.intValue = width
        }
    }

    fun updateStrokeScale(scale: Float) {
        strokeScale.value = scale
    }

    // Tapping the current tool again toggles its menu; choosing another tool (and the hand or
    // eraser always) selects it with the menu closed.
    fun selectTool(selected: PenTool) {
        // With the pen chosen and its menu open, tapping the pen closes the menu. Tapping the
        // eraser then selects it with the menu closed, and tapping it again keeps the menu closed.
        toolMenuOpen.value =
            if (tool.value == selected && selected != PenTool.Hand && selected != PenTool.Eraser)
                !toolMenuOpen.value
            else {
                tool.value = selected
                false
            }
    }

    fun toggleToolMenu() {
        toolMenuOpen.value = !toolMenuOpen.value
    }

    fun togglePanel() {
        panelOpen.value = !panelOpen.value
    }

    fun undoStroke() {
        view.undo()
    }

    fun redoStroke() {
        view.redo()
    }

    fun closeSettings() {
        settingsOpen.value = false
    }

    fun saveSettings(title: String, cover: String, paper: String) {
        settingsOpen.value = false
        scope.launch {
            // Replacing the notebook state recomposes the editor with the updated title, cover and
            // paper.
            notebook.value = PenApi.updateNotebook(context, nb, title, cover, paper)
        }
    }
}

/** A notebook being edited: the index card above its page. Back returns to the
 *  shelf. */
@Composable
private fun NotebookEditor(notebookId: String, onClose: () -> Unit) {
    val context = LocalContext.current
    // With neverEqualPolicy, every assignment triggers recomposition, even when the found notebook
    // equals the previous value.
    var book by remember { mutableStateOf<PenApi.Notebook?>(null, neverEqualPolicy()) }
    var failed by remember { mutableStateOf(false) }
    var attempt by remember { mutableIntStateOf(0) }
    LaunchedEffect(notebookId, attempt) {
        // If no notebook has the id, book stays null and the loading text remains. A failed load
        // shows the load-failure text, and tapping it loads again.
        failed = false
        runCatching { PenApi.notebooks(context) }
            .onSuccess { book = it.find { b -> b.id == notebookId } }
            .onFailure { if (it !is CancellationException) failed = true }
    }
    val b = book
    Screen(
        title = b?.title ?: "",
        subtitle = b.index().let { idx -> stringResource(R.string.pen_nPages, 1) + "  ·  " + idx },
        back = onClose
    ) {
        if (b == null) Text(
            stringResource(if (failed) R.string.pen_loadFail else R.string.notes_loading),
            color = C.mute,
            style = Txt.body,
            modifier = Modifier.clickable(enabled = failed) { attempt++ }
        )
        else Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The front page carries the received-at date and the passage index.
            PageHead(b.index(), b.receivedAtMs)
            NotebookPage(b.id)
        }
    }
}
