/*
 * Draws two parts of a shared planner item: a proposal card where the current user picks yes,
 * maybe or no, and a row of emoji reaction chips with a picker for adding more. Both composables
 * keep no data of their own beyond a saved picker flag. They render the lists passed in and report
 * taps through the send and toggle callbacks, so the caller updates the lists and recomposes.
 * Small date and member lookup helpers sit alongside.
 */
package app.renvatia.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.SharedCalendarApi
import app.renvatia.net.SharedPlannerApi
import app.renvatia.ui.kit.chunky
import java.util.Date

// Reaction helpers and the RSVP section of the shared planner screen, which show a proposal's answer buttons and
// the members who chose each one.
private val EMOJIS = listOf("❤️", "👍", "😂", "🎉", "✅", "🙏", "🔥", "👀", "🎂", "💪")

/**
 * Formats only through the shared CAL_TIME formatter, so the output pattern is whatever that
 * formatter holds.
 */
private fun fmtHm(d: Date): String = CAL_TIME.format(d)

/**
 * Inclusive at both ends: v equal to a or to b returns true. If a is after b, no v can pass both
 * checks.
 */
private fun isBetween(v: Date, a: Date, b: Date): Boolean =
    !v.before(a) && !v.after(b)

/**
 * Drops empty ids and repeats, keeping first-seen order, and skips ids that are missing from byId
 * or map to null; for example, ids u1, "", u1, u9 with only u1 known yield just u1's member.
 */
private fun mems(ids: Collection<String>, byId: Map<String, SharedCalendarApi.Member?>): List<SharedCalendarApi.Member> =
    ids.filter { it != "" }.distinct().mapNotNull { byId[it] }

// ── Reactions ────────────────────────────────────────────────────────

@Composable
fun PlannerReactions(
    reactions: kotlin.collections.MutableList<SharedPlannerApi.Reaction>,
    byId: Map<String, SharedCalendarApi.Member?>,
    busy: Boolean,
    toggle: (kotlin.String, kotlin.Boolean) -> kotlin.Unit,
) {
    // The flag survives recreation through rememberSaveable; it becomes true when the add chip is
    // tapped and false once an emoji is picked.
    var adding by rememberSaveable { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(S.xs)) {
        if (reactions.isNotEmpty()) {
            // groupBy keeps each emoji's first appearance order, so reactions 👍 by A, ❤️ by B, 👍
            // by C give a 👍 chip with 2, then a ❤️ chip with 1.
            reactions.groupBy { it.emoji }.forEach { (emoji, rs) ->
                val mine = rs.any { it.mine }
                // Tapping the chip sends the emoji with !mine, asking to remove my reaction if
                // present and add it otherwise; the menu lists who reacted.
                Menu(
                    anchor = { o ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .height(28.dp)
                                .clip(Radii.pill)
                                .background(if (mine) C.press.copy(alpha = 0.15f) else C.well)
                                .border(
                                    BorderStroke(
                                        if (mine) 1.dp else 0.dp,
                                        if (mine) C.press else Color.Transparent,
                                    ),
                                    Radii.pill,
                                )
                                .clickable { toggle(emoji, !mine) }.testKey(TestKeys.cell, "emoji.$emoji")
                                .padding(horizontal = 10.dp),
                        ) {
                            Text(emoji, style = Txt.sm)
                            Spacer(Modifier.width(3.dp))
                            // The count is the group size, counting every entry with this emoji.
                            Text("${rs.size}", color = if (mine) C.press else C.muted, fontWeight = FontWeight.Bold, style = Txt.label)
                        }
                    },
                ) {
                    // Only reactions whose userId resolves to a non-null member contribute a name;
                    // the rest are dropped.
                    val by = rs.mapNotNull { r -> byId[r.userId] }.map { m ->
                        SeatUi(m)
                    }
                    val fb = rs.map { it.actorBy }
                    // Falls back to every actorBy value only when no member resolved; with two
                    // reactions where one user is known, only that name shows.
                    val names = by.takeIf { it.isNotEmpty() }?.map { it.name }
                        ?: fb.ifEmpty { listOf("?") }
                    ro {
                        Text(
                            names.joinToString(", "),
                            modifier = Modifier.padding(
                                start = 8.dp,
                                bottom = 2.dp,
                            ),
                            style = Txt.sm,
                        )
                    }
                }
            }
        }
        // The add chip always shows, even when there are no reactions yet.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Menu(
                anchor = { o ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(S.xs),
                        modifier = Modifier.height(28.dp).clip(Radii.pill)
                            .background(C.well).clickable { adding = true }.padding(horizontal = 10.dp)
                            .testKey(TestKeys.cell, "addEmoji"),
                    ) {
                        Icon(Ph.plus, null, modifier = Modifier.size(12.dp), tint = C.iconTone)
                        Text(stringResource(R.string.mobile_phAddEmoji), style = Txt.sm)
                    }
                },
            ) {
                ro {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(end = S.md)) {
                        // Each fixed emoji becomes a tappable cell in one horizontal strip.
                        EMOJIS.forEach { e ->
                            Box(
                                contentAlignment = Alignment.Center,
                                modifier = Modifier
                                    .clip(RectangleShape)
                                    .clickable {
                                        // Clears the picker flag before reporting the choice.
                                        adding = false
                                        toggle(e, true)
                                    }.padding(6.dp).testKey(TestKeys.popupItem),
                            ) { Text(e, style = Txt.lgBold) }
                        }
                    }
                }
            }
        }
    }
}
