/*
 * Shows one planner suggestion as a card: the key's suffix picks the message template, and the
 * suggestion title fills it in. When the card is enabled, a create button either builds a
 * task.save request for important dates and passes it to send, or calls openItem for the related
 * task or saving. The card itself only reads busy, so the button is disabled whenever busy is
 * true. Most other fields are never read here and go straight through to send along with the
 * request.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.SharedCalendarApi
import app.renvatia.net.SharedPlannerApi
import app.renvatia.ui.kit.SmallButton
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Holds the caller's MutableState holders by reference, so anything send writes to them is seen by
 * every composable that reads the same holders.
 */
internal class SharedPlannerSuggestionItem(
    private val suggestion: SharedPlannerApi.Suggestion,
    private val enabled: Boolean,
    private val scope: CoroutineScope,
    private val context: Context,
    private val space: SharedCalendarApi.Space,
    private val tool: String,
    private val owner: String?,
    private val summary: MutableState<SharedPlannerApi.Summary?>,
    private val suggestions: MutableState<List<SharedPlannerApi.Suggestion>>,
    private val next: MutableState<String?>,
    private val today: java.time.LocalDate,
    private val entries: MutableState<List<SharedPlannerApi.Entry>>,
    private val activity: MutableState<List<SharedPlannerApi.Activity>>,
    private val trips: MutableState<List<SharedPlannerApi.Trip>>,
    private val initialItem: String?,
    private val onForbidden: () -> Unit,
    private val openItem: (String, String, String?) -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<Boolean>,
    private val detail: MutableState<SharedPlannerApi.Trip?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(S.xs), modifier = Modifier.padding(S.sm)) {
        val item = suggestion
        // Suffixes are checked in order, overdue first and then goal_behind. Any other key,
        // important_date included, uses the generic suggestion template. For example, a key ending
        // in "goal_behind" picks mobile_phBehind with item.title as its argument.
        val text = stringResource(
            when {
                item.key.endsWith("overdue") -> R.string.mobile_phOverdue
                item.key.endsWith("goal_behind") -> R.string.mobile_phBehind
                else -> R.string.mobile_phSuggestion
            },
            item.title
        )
        Text(text, style = Txt.body, color = C.ink)
        // When enabled is false, the card shows only the message with no action.
        if (enabled) {
            SmallButton(
                stringResource(R.string.mobile_phCreate),
                {
                    // Important dates become a new task; other suggestions open the related item.
                    if (item.key.endsWith("important_date")) {
                        // Each tap makes a new random UUID with version 0, so two taps build two
                        // different task ids. dueOn copies the suggestion's date, and
                        // importantNoteId links the task back to the suggestion id.
                        val request = JSONObject()
                            .put("action", "task.save")
                            .put("id", java.util.UUID.randomUUID().toString())
                            .put("version", 0)
                            .put("title", item.title)
                            .put("dueOn", item.on)
                            .put("importantNoteId", item.id)
                        sharedPlannerPanelSend(
                            scope,
                            busy,
                            context,
                            space,
                            error,
                            tool,
                            owner,
                            today,
                            onForbidden,
                            summary,
                            suggestions,
                            next,
                            entries,
                            activity,
                            trips,
                            initialItem,
                            detail,
                            request,
                        )
                    } else {
                        // Here the key does not end in important_date. Keys ending in overdue open
                        // as a task, and every other key, such as goal_behind, opens as a saving.
                        // No date is passed.
                        openItem(
                            if (item.key.endsWith("overdue")) "task" else "saving",
                            item.id,
                            null,
                        )
                    }
                },
                enabled = !busy.value,
            )
        }
        }
    }
}
