/*
 * Builds the entries of the "more" sheet as a composable object. The caller passes the dismiss
 * callback, one callback per entry and the current recording flag. Invoking the object with a
 * ColumnScope emits a titled column of MoreRow entries.
 */
package app.renvatia.travel.ui.nav

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import app.renvatia.core.design.R
import app.renvatia.ui.C
import app.renvatia.ui.S
import app.renvatia.ui.Txt

/** 底部「更多」面板内容。每一行先关闭面板，再执行对应操作。 */
internal class MoreSheetContent(
  private val onDismiss: () -> Unit,
  private val onSearch: () -> Unit,
  private val recording: Boolean,
  private val onRecord: () -> Unit,
  private val onTracks: () -> Unit,
  private val onSettings: () -> Unit,
  private val onLog: () -> Unit,
) : @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(scope: ColumnScope) {
    // The column is full width with horizontal and bottom padding, and spacedBy puts S.xs between
    // the title and each row.
    Column(
      modifier = Modifier.fillMaxWidth().padding(horizontal = S.md).padding(bottom = S.xl),
      verticalArrangement = Arrangement.spacedBy(S.xs),
    ) {
      Text(stringResource(R.string.mobile_navMore), style = Txt.h3, color = C.ink)
      MoreRow(stringResource(R.string.mobile_navSearchHere)) { onDismiss(); onSearch() }
      // The recording flag picks the label and is also passed to MoreRow: true shows the stop
      // text, false the start text. onRecord is called either way, so the caller does the
      // toggling.
      MoreRow(stringResource(if (recording) R.string.mobile_navStopRecord else R.string.mobile_navRecord), recording) { onDismiss(); onRecord() }
      MoreRow(stringResource(R.string.mobile_navTracks)) { onDismiss(); onTracks() }
      MoreRow(stringResource(R.string.gps_uxSettings)) { onDismiss(); onSettings() }
      MoreRow(stringResource(R.string.mobile_navLog)) { onDismiss(); onLog() }
    }
  }
}
