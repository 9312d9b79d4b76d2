/*
 * Draws the stories screen body entirely from mutable state holders passed in by the caller. A
 * two-level tab bar picks the photos, shorts or videos list. An optional focused-day strip and any
 * error text sit above it, then a Box shows either an empty state or the matching grid, with a
 * selection bar overlaid at the bottom whenever anything is selected. Every callback writes back
 * into those holders, so the next recomposition shows the change. Actions that act on the
 * selection run in the given coroutine scope, then clear the selection and bump the reload
 * counter.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.StoriesApi
import app.renvatia.ui.kit.EmptyState
import app.renvatia.ui.kit.SmallButton
import app.renvatia.ui.kit.TabItem
import app.renvatia.ui.kit.TwoLevelTabs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Body of the StoriesScreen content: tabs, focused-day strip, grids and the selection bar.
class StoriesContent(
    private val photosLabel: String,
    private val clipsLabel: String,
    private val stories: List<StoriesApi.Story>,
    private val tabDelegate: MutableState<String>,
    private val selectedDelegate: MutableState<Set<String>>,
    private val pageDelegate: MutableState<StoriesApi.Page?>,
    private val yearDelegate: MutableState<Int?>,
    private val focusedDayDelegate: MutableState<String?>,
    private val openDelegate: MutableState<Int?>,
    private val errorDelegate: MutableState<String?>,
    private val loadingDelegate: MutableState<Boolean>,
    private val vlogsDelegate: MutableState<List<StoriesApi.Vlog>>,
    private val shortsDelegate: MutableState<List<StoriesApi.Short>>,
    private val galleryOpenDelegate: MutableState<Boolean>,
    private val workspace: app.renvatia.ui.WorkspacePresentation?,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val sidePreviewDelegate: MutableState<Boolean>,
    private val inspectedIdDelegate: MutableState<String?>,
    private val onThisDayDelegate: MutableState<List<StoriesApi.Story>>,
    private val memoryDelegate: MutableState<Int?>,
    private val loadingMoreDelegate: MutableState<Boolean>,
    private val moreDelegate: MutableState<List<StoriesApi.Story>>,
    private val loadGenerationDelegate: MutableIntState,
    private val shareSelDelegate: MutableState<Boolean>,
    private val reloadDelegate: MutableIntState,
    private val feedOpenDelegate: MutableState<Pair<List<StoriesApi.Short>, Int>?>,
    private val setPickedDelegate: MutableState<List<StoriesApi.Story>?>,
) {

    // Reads each holder's value during composition, so any write made by the callbacks below makes
    // this body recompose with the new state.
    @Composable
    public operator fun invoke(screen: ColumnScope) {
        val allYearsLabel = stringResource(R.string.mobile_allYears)
        // The keys "photos", "shorts" and "videos" are the values compared everywhere below; in
        // the when expressions, any key other than photos or videos falls to the shorts branch.
        val tabs = listOf(
            TabItem("photos", photosLabel, Ink.grid),
            TabItem("shorts", clipsLabel, Ink.slideshow),
            TabItem("videos", stringResource(id = R.string.mobile_stVideos), Ink.movie),
        )
        // Year sub-tabs appear only on the photos tab, and only when the page lists more than one
        // year. For example, a page with two years gives three sub-tabs: the all-years entry keyed
        // "all", plus one per year keyed by its string form. One year or no page gives none.
        val subTabs: List<TabItem> = if (tabDelegate.value == "photos") {
            if ((pageDelegate.value?.years?.size ?: 0) > 1)
                // The non-null assertion relies on the size check just above, which reads the same
                // page state in the same composition.
                listOf(TabItem("all", allYearsLabel)) + pageDelegate.value!!.years.map { y -> TabItem(y.toString(), y.toString()) }
            else emptyList()
        } else emptyList()
        // With no year chosen the sub-tab shows "all". Picking "all" turns into null through
        // toIntOrNull, which removes the year filter. Switching the main tab empties the
        // selection, so ids picked in one list are not carried into another.
        TwoLevelTabs(
            main = tabs,
            selected = tabDelegate.value,
            onSelect = { tab -> tabDelegate.value = tab; selectedDelegate.value = emptySet() },
            sub = subTabs,
            subSelected = yearDelegate.value?.toString() ?: "all",
            onSubSelect = { sub ->
                focusedDayDelegate.value = null
                yearDelegate.value = sub.toIntOrNull()
                openDelegate.value = null; selectedDelegate.value = emptySet()
            },
        )
        // The focused-day strip is shown only on the photos tab, and only while a day is focused.
        if (tabDelegate.value == "photos" && focusedDayDelegate.value != null) {
            Row(
                Modifier.fillMaxWidth().testTag("stories-focused-day").padding(horizontal = S.md, vertical = S.xs),
                horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(focusedDayDelegate.value!!, Modifier.weight(1f), color = C.blueText, style = Txt.sm)
                // "See all" clears the day, year, open viewer and selection together, going back
                // to the unfiltered photo list.
                SmallButton(stringResource(R.string.common_seeAll), {
                    focusedDayDelegate.value = null
                    yearDelegate.value = null
                    openDelegate.value = null
                    selectedDelegate.value = emptySet()
                }, Modifier.testTag("stories-clear-day"), icon = Ink.close)
            }
        }
        app.renvatia.ui.TransferTray()
        // The error text shows whenever the error state is non-null, on every tab.
        errorDelegate.value?.let { Text(it, Modifier.padding(horizontal = S.lg, vertical = S.sm), color = C.redText, style = Txt.sm) }

        if (tabDelegate.value == "photos") Spacer(Modifier.height(S.xs))
        // Photos come from the stories parameter, while the other two tabs read their own list
        // holders.
        val items = when (tabDelegate.value) {
            "photos" -> stories
            "videos" -> vlogsDelegate.value
            else -> shortsDelegate.value
        }
        // The empty state is held back while loading, so a list that is still empty during a fetch
        // does not show the empty message.
        val showEmpty = !loadingDelegate.value && items.isEmpty()

        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The videos and shorts empty states offer an upload action that opens the gallery;
            // the photos one has no action. The shorts branch reuses the stories empty text.
            if (showEmpty) when (tabDelegate.value) {
                "photos" -> EmptyState(R.drawable.empty_stories_light, R.drawable.empty_stories_dark,
                    stringResource(R.string.stories_noneToday), modifier = Modifier.padding(S.lg))
                "videos" -> EmptyState(R.drawable.empty_shorts_light, R.drawable.empty_shorts_dark,
                    stringResource(R.string.mobile_stVideosEmpty), stringResource(R.string.mobile_shUpload) to { galleryOpenDelegate.value = true },
                    modifier = Modifier.padding(S.lg))
                else -> EmptyState(R.drawable.empty_shorts_light, R.drawable.empty_shorts_dark,
                    stringResource(R.string.stories_noneToday), stringResource(R.string.mobile_shUpload) to { galleryOpenDelegate.value = true },
                    modifier = Modifier.padding(S.lg))
            } else when (tabDelegate.value) {
                "photos" -> {
                    // The grid is wrapped in a composable lambda so it can either be handed to
                    // Panels as the main pane or called directly when there is no workspace.
                    val gallery = @Composable {
                        // A tap toggles the story's id in the selection. A long press on an
                        // unselected story makes it the inspected story and opens the viewer at
                        // its index. A long press on a selected story only removes it from the
                        // selection.
                        app.renvatia.ui.PhotoGrid(
                            stories = stories, photoStyle = true,
                            selectedIds = selectedDelegate.value,
                            onToggle = { s -> selectedDelegate.value = if (s.id in selectedDelegate.value) selectedDelegate.value - s.id else selectedDelegate.value + s.id },
                            onLongPress = { s ->
                                if (s.id !in selectedDelegate.value) {
                                    inspectedIdDelegate.value = s.id
                                    // indexOf returns -1 when the story is missing; coerceAtLeast
                                    // turns that into 0, so the viewer opens at the first story.
                                    openDelegate.value = stories.indexOf(s).coerceAtLeast(0)
                                } else selectedDelegate.value = selectedDelegate.value - s.id
                            },
                            hasMore = pageDelegate.value?.hasMore == true, loadingMore = loadingMoreDelegate.value,
                            // The "on this day" rail opens its own viewer; the footer pages in more.
                            onThisDay = onThisDayDelegate.value,
                            onOpenMemory = { s -> memoryDelegate.value = onThisDayDelegate.value.indexOf(s) },
                            focusedDay = focusedDayDelegate.value,
                            onLoadMore = {
                                loadMore(ctx, scope, pageDelegate, moreDelegate, loadingMoreDelegate, errorDelegate,
                                    loadGenerationDelegate, focusedDayDelegate, yearDelegate)
                            },
                        )
                    }
                    // With a workspace, the grid is shown through Panels together with the
                    // inspector as a side preview; without one, only the grid is drawn.
                    if (workspace != null) {
                        // The effect restarts when the side preview is toggled or when the first
                        // story's id changes. It fills the inspected id only while it is still
                        // null, so an existing choice is kept.
                        LaunchedEffect(sidePreviewDelegate.value, stories.firstOrNull()?.id) {
                            // With the side preview on and nothing inspected yet, inspect the first story.
                            if (sidePreviewDelegate.value && inspectedIdDelegate.value == null)
                                stories.firstOrNull()?.let { inspectedIdDelegate.value = it.id }
                        }
                        // This is null when nothing is inspected or when the inspected id is no
                        // longer in the list, and the inspector then gets a null story.
                        val inspected = stories.firstOrNull { s -> s.id == inspectedIdDelegate.value }
                        val inspector = @Composable {
                            // Sharing from the inspector first replaces the whole selection with
                            // that one story, then raises the share flag. Any change reported by
                            // the inspector bumps the reload counter.
                            app.renvatia.ui.StoryInspector(
                                story = inspected,
                                ctx = ctx,
                                onOpen = { s -> openDelegate.value = stories.indexOf(s).coerceAtLeast(0) },
                                onShare = { s -> selectedDelegate.value = setOf(s.id); shareSelDelegate.value = true },
                                onChanged = { reloadDelegate.intValue++ },
                                onClose = { inspectedIdDelegate.value = null },
                            )
                        }
                        workspace.Panels(
                            "stories-photos",
                            side = inspector,
                            onSideChange = { sidePreviewDelegate.value = it },
                            content = gallery,
                        )
                    } else gallery()
                }
                "videos" -> app.renvatia.ui.VlogsGrid(vlogsDelegate.value, { reloadDelegate.intValue++ })
                else -> app.renvatia.ui.ShortsGrid(shortsDelegate.value, selectedDelegate.value, loadingDelegate.value, { list, index -> feedOpenDelegate.value = list to index }, {
                    // Shorts toggling follows the same add-or-remove rule as photos. Opening the
                    // feed stores the list together with the start index.
                    selectedDelegate.value = if (it in selectedDelegate.value) selectedDelegate.value - it else selectedDelegate.value + it
                }, { galleryOpenDelegate.value = true })
            }

            // Read once, this value decides whether the bar is shown and what count it displays.
            val sel = selectedDelegate.value
            if (sel.isNotEmpty()) {
                // The bar's callbacks, in order, are: publish, hide, share, pick, delete and clear.
                // Pick is given only on the photos tab, and it stores the selected stories in list
                // order; the other tabs pass null.
                app.renvatia.ui.SelectionBar(
                    sel.size,
                    {
                        scope.launch {
                            // The action reads the selection as it stands when the coroutine
                            // starts. The clear and the reload bump run only after publish returns.
                            app.renvatia.ui.QueueActions.publish(ctx, selectedDelegate.value, tabDelegate.value)
                            selectedDelegate.value = emptySet()
                            reloadDelegate.intValue++
                        }
                    },
                    {
                        scope.launch {
                            // Hide follows the same order as publish: act on the current selection
                            // first, then clear it and bump the reload counter.
                            app.renvatia.ui.QueueActions.hide(ctx, selectedDelegate.value, tabDelegate.value)
                            selectedDelegate.value = emptySet()
                            reloadDelegate.intValue++
                        }
                    },
                    { shareSelDelegate.value = true },
                    if (tabDelegate.value == "photos")
                        { { setPickedDelegate.value = stories.filter { it.id in selectedDelegate.value } } } else null,
                    {
                        scope.launch {
                            // Delete uses the same sequence, so the grid reloads only after the
                            // delete call has returned.
                            app.renvatia.ui.QueueActions.delete(ctx, selectedDelegate.value, tabDelegate.value)
                            selectedDelegate.value = emptySet()
                            reloadDelegate.intValue++
                        }
                    },
                    { selectedDelegate.value = emptySet() },
                    Modifier.align(Alignment.BottomCenter),
                )
            }
        }
    }
}
