/*
 * Lays out the gym sheet body: a segmented tab strip, the content of the chosen page, and a footer
 * with a credit line and a settings link. All navigation and hand-off go through the MutableState
 * fields passed in. Picking a tab writes page. The home page's callbacks write starting,
 * startingFree or running, or switch to Plan. The settings link sets a flag for the caller to act
 * on. This class owns no state of its own.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.GymApi
import app.renvatia.ui.kit.Segmented
import java.time.LocalDate

internal class GymSheetContent(
  private val labels: List<String>,
  private val page: MutableState<GymPage>,
  private val todayDate: LocalDate,
  private val reload: MutableIntState,
  private val starting: MutableState<GymApi.Routine?>,
  private val startingFree: MutableState<Boolean>,
  private val running: MutableState<Pair<String, GymApi.Routine?>?>,
  private val settings: MutableState<Boolean>
): @Composable (ColumnScope) -> Unit {
  @Composable override fun invoke(scope: ColumnScope) {
      // labels must line up one-to-one, in order, with GymPage.entries. The shown label is looked
      // up by the page's ordinal, and a tapped label is mapped back by its index. For example,
      // with labels Home, Plan and so on, tapping the second gives index 1 and GymPage.Plan. With
      // duplicate labels, indexOf returns the first match.
      Segmented(options = labels, selected = labels[page.value.ordinal], onSelect = { s -> page.value = GymPage.entries[labels.indexOf(s)]; }, modifier = Modifier.fillMaxWidth())
    // key rebuilds the page content whenever reload changes.
    key(reload.intValue) {
      when (page.value) {
        // Each callback just stores what Home reports into the caller's state: a routine to start,
        // a free session, or a running session as an id paired with its routine. onPage switches
        // the tab to Plan.
        GymPage.Home -> GymHome(todayDate, onStarting = { routine -> starting.value = routine }, onStartingFree = { startingFree.value = true }, onRunning = { id, routine -> running.value = id to routine }, onPage = { page.value = GymPage.Plan })
        GymPage.Plan -> GymPlan(todayDate)
        GymPage.Library -> GymLibrary(null)
        GymPage.History -> GymHistory()
        GymPage.Stats -> GymStatsPage()
      }
    }
      Row(Modifier.fillMaxWidth().padding(top = S.md), verticalAlignment = Alignment.CenterVertically) {
          // weight(1f) gives the credit all leftover width, which keeps the settings link pinned
          // to the right end.
          Text(stringResource(R.string.mobile_gymCredit), color = C.muted, style = Txt.xs, modifier = Modifier.weight(1f))
          // The tap only sets settings to true. Showing and dismissing the settings is left to
          // whoever reads that state.
          Text(stringResource(R.string.mobile_gymSettings), color = C.blueText, style = Txt.sm, modifier = Modifier.clickable { settings.value = true }.padding(S.xs))
      }
  }
}
