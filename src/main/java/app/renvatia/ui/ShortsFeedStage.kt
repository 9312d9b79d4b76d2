/*
 * Renders the full-screen vertical short-video viewer: a pager whose pages share one ExoPlayer,
 * overlaid with gradient scrims, a top bar, a right-hand action rail and a bottom caption block.
 * All state is hoisted. The caller passes MutableState holders for the item list, the mute flag,
 * the status note and the share, chat, caption and delete flags, and the rail buttons only write
 * to those holders or launch shortsAction in the caller's scope. Every overlay describes the short
 * at the pager's current page, so a swipe recomposes the chrome for the new item. The item list
 * must not be empty.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.renvatia.core.design.R
import app.renvatia.net.LocalDay
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.StoriesApi
import app.renvatia.ui.kit.FullScreenLayer
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The vertical swipe stage of the feed: the pager plus the floating shelf/caption chrome. */
@Composable
private fun ShortsFeedStage(
  pager: androidx.compose.foundation.pager.PagerState,
  items: MutableState<List<StoriesApi.Short>>,
  player: ExoPlayer,
  muted: MutableState<Boolean>,
  onClose: () -> Unit,
  scope: kotlinx.coroutines.CoroutineScope,
  ctx: android.content.Context,
  onChanged: () -> Unit,
  note: MutableState<String?>,
  shareOpen: MutableState<Boolean>,
  chatFor: MutableState<StoriesApi.Short?>,
  captionOpen: MutableState<Boolean>,
  deleteOpen: MutableState<Boolean>,
) {
  val stage = C.stage
  // Picks the short shown under the overlays, and coerceIn clamps a stale currentPage after the
  // list shrinks: page 5 with 5 items resolves to index 4. With an empty list the range 0..-1 is
  // empty and coerceIn throws, hence the non-empty requirement.
  val s = items.value[pager.currentPage.coerceIn(0, items.value.size - 1)]
  // Visibility is compared to the exact string "public", so any other value, including null,
  // counts as private for the rail icon, its label and the meta line.
  val isPublic = s.visibility == "public"
  Box(Modifier.fillMaxSize().background(stage)) {
    // Keys pages by short id so page state follows its item when the list changes.
    // beyondViewportPageCount = 1 composes one neighbour page on each side ahead of a swipe.
    VerticalPager(
      state = pager,
      modifier = Modifier.fillMaxSize(),
      beyondViewportPageCount = 1,
      key = { items.value[it].id },
    ) { page ->
      ShortsPage(
        page = page,
        player = player,
        pager = pager,
        items = items,
        muted = muted,
      )
    }
    // Top chrome: close, title, original download and position.
    Box(
      Modifier
        .align(Alignment.TopCenter)
        .fillMaxWidth()
        .height(120.dp)
        .background(
          Brush.verticalGradient(
            listOf(
              stage.copy(alpha = .55f),
              Color.Transparent,
            ),
          ),
        ),
    )
    // The bottom scrim is taller and darker than the top one (alpha .7 against .55), so the
    // caption and rail text stay readable over bright video.
    Box(
      Modifier
        .align(Alignment.BottomCenter)
        .fillMaxWidth()
        .height(260.dp)
        .background(
          Brush.verticalGradient(
            listOf(
              Color.Transparent,
              stage.copy(alpha = .7f),
            ),
          ),
        ),
    )
    // This row is drawn after both scrims, so it sits above them in the Box stacking order.
    Row(
      Modifier
        .fillMaxWidth()
        .statusBarsPadding()
        .padding(horizontal = S.xs, vertical = S.xs),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
    ) {
      IconButton(onClick = onClose) {
        Icon(
          Ink.close,
          contentDescription = null,
          tint = C.onBlue,
        )
      }
      // weight(1f) gives the title the leftover width, which pushes the download button and the
      // counter to the right edge.
      Text(
        stringResource(R.string.nav_clips),
        modifier = Modifier.weight(1f),
        color = C.onBlue,
        style = Txt.body,
        fontWeight = FontWeight.SemiBold,
      )
      // Gets the current short's fileId, so it follows the page on every swipe. The counter after
      // it is one-based: currentPage 3 of 10 items reads 4 / 10.
      OriginalDownloadButton(s.fileId, compact = true)
      // Position counter.
      Text(
        "${pager.currentPage + 1} / ${items.value.size}",
        modifier =
          Modifier
            .padding(start = 0.dp, end = S.md)
            .background(stage.copy(alpha = .35f), CircleShape)
            .padding(horizontal = S.sm, vertical = 4.dp),
        color = C.onBlue.copy(alpha = .85f),
        style = Txt.xs,
      )
    }
    // Right shelf action rail, inset above the system gesture bar.
    Column(
      Modifier
        .align(Alignment.BottomEnd)
        .navigationBarsPadding()
        .padding(end = S.sm, bottom = 96.dp),
      verticalArrangement = Arrangement.spacedBy(S.md),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // Captures s and isPublic as they were at this composition and runs shortsAction in the
      // caller's scope, handing it items, note and onChanged.
      SideAction(
        if (isPublic) Ink.public else Ink.lock,
        if (isPublic) stringResource(R.string.mobile_published) else stringResource(R.string.mobile_private),
      ) { scope.launch { shortsAction(ctx, s, isPublic, onChanged, items, note) } }
      // Each of these rail buttons only sets a shared flag, and acting on it is left to whoever
      // holds the state.
      SideAction(Ink.share, stringResource(R.string.year_share)) {
        shareOpen.value = true
      }
      SideAction(Ink.send, stringResource(R.string.chat_sendToChat)) {
        // Stores the current short itself rather than a boolean, so the holder knows which item
        // was chosen.
        chatFor.value = s
      }
      SideAction(Ink.edit, stringResource(R.string.common_edit)) {
        captionOpen.value = true
      }
      // Passes null as the label, so the mute toggle has no text, and flipping muted is all it
      // does here.
      SideAction(
        if (muted.value) Ink.volumeOff else Ink.volume,
        null,
      ) { muted.value = !muted.value }
      SideAction(Ink.delete, stringResource(R.string.common_delete)) {
        deleteOpen.value = true
      }
    }
    // Author row, caption and meta line over the bottom scrim.
    Column(
      Modifier
        .align(Alignment.BottomStart)
        .navigationBarsPadding()
        .padding(start = S.md, end = 88.dp, bottom = 28.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // remember without keys reads the account and the avatar URL once, when this block enters
      // composition. Later changes are not seen until it leaves and re-enters.
      val acc = remember { RenvaTiaAuth.account(ctx) }
      val avatar = remember { RenvaTiaAuth.avatarUrl(ctx) }
      // Creator row: circular avatar (profile photo, or an initial
      // fallback on the blue) + @handle.
      Row(Modifier.padding(bottom = S.xs), verticalAlignment = Alignment.CenterVertically) {
        Box(
          Modifier.size(32.dp).clip(CircleShape).background(C.blue),
          contentAlignment = Alignment.Center,
        ) {
          // A non-null avatar URL wins. Otherwise the first character of the account label is
          // shown uppercased, and a null account or label leaves the blue circle empty.
          when {
            avatar != null ->
              AsyncImage(
                model = avatar,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
              )
            else ->
              Text(
                acc?.label?.take(1)?.uppercase().orEmpty(),
                color = C.onBlue,
                style = Txt.sm,
                fontWeight = FontWeight.Bold,
              )
          }
        }
        Spacer(Modifier.width(S.sm))
        // A null account or handle renders as a bare "@".
        Text("@" + (acc?.handle ?: ""), color = C.onBlue, style = Txt.sm, fontWeight = FontWeight.Bold)
      }
      // Keyed on s.id, so swiping to another short collapses the caption again.
      var expanded by remember(s.id) { mutableStateOf(false) }
      // A null or blank caption renders nothing. Tapping toggles between 2 and 12 lines, with an
      // ellipsis past the limit.
      s.caption?.takeIf { it.isNotBlank() }?.let { cap ->
        Text(
          cap,
          modifier = Modifier.clickable { expanded = !expanded },
          color = C.onBlue,
          style = Txt.sm,
          overflow = TextOverflow.Ellipsis,
          maxLines = if (expanded) 12 else 2,
        )
      }
      // Joins the local day of takenAt, the view count passed through compact and the visibility
      // label with " · " separators.
      Text(
        LocalDay.of(ctx, s.takenAt) +
          " · " + stringResource(R.string.mobile_shViews, compact(s.views)) +
          " · " + (if (isPublic) stringResource(R.string.mobile_published) else stringResource(R.string.mobile_private)),
        color = C.onBlue.copy(alpha = .75f),
        style = Txt.xs,
      )
      // Shows whatever note holds in yellow below the meta line, and null hides it.
      note.value?.let { Text(it, color = C.yellow, style = Txt.xs) }
    }
  }
}

/**
 * The clips feed over the screen: [feed] from [start], one shared player for the clip in view (a
 * clip counts a view when it starts), and the rail's share, send, caption and delete dialogs;
 * [onChanged] runs after a clip changed.
 */
@Composable
fun ShortsFeed(feed: List<StoriesApi.Short>, start: Int, onClose: () -> Unit, onChanged: () -> Unit) {
  if (feed.isEmpty()) { onClose(); return }
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()
  val items = remember { mutableStateOf(feed) }
  val pager = rememberPagerState(start.coerceIn(0, feed.size - 1)) { items.value.size }
  val player = remember { ExoPlayer.Builder(ctx).build().apply { repeatMode = Player.REPEAT_MODE_ONE } }
  DisposableEffect(player) { onDispose { player.release() } }
  val muted = remember { mutableStateOf(false) }
  val note = remember { mutableStateOf<String?>(null) }
  val shareOpen = remember { mutableStateOf(false) }
  val chatFor = remember { mutableStateOf<StoriesApi.Short?>(null) }
  val captionOpen = remember { mutableStateOf(false) }
  val deleteOpen = remember { mutableStateOf(false) }
  FullScreenLayer(onClose) {
    ShortsFeedStage(pager, items, player, muted, onClose, scope, ctx, onChanged, note, shareOpen, chatFor, captionOpen, deleteOpen)
  }
  val s = items.value.getOrNull(pager.currentPage) ?: return
  if (shareOpen.value) ShareDialog({ shareOpen.value = false }) { handle, message ->
    scope.launch {
      note.value = runCatching { StoriesApi.share(ctx, s.id, true, handle.trim().removePrefix("@"), message) }
        .fold({ ctx.getString(R.string.shares_sent, handle.trim().removePrefix("@")) }, { it.message })
      shareOpen.value = false
    }
  }
  chatFor.value?.let { c -> SendToChatSheet("video", c.fileId, c.caption?.takeIf { it.isNotBlank() }, c.thumbUrl) { chatFor.value = null } }
  if (captionOpen.value) {
    val caption = remember(s.id) { mutableStateOf(s.caption.orEmpty()) }
    AlertDialog(
      onDismissRequest = { captionOpen.value = false },
      confirmButton = {
        TextButton(onClick = {
          scope.launch {
            runCatching { StoriesApi.setCaption(ctx, s.id, true, caption.value) }
              .onSuccess {
                items.value = items.value.map { if (it.id == s.id) it.copy(caption = caption.value.ifBlank { null }) else it }
                onChanged()
              }.onFailure { note.value = it.message }
            captionOpen.value = false
          }
        }) { Text(stringResource(R.string.common_save)) }
      },
      dismissButton = { TextButton(onClick = { captionOpen.value = false }) { Text(stringResource(R.string.common_cancel)) } },
      text = { ThemedTextField(caption.value, { caption.value = it }, Modifier.fillMaxWidth(), maxLines = 4) },
    )
  }
  if (deleteOpen.value) {
    AlertDialog(
      onDismissRequest = { deleteOpen.value = false },
      confirmButton = {
        TextButton(onClick = {
          scope.launch {
            deleteOpen.value = false
            runCatching { StoriesApi.delete(ctx, s.id, true) }
              .onSuccess {
                items.value = items.value.filter { it.id != s.id }
                onChanged()
                if (items.value.isEmpty()) onClose()
              }.onFailure { note.value = it.message }
          }
        }) { Text(stringResource(R.string.common_delete)) }
      },
      dismissButton = { TextButton(onClick = { deleteOpen.value = false }) { Text(stringResource(R.string.common_cancel)) } },
      text = { Text(stringResource(R.string.common_delete) + "?") },
    )
  }
}

/**
 * One page of the feed: the clip's picture, and while it is the page in view the shared [player]
 * playing it (sound off while [muted]); its start counts a view.
 */
@Composable
private fun ShortsPage(
  page: Int,
  player: ExoPlayer,
  pager: PagerState,
  items: MutableState<List<StoriesApi.Short>>,
  muted: MutableState<Boolean>,
) {
  val ctx = LocalContext.current
  val s = items.value.getOrNull(page) ?: return
  Box(Modifier.fillMaxSize()) {
    s.thumbUrl?.let { AsyncImage(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    if (page == pager.settledPage) {
      LaunchedEffect(s.id) {
        player.setMediaItem(MediaItem.fromUri(s.videoUrl))
        player.prepare()
        player.play()
        StoriesApi.viewShort(ctx, s.id)
      }
      LaunchedEffect(muted.value) { player.volume = if (muted.value) 0f else 1f }
      AndroidView({ PlayerView(it).apply { useController = false; this.player = player } }, Modifier.fillMaxSize(), onRelease = { it.player = null })
    }
  }
}

/** A button of the feed's action rail: an icon in a dark disc, with its [label] under it. */
@Composable
private fun SideAction(icon: ImageVector, label: String?, onClick: () -> Unit) {
  Column(Modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
    Box(Modifier.size(44.dp).clip(CircleShape).background(C.navy.copy(alpha = .45f)), contentAlignment = Alignment.Center) {
      Icon(icon, label, tint = C.onBlue, modifier = Modifier.size(24.dp))
    }
    label?.let { Text(it, color = C.onBlue, style = Txt.xs) }
  }
}

/** Publishes clip [s] or makes it private again ([isPublic] is how it stands); [note] tells a failure. */
suspend fun shortsAction(
  ctx: Context,
  s: StoriesApi.Short,
  isPublic: Boolean,
  onChanged: () -> Unit,
  items: MutableState<List<StoriesApi.Short>>,
  note: MutableState<String?>,
) {
  runCatching { StoriesApi.setVisibility(ctx, s.id, true, !isPublic) }
    .onSuccess {
      items.value = items.value.map { if (it.id == s.id) it.copy(visibility = if (isPublic) "private" else "public") else it }
      note.value = null
      onChanged()
    }.onFailure { note.value = it.message }
}

