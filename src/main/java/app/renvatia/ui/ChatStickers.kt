/*
 * Renders chat stickers: sticker messages as bare images, the composer toggle, and a picker panel
 * shown in a modal bottom sheet. StickerSheet keeps the chosen set id and passes it down to
 * StickerPanel, which gets tab taps back through onTab. StickerPanel starts from the catalog's
 * cached sets or FALLBACK_SETS, then swaps in the loaded list. StickerPanelContent draws whatever
 * list it is given, so it can be driven directly without the catalog. Every image address is built
 * from a set id and a sticker name, either by stickerUrl or by a set's own url.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.ChatApi
import app.renvatia.ui.kit.chunky
import coil.compose.AsyncImage

/**
 * Bundled sticker sets, shown until [StickerCatalog] has loaded the real ones.
 */
internal val FALLBACK_SETS = listOf(
    StickerSet(
        "cat", "stickers/cat/{name}.webp",
        listOf(
            "hello", "love", "laugh", "cry", "angry", "sleepy", "thumbs", "thanks",
            "sorry", "ok", "party", "hungry", "coffee", "ride", "shock", "hug",
        ),
    ),
    StickerSet(
        "hacker", "stickers/hacker/{name}.webp",
        listOf(
            "work", "hello", "love", "laugh", "cry", "angry", "sleepy", "thumbs",
            "thanks", "sorry", "ok", "party", "hungry", "coffee", "shock", "hug",
        ),
    ),
    StickerSet(
        "dev", "stickers/dev/{name}.webp",
        listOf(
            "thumbs", "hello", "love", "laugh", "cry", "angry", "sleepy", "thanks",
            "sorry", "ok", "party", "hungry", "coffee", "ride", "shock", "hug",
        ),
    ),
    StickerSet(
        "nurse", "stickers/nurse/{name}.webp",
        listOf(
            "hello", "love", "laugh", "cry", "angry", "sleepy", "thumbs", "thanks",
            "sorry", "ok", "party", "hungry", "coffee", "ride", "shock", "hug",
        ),
    ),
    StickerSet(
        "white-cat", "stickers/white-cat/{name}.webp",
        listOf(
            "hello", "love", "laugh", "cry", "angry", "sleepy", "thumbs", "thanks",
            "sorry", "ok", "party", "hungry", "coffee", "ride", "shock", "hug",
        ),
    ),
)

/** A sticker message, drawn as the bare image. */
@Composable
fun StickerImage(m: ChatApi.Message) {
    // The sticker data lives under the "sticker" key of the message meta; when that object is
    // absent, s is null and both fields below become empty strings.
    val s = m.meta.optJSONObject("sticker")
    val name = s?.optString("name").orEmpty()
    // A message without a "set" field gets a blank set, which stickerUrl sends to the legacy PNG
    // branch.
    val set = s?.optString("set").orEmpty()
    AsyncImage(
        model = stickerUrl(set, name),
        contentDescription = name,
        modifier = Modifier.size(128.dp),
    )
}

/** Inline toggle in the composer row. */
@Composable
fun StickerToggle(selected: Boolean, onClick: () -> Unit) {
    // While the panel is open the button shows the collapse icon, so the same button reads as
    // "close" in that state.
    val icon = if (selected) Ink.expandMore else Ink.emoji
    val label = stringResource(R.string.chat_stickers)
    // The selected flag is also exposed in semantics, so accessibility services report the toggle
    // as on or off.
    ChatIconButton(
        icon,
        label,
        C.iconTone,
        Modifier.semantics { this.selected = selected },
        onClick,
    )
}

/**
 * Loads the sticker catalog once; until it arrives the cached sets, or the
 * bundled fallback, are shown.
 */
@Composable
fun StickerPanel(
    setId: String?,
    onTab: (String) -> Unit,
    onClose: () -> Unit,
    onPick: (String, String) -> Unit,
) {
    val context = LocalContext.current
    // remember keeps the loaded list across recompositions; the initial value avoids an empty
    // panel while the catalog is loading.
    var sets by remember { mutableStateOf(StickerCatalog.sets ?: FALLBACK_SETS) }
    // Keyed to Unit, so the load runs once each time the panel enters composition and not on
    // recomposition; the result replaces sets whatever it holds.
    LaunchedEffect(Unit) { sets = StickerCatalog.load(context) }
    StickerPanelContent(
        sets = sets, setId = setId, onTab = onTab, onClose = onClose, onPick = onPick,
    )
}

/**
 * Renders the given sets: a tab strip of set thumbnails and a close button
 * over one 4-column grid of the selected set. Falls back to the first set
 * when [setId] matches none; draws nothing for an empty list.
 */
@Composable
fun StickerPanelContent(
    sets: List<StickerSet>,
    setId: String?,
    onTab: (String) -> Unit,
    onClose: () -> Unit,
    onPick: (String, String) -> Unit,
) {
    // Returning early also keeps sets.first() below from throwing on an empty list.
    if (sets.isEmpty()) return
    // A null or unknown setId falls back to the first set. For example, with FALLBACK_SETS, null
    // selects "cat" and "dev" selects "dev".
    val set = sets.find { it.id == setId } ?: sets.first()
    // The same label as the toggle, reused as the pane title in semantics.
    val panelDesc = stringResource(R.string.chat_stickers)
    // 28% of the screen height, clamped to 96..240dp.
    val gridHeight = (LocalConfiguration.current.screenHeightDp * 0.28f).dp
        .coerceIn(96.dp, 240.dp)
    // Keyed to set.id so switching tabs lands at the top.
    val gridState = remember(set.id) { LazyGridState() }
    // The panel fills the width; its height is the tab row plus the fixed grid height computed
    // above.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(C.surface)
            // Keeps the bottom of the panel clear of the navigation bar.
            .navigationBarsPadding()
            .testTag("sticker-panel")
            // Announced as a pane to accessibility services.
            .semantics { paneTitle = panelDesc },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The tab strip takes all width left over by weight(1f), so the 44dp close button always
        // stays visible at the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Horizontal scroll lets any number of sets fit without shrinking tabs. Each set must
            // have at least one name, since its tab uses names.first().
            Row(
                modifier = Modifier
                    .weight(1f)
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = S.sm, vertical = S.xs),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(S.xs),
            ) {
                // Each tab shows the first sticker of its set.
                sets.forEach { s ->
                    val active = s.id == set.id
                    // The active tab is drawn pressed, with the stronger border.
                    AsyncImage(
                        model = s.url(s.names.first()),
                        contentDescription = s.id,
                        modifier = Modifier
                            .size(48.dp)
                            .testTag("sticker-set-${s.id}")
                            .semantics { selected = active }
                            .chunky(
                                radius = 14.dp,
                                surface = if (active) C.hover else C.surface,
                                lip = if (active) 1.dp else 3.dp,
                                border = if (active) C.borderStrong else C.border,
                                onClick = { onTab(s.id) },
                            )
                            .padding(6.dp),
                    )
                }
            }
            // Tapping here runs onClose; in StickerSheet that dismisses the sheet.
            IconButton(onClick = onClose, modifier = Modifier.size(44.dp)) {
                androidx.compose.material3.Icon(Ink.close, stringResource(R.string.common_cancel))
            }
        }
        // One lazy grid for the selected set; only visible cells are composed.
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier
                .fillMaxWidth()
                .height(gridHeight)
                .background(C.bg)
                .testTag("sticker-grid"),
            state = gridState,
            contentPadding = PaddingValues(S.sm),
            verticalArrangement = Arrangement.spacedBy(S.xs),
            horizontalArrangement = Arrangement.spacedBy(S.xs),
        ) {
            // Keys join set id and name, e.g. "cat:hello". Names within a set must be distinct,
            // because lazy grid keys must be unique. Including the set id also keeps items from
            // different sets apart.
            items(set.names.size, key = { i -> set.id + ":" + set.names[i] }) { i ->
                val name = set.names[i]
                // Tapping a cell reports the set id and sticker name to onPick.
                AsyncImage(
                    model = set.url(name),
                    contentDescription = name,
                    modifier = Modifier.clickable { onPick(set.id, name) },
                )
            }
        }
    }
}

/** Modal bottom sheet holding the sticker panel for a conversation. */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun StickerSheet(convId: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Selected set, remembered only while this sheet is shown.
    var setId by rememberSaveable { mutableStateOf<String?>(null) }
    // Swiping down or tapping the scrim calls onDismiss, the same callback used by the close
    // button and by picking.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = C.bg,
        contentColor = C.ink,
    ) {
        // Tab taps update setId here, and the new value flows back into the panel. Picking a
        // sticker sends it to the conversation and dismisses the sheet.
        StickerPanel(
            setId = setId,
            onTab = { setId = it },
            onClose = onDismiss,
            onPick = { set, name ->
                chatRepository.sendMessage(context, convId, org.json.JSONObject().put("kind", "sticker")
                    .put("meta", org.json.JSONObject().put("sticker", org.json.JSONObject().put("set", set).put("name", name))))
                onDismiss()
            },
        )
    }
}

/** Image URL of a sticker; a blank set or "1ife" means the legacy PNG stickers. */
fun stickerUrl(set: String, name: String): String {
    val base = "https://stickers.example/graphics/"
    // The branch depends only on the set id. For example, ("cat", "hello") gives base +
    // "stickers/cat/hello.webp", while ("", "hello") gives base + "sticker-hello.png".
    return when {
        // Legacy stickers live flat under the base, with the name wrapped as "sticker-<name>.png"
        // and no set folder.
        set.isBlank() || set == "1ife" -> base + "sticker-$name.png"
        else -> base + "stickers/$set/$name.webp"
    }
}
