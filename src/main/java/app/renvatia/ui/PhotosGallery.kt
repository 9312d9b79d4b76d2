/*
 * Renders the photo gallery screen entirely from caller-owned MutableState values, reading them
 * for display and writing them back on taps instead of keeping local state. The head banner
 * appears only at the top level, when no album is given. Below it an optional error banner sits
 * above exactly one of three branches: a spinner, an empty state or the timeline. Timeline taps
 * toggle the selection set, or, depending on photoSide, set either the inspected id or the viewer
 * index.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.PhotosApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.EmptyState
import app.renvatia.ui.kit.GameLoading
import app.renvatia.ui.kit.ThemeArt

/** Photo gallery view: page head with upload and backup actions, then loading, empty or timeline content. */
@Composable
internal fun PhotosGallery(
  albumId: String?,
  workspace: WorkspacePresentation?,
  inspectedId: MutableState<String?>,
  photos: MutableState<List<PhotosApi.Photo>>,
  onUploadPhotos: () -> Unit,
  backupOpen: MutableState<Boolean>,
  error: MutableState<String?>,
  loading: MutableState<Boolean>,
  selected: MutableState<Set<String>>,
  photoSide: MutableState<Boolean>,
  viewer: MutableState<Int?>,
) {
  Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    // Inside an album (non-null albumId) the head is skipped, so the column starts with the error
    // banner or the content.
    if (albumId == null) {
      // Photos page head: themed art banner with title, photo count and action pills.
      // A fixed height inside a workspace, otherwise a fixed aspect ratio.
      Box(
        Modifier.fillMaxWidth()
          .padding(horizontal = S.md)
          .then(if (workspace != null) Modifier.height(104.dp) else Modifier.aspectRatio(1.648855f))
          .clip(Radii.lg)
      ) {
        // The 150dp start padding and end alignment keep the art in the right part of the box,
        // away from the title column drawn over its left side.
        ThemeArt(
          R.drawable.game_head_photos,
          Modifier.fillMaxSize().padding(start = 150.dp, top = S.sm, bottom = S.sm),
          alignment = Alignment.CenterEnd,
        )
        Column(Modifier.padding(S.md)) {
          Text(stringResource(R.string.mobile_phPhotos), style = Txt.h2, color = C.ink)
          // The count is the size of the whole photos list, so 12 photos shows "12 · " followed by
          // the timeline label.
          Text("${photos.value.size} · ${stringResource(R.string.mobile_phTimeline)}", style = Txt.sm, color = C.muted)
          // Upload and backup pills shown inline under the head.
          Row(Modifier.padding(top = S.sm), horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
            Text(
              stringResource(R.string.mobile_filesUploadPhotos),
              style = Txt.xs,
              color = C.onBlue,
              modifier = Modifier
                .background(C.blue, RectangleShape)
                .pressable(onClick = onUploadPhotos)
                .padding(horizontal = S.md, vertical = S.xs),
            )
            // This pill only ever sets backupOpen to true; nothing in this function resets it.
            Text(
              stringResource(R.string.mobile_phBackup),
              style = Txt.xs,
              color = C.ink,
              modifier = Modifier
                .background(C.surface, RectangleShape)
                .border(1.dp, C.border, RectangleShape)
                .pressable { backupOpen.value = true }
                .padding(horizontal = S.md, vertical = S.xs),
            )
          }
        }
      }
    }
    // Shown whenever error is non-null, independent of loading, so it can appear above the spinner
    // or above the photos.
    error.value?.let { e -> Banner(e, BannerTone.Danger) }
    if (loading.value) {
      // Loading is checked first, so photos already in the list stay hidden while it is true.
      Box(Modifier.fillMaxWidth().padding(S.xxl), contentAlignment = Alignment.Center) { GameLoading() }
    } else if (photos.value.isEmpty()) {
      EmptyState(R.drawable.empty_files_light, R.drawable.empty_files_dark, stringResource(R.string.mobile_filesEmpty), modifier = Modifier.padding(top = S.xl))
    } else {
      // onSelect builds a new set instead of mutating the old one, so the state write is observed;
      // with {a, b}, tapping b gives {a} and tapping c gives {a, b, c}.
      PhotosTimeline(photos.value, selected.value,
        onSelect = { id -> selected.value = if (selected.value.contains(id)) selected.value - id else selected.value + id },
        // In side mode a tap inspects the photo, otherwise it opens the viewer at that index.
        onOpen = { idx -> if (photoSide.value) inspectedId.value = photos.value[idx].id else viewer.value = idx },
      )
    }
  }
}
