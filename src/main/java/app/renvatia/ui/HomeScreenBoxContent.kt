/*
 * Renders the home screen body inside a BoxWithConstraints and picks one of three layouts:
 * skeleton placeholders while loading, a two-pane wide layout at 720dp and above, or a single
 * scrolling column below that. The caller supplies composable slots for notices, weeks and the
 * narrow today column, plus shared state holders. In the wide layout, this class builds TodayCard
 * and MemoriesCard itself and routes their taps to openEntry, tallyOf and the navigation
 * callbacks. It must be invoked during composition with the enclosing box's scope.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.HomeApi
import app.renvatia.net.SharedPlannerApi
import app.renvatia.ui.kit.ThemeArt

/**
 * Holds the inputs for one composition of the home body. The MutableState holders are owned by the
 * caller, and homeState, viewingState and tallyState are passed on to openEntry and tallyOf.
 */
internal class HomeScreenBoxContent(
        private val loadingState: MutableState<Boolean>,
        private val notices: @Composable ColumnScope.() -> Unit,
        private val weeks: @Composable ColumnScope.(Boolean) -> Unit,
        private val homeState: MutableState<HomeApi.Home?>,
        private val sharedSpaces: List<SharedPlannerApi.HomeSpace>,
        private val todayCard: HomeApi.Day,
        private val ctx: Context,
        private val onOpenCalendar: (String) -> Unit,
        private val todayIso: String,
        private val onOpenGps: (String) -> Unit,
        private val onOpenStoriesDay: (String) -> Unit,
        private val viewingState: MutableState<HomeViewerSelection?>,
        private val tallyState: MutableState<Pair<String, String>?>,
        private val todayColumn: @Composable ColumnScope.() -> Unit,
) {
  /**
   * Reading loadingState.value and homeState.value here subscribes this composable to them, so a
   * change in either recomposes the chosen layout.
   */
  @Composable
  operator fun invoke(scope: BoxWithConstraintsScope) {
    // Loading is checked before width, so a wide screen also shows the skeleton until loading
    // ends.
    if (loadingState.value) {
      Column(
          modifier = Modifier.fillMaxSize().padding(S.md),
          verticalArrangement = Arrangement.spacedBy(S.sm),
      ) {
        // Draws three fixed 160dp placeholder tiles.
        var i = 0
        while (i < 3) {
          SkeletonTile(modifier = Modifier.fillMaxWidth().height(160.dp))
          i++
        }
      }
    } else if (scope.maxWidth >= 720.dp) {
      // Wide layout: today card and memories side by side.
      val scroll = rememberScrollState()
      Column(
          modifier =
              Modifier.fillMaxSize()
                  .verticalScroll(scroll)
                  .padding(
                      horizontal = S.md,
                      vertical = S.md,
                  ),
          verticalArrangement = Arrangement.spacedBy(S.sm),
      ) {
        notices(this)
        // takeIf maps an empty onThisDay list to null as well as a missing home. The memories pane
        // is then skipped and the weighted today column fills the whole row.
        val pinnedMems: List<HomeApi.Entry>? =
            homeState.value?.onThisDay?.takeIf { it.isNotEmpty() }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(S.md),
            verticalAlignment = Alignment.Top,
        ) {
          Column(
              modifier = Modifier.weight(1f),
              verticalArrangement = Arrangement.Top,
              horizontalAlignment = Alignment.Start,
          ) {
            // Computed before TodayCard and passed to it as its own argument, alongside the
            // HomeSpacesCard slot.
            val sharedHasPills = homeSharedHasPills(sharedSpaces)
            // An entry tap opens within today's entries, and the calendar and stories taps use
            // todayIso. The String lambda goes to tallyOf with today's date.
            TodayCard(
                todayCard,
                { entry: HomeApi.Entry ->
                  openEntry(ctx, homeState, viewingState, entry, todayCard.entries)
                },
                { onOpenCalendar(todayIso) },
                { it: String -> tallyOf(onOpenGps, tallyState, todayIso, it) },
                { HomeSharedPills(sharedSpaces, homeOpenSpace(onOpenCalendar)) },
                sharedHasPills,
                { onOpenStoriesDay(todayIso) },
            )
          }
          if (pinnedMems != null) {
            Box(modifier = Modifier.weight(1f)) {
              // The second argument is 2 when there are more than six memories and 1 otherwise, so
              // 7 entries give 2 and 6 give 1. Taps open the entry within the list that
              // MemoriesCard passes back.
              MemoriesCard(
                  pinnedMems,
                  if (pinnedMems.size > 6) 2 else 1,
                  96.dp,
                  { entry: HomeApi.Entry, list: List<HomeApi.Entry> ->
                    openEntry(ctx, homeState, viewingState, entry, list)
                  },
              )
            }
          }
        }
        // The divider only appears in the wide layout, between the two-pane row and the weeks
        // section.
        ThemeArt(
            R.drawable.game_divider,
            Modifier.fillMaxWidth().padding(top = S.sm).height(32.dp),
            ContentScale.Fit,
        )
        // The weeks slot receives true here and false in the narrow branch.
        weeks(this, true)
      }
    } else {
      // Each branch remembers its own scroll state at a separate call site. Crossing the 720dp
      // threshold therefore starts the new layout at its own scroll position.
      val scroll = rememberScrollState()
      Column(
          modifier =
              Modifier.fillMaxSize()
                  .verticalScroll(scroll)
                  .padding(
                      horizontal = S.sm,
                      vertical = S.sm,
                  ),
          verticalArrangement = Arrangement.spacedBy(S.sm),
      ) {
        notices(this)
        // The narrow layout takes all of today's content, including any memories, from the
        // caller's todayColumn slot instead of building TodayCard here.
        todayColumn(this)
        weeks(this, false)
      }
    }
  }
}
