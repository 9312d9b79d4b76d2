/*
 * Shows a name editor for a single torrent file: a text field bound to fileName, a hint, and
 * conditional buttons that reset the field to a suggested name or the original name, followed by
 * an explanation line. Every edit writes straight into fileName, a state the caller owns, so each
 * change recomposes and reevaluates which buttons appear. When single is null, only the
 * explanation text is drawn.
 */
package app.renvatia.torrent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.torrent.TorrentFile
import app.renvatia.torrent.TorrentFiles
import app.renvatia.ui.C
import app.renvatia.ui.S
import app.renvatia.ui.TextButton
import app.renvatia.ui.Txt

/** File name editor for a single torrent file, with buttons to apply the suggested or the original name. */
internal class KeepDialogBody(
  private val single: TorrentFile?,
  private val fileName: MutableState<String>,
  private val ext: String,
  private val original: String,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Column(verticalArrangement = Arrangement.spacedBy(S.xs)) {
      // The single file's contents are never read here; it is used only as a null check that gates
      // the editor, hint and reset buttons.
      if (single != null) {
        // Typed names are cut to 160 characters.
        OutlinedTextField(value = fileName.value,
            onValueChange = { fileName.value = it.take(160) },
            modifier = Modifier.fillMaxWidth().testTag("torrent-file-name"),
            textStyle = Txt.body,
            label = KeepDialogLabels.name,
            suffix = {
              Text(ext)
            },
            maxLines = 3)
        Text(text = stringResource(R.string.mobile_torrentNameHint), color = C.muted, style = Txt.xs)
        Row(horizontalArrangement = Arrangement.spacedBy(S.xs),
            verticalAlignment = Alignment.Top) {
          // The suggestion is recomputed from original on every recomposition, so it never depends
          // on what the user typed.
          val suggested = TorrentFiles.suggestName(original)
          // Each reset button is shown only when pressing it would change the field; after a press
          // the values match and that button disappears.
          if (suggested != fileName.value) {
            TextButton(onClick = { fileName.value = suggested },
                modifier = Modifier.testTag("torrent-name-suggest"),
                content = KeepDialogLabels.suggest)
          }
          // If the suggested name equals original and the field holds something else, both buttons
          // show and do the same thing.
          if (fileName.value != original) {
            TextButton(onClick = { fileName.value = original }, content = KeepDialogLabels.original)
          }
        }
      }
      // This line sits outside the null check, so it appears for single files and batches alike.
      Text(text = stringResource(R.string.mobile_torrentKeepExplain), style = Txt.sm)
    }
  }
}
