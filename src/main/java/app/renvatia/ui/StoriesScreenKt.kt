/*
 * Shows the stories area, which has a photos grid, a videos list and a shorts list, and loads each
 * one through StoriesApi. One-shot requests parked in TabRequests can open a shared item, a day or
 * a year; each is consumed and then cleared. A single load effect re-fetches whenever the tab, a
 * filter, reloadKey or the stories data version changes. Viewers, the camera, uploads and the text
 * sheet ask for a refresh by bumping reloadKey. Overlays such as viewers, dialogs and the map are
 * composed after Screen, and each one shows only while its state holder is set.
 */
package app.renvatia.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.HomeApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.StoriesApi
import app.renvatia.ui.kit.FullScreenLayer
import app.renvatia.ui.kit.KeepSheet
import app.renvatia.ui.kit.Screen
import app.renvatia.ui.kit.UiLog
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

@Composable
fun StoriesScreen(onBack: () -> Unit = {}) {
  val context = LocalContext.current
  val presentation = LocalWorkspacePresentation.current
  val detailMode = remember { mutableStateOf(false) }
  val detailTarget = remember { mutableStateOf<String?>(null) }
  // Only "photos" and "videos" are matched by name; any other value loads and labels the shorts
  // list, through the else branches below.
  val tab = remember { mutableStateOf("photos") }

  val sharedMedia = TabRequests.sharedMedia
  val sharedOpen = remember { mutableStateOf<HomeApi.Inbox?>(null) }
  val sharedLoading = remember { mutableStateOf(false) }
  val sharedError = remember { mutableStateOf<String?>(null) }
  val sharedPlain = remember { mutableStateOf(false) }
  // Keyed on the pending shared-media request. Clearing the request at the end re-runs this effect
  // with null, which returns at once, so each request is handled only once.
  LaunchedEffect(sharedMedia.value) {
    val req = sharedMedia.value ?: return@LaunchedEffect
    // A shared short opens the shorts tab. Any other type falls back to photos.
    tab.value = if (req.type == "short") "shorts" else "photos"
    sharedLoading.value = true
    sharedError.value = null
    sharedOpen.value = null
    sharedPlain.value = false
    try {
      // The item opens only if the first element of the grants result holds a grant with the
      // requested id whose status is "accepted". Otherwise a "nothing yet" message is shown
      // instead of a viewer.
      val grant = HomeApi.grants(context).first.firstOrNull { it.id == req.grantId && it.status == "accepted" }
      sharedOpen.value = grant
      if (grant == null) sharedError.value = context.getString(R.string.common_nothingYet)
    } catch (e: Throwable) {
      // Cancellation is rethrown so that leaving the screen, or a newer request restarting the
      // effect, stops the coroutine instead of showing as an error.
      if (e is CancellationException) throw e
      sharedError.value = e.message
    }
    sharedLoading.value = false
    TabRequests.sharedMedia.value = null
  }
  LaunchedEffect(tab.value) { UiLog.log("NAV", "stories › ${tab.value}") }

  val year = remember { mutableStateOf<Int?>(null) }
  // This is read once, at first composition. An unparsable day becomes null instead of crashing,
  // and toString puts valid input into ISO form.
  val focusedDay = remember {
    val dayTarget = runCatching { TabRequests.storiesDay.value?.let { LocalDate.parse(it).toString() } }.getOrNull()
    mutableStateOf(dayTarget)
  }
  val storiesDay = TabRequests.storiesDay
  val loadGeneration = remember { mutableIntStateOf(0) }
  // A requested day clears any year filter and forces the photos tab, since only the photos fetch
  // takes a day. The request is then cleared so it fires only once.
  LaunchedEffect(storiesDay.value) {
    val value = storiesDay.value ?: return@LaunchedEffect
    focusedDay.value = runCatching { LocalDate.parse(value).toString() }.getOrNull()
    year.value = null
    tab.value = "photos"
    TabRequests.storiesDay.value = null
  }

  val page = remember { mutableStateOf<StoriesApi.Page?>(null) }
  val more = remember { mutableStateOf<List<StoriesApi.Story>>(emptyList()) }
  val loadingMore = remember { mutableStateOf(false) }
  val onThisDay = remember { mutableStateOf<List<StoriesApi.Story>>(emptyList()) }
  val shorts = remember { mutableStateOf<List<StoriesApi.Short>>(emptyList()) }
  val vlogs = remember { mutableStateOf<List<StoriesApi.Vlog>>(emptyList()) }
  val loading = remember { mutableStateOf(true) }
  val error = remember { mutableStateOf<String?>(null) }
  // A counter whose only job is to restart the load effect. Callers increment it to force a
  // refetch.
  val reloadKey = remember { mutableIntStateOf(0) }
  val selectedIndex = remember { mutableStateOf<Int?>(null) } // index into the flat `items` list
  val showTextSheet = rememberSaveable { mutableStateOf(false) }

  val scope = rememberCoroutineScope()

  // Open a year requested through TabRequests.
  LaunchedEffect(Unit) {
    // storiesYear is read and nulled in one step. The effect is keyed on Unit, so it is checked
    // only when the screen first enters composition.
    TabRequests.storiesYear?.let {
      TabRequests.storiesYear = null
      year.value = it
    }
  }

  // Main loader. Any change to the tab, year, day, reloadKey or the stories data version cancels
  // the previous run and starts a new one.
  LaunchedEffect(tab.value, year.value, focusedDay.value, reloadKey.intValue, DataVersionStories.dataVersion()) {
    // Counts load runs. StoriesContent receives the count alongside more and loadingMore.
    loadGeneration.intValue++
    loading.value = true
    error.value = null
    // items is page plus more, so clearing the extra pages here keeps older pages from joining a
    // fresh first page.
    more.value = emptyList()
    loadingMore.value = false
    // The page is cleared only for photos, so switching to videos or shorts keeps the grid data
    // until photos reload.
    if (tab.value == "photos") page.value = null
    // On This Day only applies to the unfiltered Photos grid — a date or
    // year filter would contradict “this day”. Clear the previous day's
    // memories first so a stale "On this day" never sits over a new range.
    if (focusedDay.value != null) onThisDay.value = emptyList()
    // Only the current tab's list is fetched. A failure sets error and leaves that list with its
    // previous content.
    try { when (tab.value) {
      "photos" -> page.value = StoriesApi.stories(context, year.value, day = focusedDay.value)
      "videos" -> vlogs.value = StoriesApi.vlogs(context)
      else -> shorts.value = StoriesApi.shorts(context)
    } } catch (e: Throwable) { if (e is CancellationException) throw e; error.value = e.message }
    // On This Day is a side-load: a failed fetch never blocks the grid.
    if (tab.value == "photos" && year.value == null && focusedDay.value == null) {
      try {
        // "Today" uses the account's time zone from RenvaTiaAuth, not the device's, and is sent in
        // ISO date form.
        val localToday = LocalDate.now(ZoneId.of(RenvaTiaAuth.timeZoneId(context))).toString()
        onThisDay.value = StoriesApi.onThisDay(context, localToday)
      } catch (e: Throwable) { if (e is CancellationException) throw e }
    }
    // Set only after both the main fetch and the On This Day side-load have finished.
    loading.value = false
  }

  // A finished upload bumps reloadKey so new stories show up.
  UploadsDoneEffect { reloadKey.intValue++ }

  val showPicker = rememberSaveable { mutableStateOf(false) }
  val showUploadDialog = remember { mutableStateOf(false) }
  if (showPicker.value) {
    // The first argument is true on the videos and shorts tabs and false on photos.
    GalleryPicker(
      tab.value != "photos",
      { picked -> handleGalleryPick(scope, showPicker, tab, context, showUploadDialog, picked) },
      { showPicker.value = false },
    )
  }
  if (showUploadDialog.value) {
    AlertDialog(
      onDismissRequest = { showUploadDialog.value = false },
      confirmButton = { UploadDialogConfirm(showUploadDialog) },
      text = { UploadDialogText() },
      containerColor = C.surface,
      textContentColor = C.ink,
    )
  }

  val photosLabel = stringResource(R.string.stories_photos)
  val clipsLabel = stringResource(R.string.nav_clips)
  // Rebuilt on every composition. selectedIndex, the viewer list and the map lookup all index into
  // this same order, with page stories first, then more.
  val items = (page.value?.stories ?: emptyList()) + more.value

  val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
  val showMapMode = remember { mutableStateOf(false) }
  val shortsFeed = remember { mutableStateOf<Pair<List<StoriesApi.Short>, Int>?>(null) }
  val showShare = remember { mutableStateOf(false) }
  val photoSetPick = remember { mutableStateOf<List<StoriesApi.Story>?>(null) }
  val showPhotoSets = remember { mutableStateOf(false) }
  val openSetId = remember { mutableStateOf<String?>(null) }
  val onThisDayIndex = remember { mutableStateOf<Int?>(null) }
  // Back leaves selection mode before leaving the screen.
  BackHandler(enabled = selected.value.isNotEmpty()) { selected.value = emptySet() }

  // Kept in saveable state so the target Uri survives if the activity is recreated while the
  // camera app is open.
  val captureUri = rememberSaveable { mutableStateOf<Uri?>(null) }
  val captureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
    handleCapture(scope, captureUri, context, ok)
  }

  val title = stringResource(R.string.nav_stories)
  // On photos the subtitle stays null until a page arrives, then shows the total count and the
  // number of years.
  val subtitle = when (tab.value) {
    "photos" -> page.value?.let {
      "${it.total} · ${it.years.size} ${stringResource(R.string.mobile_allYears).lowercase(Locale.ROOT)}"
    }
    "videos" -> "${vlogs.value.size} ${stringResource(R.string.mobile_stVideos).lowercase(Locale.ROOT)}"
    else -> "${shorts.value.size} ${stringResource(R.string.nav_clips).lowercase(Locale.ROOT)}"
  }
  Screen(
    title = title,
    subtitle = subtitle,
    headerTrailing = {
      StoriesHeaderActions(context, captureUri, captureLauncher, showPicker, showTextSheet, onBack, showMapMode, showPhotoSets)(this)
    },
    headerPill = Pair(R.drawable.stories_header_light, R.drawable.stories_header_dark),
  ) {
    StoriesContent(
      photosLabel, clipsLabel, items, tab, selected, page, year, focusedDay, selectedIndex, error, loading,
      vlogs, shorts, showPicker, presentation, scope, context, detailMode, detailTarget, onThisDay,
      onThisDayIndex, loadingMore, more, loadGeneration, showShare, reloadKey, shortsFeed, photoSetPick,
    )(this)
  }

  // Covers lookup in progress and lookup failure. Dismissing it clears both flags.
  if (sharedLoading.value || sharedError.value != null) {
    FullScreenLayer({ sharedLoading.value = false; sharedError.value = null }) {
      SharedMediaStatus(sharedLoading, sharedError)
    }
  }

  sharedOpen.value?.let { inbox ->
    if (inbox.targetType == "album" && !sharedPlain.value && inbox.targetId != null) {
      PhotoSetViewer(inbox.targetId!!, { sharedOpen.value = null }, { sharedPlain.value = true })
    } else {
      val item = ViewerItem(
        inbox.targetId ?: inbox.id,
        inbox.targetType == "short",
        inbox.mediaKind == "video",
        inbox.originalUrl,
        inbox.title ?: inbox.message,
        false,
        inbox.createdAt,
        fileId = inbox.fileId,
      )
      // A blank or missing display name falls back to "@" plus the sender's handle.
      val fromName = inbox.fromName?.takeIf { it.isNotBlank() } ?: "@${inbox.fromHandle}"
      // A single shared item with a no-op change callback, so nothing reloads after viewing it.
      StoryViewer(listOf(item), 0, { sharedOpen.value = null }, {}, shared = true, fromName = fromName)
    }
  }

  selectedIndex.value?.let { index ->
    StoryViewer(
      items.map { story ->
        ViewerItem(
          story.id, false, story.mediaType == "video", story.mediaUrl, story.caption,
          story.visibility == "public", story.takenAt, story.lat, story.lng, story.bgGradient,
          fileId = story.fileId,
        )
      },
      index,
      { selectedIndex.value = null },
      { reloadKey.intValue++ },
    )
  }

  onThisDayIndex.value?.let { index ->
    StoryViewer(
      onThisDay.value.map { story ->
        ViewerItem(
          story.id, false, story.mediaType == "video", story.mediaUrl, story.caption,
          story.visibility == "public", story.takenAt, story.lat, story.lng, story.bgGradient,
          fileId = story.fileId,
        )
      },
      index,
      { onThisDayIndex.value = null },
      { reloadKey.intValue++ },
    )
  }

  // The pair holds the feed list and the index to start from.
  shortsFeed.value?.let { (feed, start) ->
    ShortsFeed(feed, start, { shortsFeed.value = null }, { reloadKey.intValue++ })
  }

  if (showTextSheet.value) {
    val text = rememberSaveable { mutableStateOf("") }
    val gradient = rememberSaveable { mutableStateOf(StoriesApi.GRADIENTS.first()) }
    val error = remember { mutableStateOf<String?>(null) }
    KeepSheet(text.value.isNotBlank(), { showTextSheet.value = false }) {
      TextStorySheetContent(text, scope, context, gradient, { showTextSheet.value = false; reloadKey.intValue++ }, error)
    }
  }

  if (showMapMode.value) {
    StoriesMapScreen({ showMapMode.value = false }) { storyId ->
      val index = items.indexOfFirst { it.id == storyId }
      if (index >= 0) {
        showMapMode.value = false
        selectedIndex.value = index
      }
    }
  }

  photoSetPick.value?.let { picked ->
    PhotoSetDialog(picked) { _ ->
      photoSetPick.value = null
      selected.value = emptySet()
    }
  }

  if (showPhotoSets.value) {
    PhotoSetsScreen({ showPhotoSets.value = false }) { setId -> openSetId.value = setId }
  }

  // Opened from a choice made on the photo sets screen, which stays open underneath.
  openSetId.value?.let { setId ->
    PhotoSetViewer(setId, { openSetId.value = null })
  }

  if (showShare.value) {
    // Shares the current selection with the chosen audience and note. The tab and the showShare
    // flag are passed in as well.
    ShareDialog({ showShare.value = false }) { audience, note ->
      shareSelection(context, selected, scope, tab, showShare, audience, note)
    }
  }
}
