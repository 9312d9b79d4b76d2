/*
 * Draws the heading and action toolbar for a music list in Compose. MusicListHeading shows a
 * title, an optional shared-by badge and an overflow menu. MusicToolbar either hands its actions
 * to the workspace host or draws its own row of tool buttons, built from the private
 * MusicToolButton, with a search field that opens in place. The searching flag drives focus, the
 * keyboard, the back gesture and which slots appear, and closing the search leaves the query text
 * as it is.
 */
package app.renvatia.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.ui.kit.fieldColors
import app.renvatia.core.design.R

@Composable
fun MusicListHeading(
    title: String,
    sharedBy: String?,
    onMore: (() -> Unit)?,
    moveLabel: String,
    onMove: (() -> Unit)?,
) {
    // Plain remember, so an open menu is not restored after the activity is recreated.
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().testTag("music-list-heading"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both this title and the optional badge carry weight(1f), so when a badge is present they
        // split the free width equally and each ellipsizes on its own.
        Text(
            title,
            color = C.ink,
            style = Txt.sm,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).padding(vertical = S.sm),
        )
        // The badge appears only for a non-null sharedBy, which is passed as the format argument
        // of the string resource.
        sharedBy?.let {
            Text(
                stringResource(R.string.mobile_playSharedBadge, it),
                color = C.muted,
                style = Txt.xs,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier =
                    Modifier.weight(1f).padding(start = S.sm)
                        .border(1.dp, C.border, Radii.sm).padding(S.xs),
            )
        }
        // The menu button appears when either callback is given.
        if (onMore != null || onMove != null) {
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(
                    { if (onMove != null) menuOpen = true else onMore?.invoke() },
                    Modifier.size(S.xxxl).testTag("music-list-menu"),
                ) {
                    Icon(Ink.more, null)
                }
                // Only onMove adds an entry here, labelled with moveLabel.
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    onMove?.let {
                        // The menu is closed before the callback runs, so it does not stay open if
                        // the callback changes the screen.
                        DropdownMenuItem(
                            text = { Text(moveLabel) },
                            onClick = {
                                menuOpen = false
                                it()
                            },
                            modifier = Modifier.testTag("music-move-list"),
                        )
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MusicToolButton(
    icon: ImageVector,
    label: String,
    tag: String,
    enabled: Boolean = true,
    badge: Int? = null,
    onClick: () -> Unit,
) {
    // Every tool button carries a plain tooltip whose text is the same label given to the icon as
    // its content description.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(label) } },
        state = rememberTooltipState(),
    ) {
        // The clip comes before the background and border so the filled background is cut to the
        // round shape. When C.style.terminal is set the button gets no background or border.
        IconButton(
            onClick,
            Modifier.size(S.xxxl).testTag(tag).clip(Radii.round)
                .then(
                    if (!C.style.terminal) Modifier.background(C.cardSoft, RectangleShape).border(1.dp, C.border, Radii.round)
                    else Modifier
                ),
            enabled,
        ) {
            // A null badge draws the bare icon. Any non-null value, zero included, is drawn as a
            // number, so callers pass null to hide it.
            if (badge != null) {
                BadgedBox(badge = { Badge { Text("$badge") } }) {
                    Icon(icon, label)
                }
            } else {
                Icon(icon, label)
            }
        }
    }
}

/**
 * Takes the query as hoisted state: the field shows query and reports edits through onQueryChange,
 * so the caller owns the text.
 */
@Composable
fun MusicToolbar(
    query: String,
    onQueryChange: (String) -> Unit,
    onClose: (() -> Unit)?,
    onShare: (() -> Unit)?,
    shareLabel: String,
    isShared: Boolean,
    offlineCount: Int,
    onPlayAll: () -> Unit,
    onShuffle: () -> Unit,
    onDownloadOffline: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Inside a workspace the host draws the toolbar from these actions.
    LocalWorkspacePresentation.current?.let { workspace ->
        workspace.Toolbar(
            query = query,
            onQueryChange = onQueryChange,
            placeholder = stringResource(R.string.mobile_playSearch),
            actions = listOfNotNull(
                onShare?.let { WorkspaceAction("music-share", shareLabel, Ink.share, onClick = it) },
                WorkspaceAction("music-play-all", stringResource(R.string.mobile_playPlayAll), Ink.play, isShared, onPlayAll),
                WorkspaceAction("music-shuffle", stringResource(R.string.mobile_playShuffle), Ink.shuffle, isShared, onShuffle),
                WorkspaceAction("music-offline", stringResource(R.string.mobile_playOffline), Ink.download, offlineCount > 0, onDownloadOffline),
            ),
            onClose = onClose,
        )
        // The early return skips all local search state below, so the host alone decides how
        // search and close behave.
        return
    }
    // rememberSaveable keeps the search open across configuration changes, while the
    // FocusRequester below is recreated with the composition.
    var searching by rememberSaveable { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val searchPlaceholder = stringResource(R.string.mobile_playSearch)
    // Clears focus and hides the keyboard before leaving search mode. The query is not reset, so
    // the list stays filtered after the field closes.
    fun closeSearch() {
        focusManager.clearFocus()
        keyboard?.hide()
        searching = false
    }
    // Enabled only while searching, so a back gesture first closes the search and only then
    // reaches the rest of the app.
    BackHandler(enabled = searching) { closeSearch() }
    // Keyed on searching, so it runs after the recomposition that set the flag, and it asks for
    // focus and shows the keyboard only on the change to true.
    LaunchedEffect(searching) {
        if (searching) {
            focusRequester.requestFocus()
            keyboard?.show()
        }
    }
    BoxWithConstraints(
        modifier =
            modifier.fillMaxWidth().padding(horizontal = S.xs, vertical = S.xs).testTag("music-toolbar"),
    ) {
        // The full row with the field is kept at every width, so searching always shows the
        // field; the LazyRow scrolls sideways on narrow layouts.
        val collapseSearch = false
        AnimatedContent(
            targetState = collapseSearch,
            modifier = Modifier.fillMaxWidth(),
            label = "music-toolbar-search",
        ) { iconOnly ->
            if (iconOnly) {
                // The collapsed button only sets searching to true.
                MusicToolButton(Ink.search, searchPlaceholder, "music-search-open", true, null) { searching = true }
            } else {
                // A LazyRow lets the fixed 240 dp field and the buttons scroll sideways when they
                // do not fit.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(S.xs)) {
                    item {
                        // The first slot switches between a back button that calls closeSearch and
                        // a search button that opens the field.
                        if (searching) {
                            MusicToolButton(Ink.back, stringResource(R.string.mobile_userBack), "music-search-close", true, null) { closeSearch() }
                        } else {
                            MusicToolButton(Ink.search, searchPlaceholder, "music-search-open", true, null) { searching = true }
                        }
                    }
                    item {
                        if (searching) {
                            // Both branches share the same width, height, focus requester and test
                            // tag, so focus and tests work whichever style is active.
                            if (C.style.terminal) {
                                // AppTextField is used when C.style.terminal is set, with no
                                // leading icon.
                                AppTextField(
                                    query,
                                    onQueryChange,
                                    singleLine = true,
                                    placeholder = { Text(searchPlaceholder) },
                                    leadingIcon =
                                        null,
                                    trailingIcon =
                                        {
                                            IconButton(
                                                onClick = { if (query.isNotEmpty()) onQueryChange("") else closeSearch() },
                                                modifier = Modifier.size(S.xxxl),
                                            ) {
                                                // The close icon does double duty: when query is
                                                // "abc" a tap clears it to "", and a second tap on
                                                // the empty field calls closeSearch.
                                                Icon(
                                                    Ink.close,
                                                    stringResource(R.string.mobile_playClearSearch),
                                                )
                                            }
                                        },
                                    modifier =
                                        Modifier.width(240.dp)
                                            .height(S.xxxl)
                                            .focusRequester(focusRequester)
                                            .testTag("music-search"),
                                )
                            } else {
                                // The empty leadingIcon lambda still fills the leading slot, so
                                // the text keeps the same start padding as a field with an icon.
                                TextField(
                                    query,
                                    onQueryChange,
                                    singleLine = true,
                                    leadingIcon = {},
                                    trailingIcon =
                                        {
                                            IconButton(
                                                onClick = { if (query.isNotEmpty()) onQueryChange("") else closeSearch() },
                                                modifier = Modifier.size(S.xxxl),
                                            ) {
                                                // Same clear-then-close behaviour as the other
                                                // branch.
                                                Icon(
                                                    Ink.close,
                                                    stringResource(R.string.mobile_playClearSearch),
                                                )
                                            }
                                        },
                                    modifier =
                                        Modifier.width(240.dp)
                                            .height(S.xxxl)
                                            .focusRequester(focusRequester)
                                            .testTag("music-search"),
                                    colors =
                                        TextFieldDefaults.colors(
                                            focusedContainerColor = C.card,
                                            unfocusedContainerColor = C.card,
                                            focusedIndicatorColor = Color.Transparent,
                                            unfocusedIndicatorColor = Color.Transparent,
                                            focusedTextColor = C.ink,
                                            unfocusedTextColor = C.ink,
                                            focusedPlaceholderColor = C.muted,
                                            unfocusedPlaceholderColor = C.muted,
                                            focusedLeadingIconColor = C.muted,
                                            unfocusedLeadingIconColor = C.muted,
                                        ),
                                    shape = Radii.sm,
                                )
                            }
                        } else {
                            // While searching, the field takes this slot and the share button is
                            // hidden. Outside search it appears only when onShare is given.
                            onShare?.let {
                                MusicToolButton(Ink.share, shareLabel, "music-share", true, null, it)
                            }
                        }
                    }
                    // Play all and shuffle are enabled only while isShared is true, matching the
                    // workspace actions above.
                    item {
                        MusicToolButton(
                            Ink.play,
                            stringResource(R.string.mobile_playPlayAll),
                            "music-play-all",
                            isShared,
                            null,
                            onPlayAll,
                        )
                    }
                    item {
                        MusicToolButton(
                            Ink.shuffle,
                            stringResource(R.string.mobile_playShuffle),
                            "music-shuffle",
                            isShared,
                            null,
                            onShuffle,
                        )
                    }
                    // takeIf turns a zero count into null, so 0 gives a disabled button with no
                    // badge, while 3 enables it and shows a badge reading 3.
                    item {
                        MusicToolButton(
                            Ink.download,
                            stringResource(R.string.mobile_playOffline),
                            "music-offline",
                            offlineCount > 0,
                            offlineCount.takeIf { it > 0 },
                            onDownloadOffline,
                        )
                    }
                }
            }
        }
    }
}

/** The app's themed text field (the terminal style's search field). */
@Composable
internal fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    singleLine: Boolean = false,
    placeholder: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
) = OutlinedTextField(
    value, onValueChange, modifier, textStyle = Txt.sm, placeholder = placeholder, leadingIcon = leadingIcon,
    trailingIcon = trailingIcon, singleLine = singleLine, colors = fieldColors(), shape = Radii.sm,
)
