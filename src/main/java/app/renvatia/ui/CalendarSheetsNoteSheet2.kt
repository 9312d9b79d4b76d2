/*
 * Renders the sheet body for writing a calendar note on one day or on an inclusive date range,
 * with a write/preview switch for the note text. All state lives in MutableState holders passed in
 * by the caller and is read and written through delegated properties, so the caller's state and
 * this sheet stay in step. From top to bottom the sheet shows an error banner, today's posts, a
 * start-date stepper, an optional range chip with an end-date stepper, the editor or a loading
 * indicator, and a list of recent notes. Saving runs on the supplied coroutine scope. A successful
 * save flips the reload flag, and a failed save fills the error banner.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.data.NoteMeta
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.GameLoading
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.Segmented
import app.renvatia.ui.kit.fieldColors
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Sheet content for writing a note on a single day or over a date range, with write/preview modes.
internal class CalendarSheetsNoteSheet2(
    private val write: String,
    private val pv: String,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val errorDelegate: MutableState<String?>,
    private val currentDelegate: MutableState<LocalDate>,
    private val endDelegate: MutableState<LocalDate?>,
    private val textDelegate: MutableState<String?>,
    private val previewDelegate: MutableState<Boolean>,
    private val reloadDelegate: MutableState<Boolean>,
    private val recentDelegate: MutableState<List<NoteMeta>>,
) {
    /**
     * These properties delegate to the caller's state holders, so reading them inside invoke
     * subscribes to recomposition, and assigning them writes straight back to the shared state.
     */
    var error by errorDelegate
    var current by currentDelegate
    var end by endDelegate
    var text by textDelegate
    var preview by previewDelegate
    var reload by reloadDelegate
    var recent by recentDelegate

    @Composable
    fun invoke(columnScope: ColumnScope) {
        error?.let { message ->
            Banner(message, BannerTone.Danger)
        }

        // This is read again on every recomposition, so the day's posts follow the device clock.
        val today = LocalDate.now()

        // --- Today's posts ---
        DayPostsSection(today)

        Text(
            text = stringResource(R.string.mobile_dpLong),
            modifier = Modifier.padding(top = S.sm),
            color = C.muted,
            style = Txt.label,
        )

        // Picking a new start date drops any range, so an end date can never be left on or before
        // the new start.
        DateStepper(
            stringResource(R.string.mobile_calNotesPick),
            current,
            onDate = { pickedDate ->
                current = pickedDate
                end = null
            },
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(S.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Chip(
                stringResource(R.string.mobile_calNoteRange),
                end != null,
                {
                    // Switching the range on starts it at the smallest valid span, the day after
                    // the start date. Switching it off clears the end date.
                    end = if (end == null) current.plusDays(1L) else null
                },
            )
            // The delegated property is copied to a local so the null check smart-casts.
            val span = end
            if (span != null) {
                // The day count is inclusive: a range from the 1st to the 3rd gives a DAYS.between
                // value of 2, plus 1, which shows 3 days.
                Text(
                    text = noteSpan(current, span) + " \u00b7 " +
                        stringResource(
                            R.string.mobile_calNoteDays,
                            (ChronoUnit.DAYS.between(current, span) + 1L).toString(),
                        ),
                    color = C.ink,
                    fontWeight = FontWeight.SemiBold,
                    style = Txt.sm,
                )
            }
        }
        val finalEnd = end
        if (finalEnd != null) {
            // If the start is day 1, this stepper accepts day 2 through day 367. Picks outside
            // that window are ignored without any message.
            DateStepper(
                stringResource(R.string.mobile_calNoteUntil),
                finalEnd,
                onDate = { pickedDate ->
                    // The end date must lie after the start and at most 366 days later.
                    if (pickedDate.isAfter(current) && !pickedDate.isAfter(current.plusDays(366L))) {
                        end = pickedDate
                    }
                },
            )
        }
        // A null text means the note has not loaded yet and shows a loader. An empty string is a
        // loaded, empty note and shows the editor.
        val existing = text
        if (existing == null) {
            GameLoading()
        } else {
            // Preview mode is on only when the chosen label equals pv.
            Segmented(
                listOf(write, pv),
                if (preview) pv else write,
                { choice -> preview = choice == pv },
            )
            if (preview) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 200.dp)
                        .background(C.surface, Radii.lg)
                        .border(1.dp, C.border, Radii.lg)
                        .padding(S.md),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Blank text, including whitespace only, shows a placeholder instead of
                    // rendering empty markdown.
                    if (existing.isBlank()) {
                        Text(
                            text = stringResource(R.string.year_nothingWritten),
                            color = C.muted,
                            style = Txt.sm,
                        )
                    } else {
                        Markdown(existing, Modifier.fillMaxWidth())
                    }
                }
            } else {
                // Every keystroke writes back to the shared text, which recomposes the sheet and
                // refreshes existing.
                OutlinedTextField(
                    value = existing,
                    onValueChange = { value -> text = value },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp),
                    textStyle = Txt.body,
                    colors = fieldColors(),
                )
            }
            PrimaryButton(
                stringResource(R.string.common_save),
                onClick = {
                    scope.launch {
                        try {
                            // The save uses the text captured in this composition, plus the start
                            // and end dates read at click time.
                            saveNote(ctx, existing, current, end)
                            // Toggling the flag, rather than setting it, makes every successful
                            // save a change that observers can see.
                            reload = !reload
                        } catch (e: Exception) {
                            // An exception without a message falls back to a generic localized
                            // error string.
                            error = e.message ?: ctx.getString(R.string.mobile_gymGenError)
                        }
                    }
                },
            )
        }
        // --- Recent notes list ---
        if (recent.isNotEmpty()) {
            SectionCard(
                title = stringResource(R.string.mobile_calNotesRecent),
            ) {
                recent.forEach { note ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(S.sm),
                        modifier = Modifier.fillMaxWidth().clickable {
                            // Tapping a recent note moves the start date to that note's day and,
                            // when the day changes, drops any range, as picking a start date does.
                            // LocalDate.parse needs an ISO yyyy-MM-dd string, so any other format
                            // throws here.
                            val picked = LocalDate.parse(note.date)
                            if (picked != current) end = null
                            current = picked
                        },
                    ) {
                        Text(
                            text = note.date,
                            color = C.ink,
                            style = Txt.sm,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The preview is cut to one line with an ellipsis and takes whatever width
                        // the date leaves.
                        Text(
                            text = note.preview,
                            color = C.muted,
                            style = Txt.body,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}
