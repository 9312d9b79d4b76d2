/*
 * Renders the editable body of the book dialog. It reads and writes three caller-owned
 * MutableState holders through the bookDialog getter and setter helpers. Each pick writes back to
 * its state, so this body recomposes with the new choice marked. Passing a non-null onDelete is
 * what makes the delete action appear.
 */
package app.renvatia.pen

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.ui.C
import app.renvatia.ui.PenPalette
import app.renvatia.ui.S
import app.renvatia.ui.TextButton
import app.renvatia.ui.Txt
import app.renvatia.ui.kit.fieldColors

/** Book dialog body: title field, cover swatches (coloured palettes only), paper chips and an optional delete button. */
internal class PenScreensBookDialog4(
    private val onDelete: (() -> Unit)?,
    private val title: MutableState<String>,
    private val cover: MutableState<String>,
    private val paper: MutableState<Paper>,
) : Function2<Composer, Int, Unit> {
  @Composable
  override operator fun invoke(p1: Composer, p2: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(S.md)) {
      // Input is cut to 120 characters before it is stored, so a longer paste keeps only its first
      // 120 characters.
      OutlinedTextField(value = bookDialogTitle(title), onValueChange = { setBookDialogTitle(title,
              it.take(120)) }, modifier = Modifier.fillMaxWidth(), textStyle = Txt.body, singleLine = true,
          placeholder = { Text(stringResource(R.string.pen_name_book), style = Txt.body, color =
              C.faint) }, colors = fieldColors())
      // Swatches appear only for a coloured palette. When they are hidden, the cover state is not
      // touched here.
      if (PenPalette.current.coloured) {
        Text(stringResource(R.string.pen_cover), style = Txt.xs, color = C.muted)
        Row(modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
          for ((name, color) in PenPalette.covers) {
            // Swatches are matched by name, so each swatch whose name equals the stored cover is
            // marked, and an unknown stored name marks none.
            val picked = name == bookDialogCover(cover)
            Swatch(color, picked) { setBookDialogCover(cover, name) }
          }
        }
      }
      Text(stringResource(R.string.pen_paper), style = Txt.xs, color = C.muted)
      // Each row remembers its own scroll state, so the cover row and the paper row scroll
      // independently.
      Row(modifier = Modifier.horizontalScroll(rememberScrollState()),
          horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Every Paper entry gets a chip, in declaration order, and the chip equal to the stored
        // paper is marked.
        for (choice in Paper.entries) {
          val picked = choice == bookDialogPaper(paper)
          PaperChip(choice, picked) { setBookDialogPaper(paper, choice) }
        }
      }
      // A null onDelete leaves out the delete button entirely.
      if (onDelete != null) TextButton(onClick = onDelete) {
          Text(stringResource(R.string.action_delete), style = Txt.medium, color = C.danger) }
    }
  }
}
