/*
 * Shows extra controls under a saved shared-calendar note: a conflict banner, reactions, and an
 * RSVP list when the note is a proposal. Settings are refetched whenever the note id or the global
 * `ApiClient.changes` revision changes. Conflicts are rechecked, after a 250 ms debounce, whenever
 * the note's timing or assignees change. Reactions and answers share one busy flag, which disables
 * both while a request runs, and one error flag, which shows a danger banner.
 */
package app.renvatia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.ApiClient
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SharedCalendarApi
import app.renvatia.net.SharedPlannerApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun PlannerNoteExtras(
    note: SharedCalendarApi.Note,
    members: List<SharedCalendarApi.Member>,
    enabled: Boolean,
    onChecking: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val userId = RenvaTiaAuth.userId(context).orEmpty()
    val scope = rememberCoroutineScope()
    val revision by ApiClient.changes.collectAsState()
    // Keyed on the note id, so switching notes resets to an empty object; busy and error are not
    // keyed and carry over.
    val settings = remember(note.id) { mutableStateOf(JSONObject()) }
    val conflicts = remember(note.id) { mutableStateOf(emptyList<SharedPlannerApi.Conflict>()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf(false) }
    LaunchedEffect(note.id, revision) {
        // Notes with a version of zero or below skip the fetch, so settings stays empty.
        if (note.version <= 0) return@LaunchedEffect
        try {
            settings.value = SharedCalendarApi.settings(context, note.spaceId, note.id)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            error.value = true
        }
    }
    LaunchedEffect(note.startsAt, note.endsAt, note.allDay, note.assignees) {
        // Clears stale results and the checking flag before deciding whether a new check is
        // needed.
        conflicts.value = emptyList()
        onChecking(false)
        val start = note.startsAt
        val end = note.endsAt
        // All-day notes, missing bounds, and empty or reversed ranges (for example, end equal to
        // start) skip the check entirely.
        if (note.allDay || start == null || end == null || end <= start) return@LaunchedEffect
        onChecking(true)
        try {
            // Debounces edits: a key change within 250 ms cancels this effect before any request
            // is sent.
            delay(250)
            conflicts.value = SharedPlannerApi.conflicts(context, note)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            error.value = true
        } finally {
            // Runs on cancellation too, so the caller's checking state never stays stuck on true.
            onChecking(false)
        }
    }
    PlannerConflictBanner(conflicts.value)
    if (note.version > 0) {
        val reactions = SharedPlannerApi.reactions(settings.value)
        // Keyed on the note, so the callback captures the current note after edits.
        val reactionToggle = remember(scope, context, note) {
            { emoji: String, active: Boolean ->
                scope.launch {
                    busy.value = true
                    // Starting an action hides the banner left by any earlier failure, including a
                    // settings load failure.
                    error.value = false
                    try {
                        SharedPlannerApi.react(
                            context,
                            note,
                            emoji,
                            active,
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        error.value = true
                    } finally {
                        busy.value = false
                    }
                }
                // Makes the lambda return Unit rather than the launched Job, matching the callback
                // type.
                Unit
            }
        }
        PlannerReactions(reactions, enabled && !busy.value, reactionToggle)
        // `optBoolean` yields false when the key is absent, so notes without settings show no
        // RSVP.
        if (settings.value.optBoolean("proposal")) {
            val answers = SharedPlannerApi.answers(settings.value)
            val answer = remember(scope, context, note) {
                { response: String ->
                    scope.launch {
                        busy.value = true
                        error.value = false
                        try {
                            SharedPlannerApi.answer(context, note, response)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (_: Exception) {
                            error.value = true
                        } finally {
                            busy.value = false
                        }
                    }
                    Unit
                }
            }
            PlannerRsvp(note.id, members, answers, userId, enabled && !busy.value, answer)
        }
    }
    if (error.value) {
        Banner(
            stringResource(R.string.mobile_csError),
            BannerTone.Danger,
        )
    }
}
