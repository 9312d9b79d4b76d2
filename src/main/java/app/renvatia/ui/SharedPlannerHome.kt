/*
 * Renders pieces of a shared planner feed: a single activity row and a banner of schedule
 * conflicts. The activity row maps the activity's action string to a localized sentence, shows the
 * actor's initial in a circle, and puts a relative timestamp beside the entry's reactions.
 * Tapping, reacting and the paired-view flag are all passed in by the caller, so this code holds
 * no state of its own.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.SharedPlannerApi
import app.renvatia.ui.kit.chunky

/**
 * label holds a string resource id, not display text, so it is resolved with stringResource at
 * render time.
 */
private data class PlannerRsvpAnswer(
    val emoji: String,
    val label: Int,
)

/**
 * The order is going, maybe, not going.
 */
private val plannerRsvpAnswers =
    listOf(
        PlannerRsvpAnswer("✅", R.string.mobile_phGoing),
        PlannerRsvpAnswer("🤔", R.string.mobile_phMaybe),
        PlannerRsvpAnswer("❌", R.string.mobile_phNotGoing),
    )

/**
 * The fixed set of three emojis offered as reactions.
 */
private val plannerReactionEmojis = listOf("👍", "❤️", "🎉")

/**
 * Only the sentence text calls open when tapped. pairedView and reaction are passed unchanged to
 * PlannerReactions.
 */
@Composable fun PlannerActivityContent(
    a: SharedPlannerApi.Activity,
    pairedView: Boolean,
    open: () -> Unit,
    reaction: (String, String) -> Unit,
) {
    /**
     * Exact action names are checked before the suffix rules. For example, "bill.paid" becomes
     * Completed, "task.created" becomes Created, and "note.edited" falls through to Changed.
     */
    val line =
        when (a.action) {
            "goal.deposit" -> R.string.mobile_phDeposited
            "reaction.set" -> R.string.mobile_phReacted
            "rsvp.set" -> R.string.mobile_phAnswered
            else ->
                when {
                    a.action.endsWith("created") -> R.string.mobile_phCreated
                    a.action.endsWith("completed") || a.action == "bill.paid" ->
                        R.string.mobile_phCompleted
                    else -> R.string.mobile_phChanged
                }
        }
    /**
     * The deposit format takes three arguments: the name, the amount with a ฿ prefix built by
     * savingMoney(amountMinor), and the title. Every other format takes only the name and the
     * title, so each resource's placeholders must match these argument counts.
     */
    val text =
        if (a.action == "goal.deposit") {
            stringResource(line, a.name, "฿" + savingMoney(a.amountMinor),
                a.entry.title)
        } else {
            stringResource(line, a.name, a.entry.title)
        }
    Row(
        Modifier.fillMaxWidth()
            .chunky(16.dp)
            .padding(S.sm),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier.size(36.dp).clip(CircleShape).background(C.raise),
            contentAlignment = Alignment.Center,
        ) {
            // Shows the first character of the name, uppercased. An empty name leaves the circle
            // blank.
            Text(
                a.name.take(1).uppercase(),
                color = C.ink,
                style = Txt.body,
                fontWeight = FontWeight.Bold,
            )
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(S.xs),
        ) {
            Text(
                text,
                color = C.ink,
                style = Txt.body,
                modifier =
                    Modifier.clickable(
                        onClick = open,
                    ),
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(S.sm),
            ) {
                // The weight lets the time fill the spare width, which pushes the reactions to the
                // row's end.
                Text(
                    plannerAgo(a.at),
                    color = C.muted,
                    style = Txt.xs,
                    modifier = Modifier.weight(1f),
                )
                PlannerReactions(a.entry.reactions, pairedView, reaction)
            }
        }
    }
}

/**
 * Lists schedule conflicts; shows nothing when there are none.
 */
@Composable fun PlannerConflictBanner(rows: List<SharedPlannerApi.Conflict>) {
    // The early return means no group is drawn at all.
    if (rows.isEmpty()) return
    FormGroup {
        Column(
            Modifier.padding(S.sm),
        ) {
            Text(
                stringResource(R.string.mobile_phConflicts),
                color = C.yellowText,
                style = Txt.label,
            )
            // A busy conflict shows the generic busy label in place of its title.
            rows.forEach { conflict ->
                Text(
                    if (conflict.busy) stringResource(R.string.mobile_phBusy) else conflict.title,
                    color = C.ink,
                    style = Txt.sm,
                )
            }
        }
    }
}
