/*
 * Builds the music screen's top toolbar row, whose layout depends on the width available and on
 * whether search is being edited. One instance is a composable lambda over
 * BoxWithConstraintsScope, so the width limit comes in through the scope. The shared editing state
 * picks the mode: while it is false the row shows back, search and track actions, and while it is
 * true it shows close, the search field and clear. Query text is not stored here; it arrives as
 * query and every change goes out through onQueryChange.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R

/**
 * Implements the composable extension function type, so an instance can be handed straight to
 * BoxWithConstraints as its content; editing is a MutableState owned elsewhere, so writes from the
 * buttons and focus listener here cause recomposition.
 */
internal class MusicToolbarContent(
    private val onBack: (() -> Unit)?,
    private val onShare: (() -> Unit)?,
    private val hasTracks: Boolean,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val editing: MutableState<Boolean>,
    private val focus: FocusRequester,
    private val searchLabel: String,
    private val query: String,
    private val onQueryChange: (String) -> Unit,
    private val onPlayAll: () -> Unit,
    private val onShuffle: () -> Unit,
    private val missingOffline: Int,
    private val onDownloadOffline: () -> Unit,
    private val shareLabel: String,
) {
  @Composable
  operator fun invoke(scope: BoxWithConstraintsScope) {
        // Width taken by the action buttons; when less than 112.dp is left,
        // search collapses to an icon-only button.
        val actionCount = (if (onBack != null) 1 else 0) + (if (onShare != null) 1 else 0) +
                if (hasTracks) 3 else 0
        // Each counted action reserves one button width plus one gap; with back, share and tracks
        // all present, actionCount is 1 + 1 + 3 = 5.
        val reservedWidth = S.xxxl * actionCount + S.xs * actionCount
        val compactSearch = scope.maxWidth - reservedWidth < 112.dp
        Row(
            Modifier.fillMaxWidth().height(S.xxxl),
            horizontalArrangement = Arrangement.spacedBy(S.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While editing, a close button takes the leading slot even when onBack is null, so
            // there is always a way to leave search.
            if (editing.value) {
                MusicToolButton(
                    Ink.back,
                    stringResource(R.string.common_close),
                    "music-search-close",
                    onClick = { closeSearch(focusManager, keyboard, editing) },
                )
            } else if (onBack != null) {
                MusicToolButton(Ink.back, stringResource(R.string.mobile_gymBack), "music-back", onClick = onBack)
            }
            // Editing overrides compact mode: once editing is true the full text field is shown
            // even on a narrow row.
            if (compactSearch && !editing.value) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    MusicToolButton(
                        Ink.search,
                        searchLabel,
                        "music-search-open",
                        onClick = { editing.value = true },
                    )
                    // Only while the field is collapsed, this dot marks that the query is not
                    // blank.
                    if (query.isNotBlank()) Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(S.xs)
                            .size(S.sm)
                            .clip(Radii.round)
                            .background(C.blue),
                    )
                }
            } else {
                // Focusing the field sets editing to true, so tapping it in the wide layout enters
                // edit mode. The IME search action passes the focus manager, keyboard and editing
                // state to closeSearch, the same call the close button makes.
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier
                        .weight(1f)
                        .height(S.xxxl)
                        .focusRequester(focus)
                        .onFocusChanged { if (it.isFocused) editing.value = true }
                        .semantics { contentDescription = searchLabel }.testTag("music-search-input")
                        .clip(Radii.pill)
                        .background(C.raise, RectangleShape)
                        .border(1.5.dp, C.edge, Radii.pill)
                        .padding(horizontal = S.sm),
                    singleLine = true,
                    textStyle = Txt.sm.copy(color = C.ink),
                    cursorBrush = SolidColor(C.accent),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        closeSearch(
                            focusManager,
                            keyboard,
                            editing
                        )
                    }),
                ) { inner ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // BasicTextField expects its decoration box to place the inner text field
                        // once; here it is handed to MusicToolbarSearchContent as a lambda.
                        MusicToolbarSearchContent(query, searchLabel, { inner() })
                    }
                }
            }
            // In edit mode all other actions give way to a clear button. It is disabled on an
            // empty query, and it clears through onQueryChange("") without changing editing.
            if (editing.value) {
                MusicToolButton(
                    Ink.close,
                    stringResource(R.string.mobile_navClear),
                    "music-search-clear",
                    enabled = query.isNotEmpty(),
                    onClick = { onQueryChange("") },
                )
            } else {
                onShare?.let { MusicToolButton(Ink.share, shareLabel, "music-share", onClick = it) }
                // These three buttons match the 3 that actionCount reserves for hasTracks.
                if (hasTracks) {
                    MusicToolButton(
                        Ink.play,
                        stringResource(R.string.mobile_playPlayAll),
                        "music-play-all",
                        onClick = onPlayAll,
                    )
                    MusicToolButton(
                        Ink.shuffle,
                        stringResource(R.string.mobile_playShuffle),
                        "music-shuffle",
                        onClick = onShuffle,
                    )
                    // missingOffline picks the state. For example, 4 gives the download icon, an
                    // enabled button and a badge of 4. A value of 0 or less gives the downloaded
                    // icon and label, a disabled button and a null badge.
                    MusicToolButton(
                        icon = if (missingOffline > 0) Ink.download else Ink.taskAlt,
                        label = stringResource(
                            if (missingOffline > 0) R.string.mobile_playDownload else R.string.mobile_playDownloaded
                        ),
                        tag = "music-offline",
                        enabled = missingOffline > 0,
                        badge = missingOffline.takeIf { it > 0 },
                        onClick = onDownloadOffline,
                    )
                }
            }
        }
  }
}

/** Leaves search mode: focus and keyboard go, editing ends, and the query stays as typed. */
internal fun closeSearch(focusManager: FocusManager, keyboard: SoftwareKeyboardController?, editing: MutableState<Boolean>) {
    focusManager.clearFocus()
    keyboard?.hide()
    editing.value = false
}
