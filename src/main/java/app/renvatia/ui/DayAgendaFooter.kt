/*
 * Draws the row of "+ add" links at the foot of the agenda. Each link only sets a caller-owned
 * MutableState flag to true, and the sheet it names is opened from that flag. The note link is
 * always shown. The expense link depends on the two constructor settings.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import app.renvatia.core.design.R

/** The add links under the agenda: "add expense" (unless notes only or a custom footer is given)
 * and "add note". */
internal class DayAgendaFooter(
  private val notesOnly: Boolean,
  private val footer: (@Composable () -> Unit)?,
  private val addExpense: MutableState<Boolean>,
  private val editNote: MutableState<Boolean>,
) {

  @Composable
  operator fun invoke(item: LazyItemScope) {
        Row(
          Modifier.fillMaxWidth().padding(horizontal = S.lg, vertical = S.sm),
          horizontalArrangement = Arrangement.spacedBy(S.lg),
          verticalAlignment = Alignment.Top,
        ) {
          // The expense link is hidden on notes-only agendas and whenever a custom footer is
          // passed in. This composable never draws that footer itself.
          if (!notesOnly && footer == null) {
            Text(
              "+ ${stringResource(R.string.calendar_addExpense)}", Modifier
                // Opens the add-expense sheet.
                .clickable { addExpense.value = true }
                .padding(vertical = S.xs), style = Txt.sm,
              color = C.blueText, fontWeight = FontWeight.SemiBold,
            )
          }
          // Opens the note sheet.
          Text(
            "+ ${stringResource(R.string.mobile_calAddNote)}", Modifier
              .clickable { editNote.value = true }
              .padding(vertical = S.xs),
            style = Txt.sm, color = C.blueText, fontWeight = FontWeight.SemiBold,
          )
        }
  }
}
