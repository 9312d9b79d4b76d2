/*
 * Renders shared-planner content: a card for one planner entry, and a guide icon for a planner
 * tool. The card shows a source icon, the title and the local start time, with the entry's
 * reactions underneath. Reaction handling is passed through to PlannerReactions along with
 * canReact. The guide builds its texts from string resources whose names are put together from the
 * tool's section name.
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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SharedPlannerApi
import app.renvatia.ui.kit.AppGuide
import app.renvatia.ui.kit.GuideIcon
import app.renvatia.ui.kit.chunky
import java.time.Instant
import java.time.ZoneId

@Composable
fun PlannerEntryCard(e: SharedPlannerApi.Entry, canReact: Boolean, open: () -> Unit, reaction: (String, String?) -> Unit) {
    // Only the header row below is clickable, so taps on the reactions strip never call open.
    Column(
        Modifier.fillMaxWidth().chunky(16.dp).padding(S.sm),
        verticalArrangement = Arrangement.spacedBy(S.xs),
        horizontalAlignment = Alignment.Start) {        Row(Modifier.fillMaxWidth().clickable(onClick = open), horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).clip(CircleShape).background(C.raise), contentAlignment = Alignment.Center) {
                Icon(plannerSourceIcon(e.source), null, Modifier.size(20.dp), tint = C.iconTone)            }
            // Weight 1f gives the text column all the width the icon and chevron leave, which
            // keeps the chevron at the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(e.title, color = C.ink, style = Txt.body, fontWeight = FontWeight.SemiBold, maxLines = 2)
                // Start time in the user's time zone; entries without a parsable start are shown as all-day
                val time = e.startsAt?.let { runCatching { Instant.parse(it).atZone(ZoneId.of(RenvaTiaAuth.timeZoneId(LocalContext.current))).toLocalTime().toString() }.getOrNull() } ?: stringResource(R.string.mobile_spAllDay)
                // The time uses the zone from RenvaTiaAuth.timeZoneId, so one entry can show
                // different times to users in different zones.
                Text(time, color = C.muted, style = Txt.xs)
            }
            Icon(Ink.chevronRight, null, Modifier.size(16.dp), tint = C.muted)
        }
        // canReact and the reaction callback go through unchanged; this card adds no reaction
        // logic of its own.
        PlannerReactions(e.reactions, canReact, reaction)
    }
}

@Composable
fun PlannerGuide(tool: String) {
    // Any tool string not listed falls back to the Trips section. For example, "search" maps to
    // SpaceSearch, so the tip is read from mobile_guideSpaceSearchTip.
    val section = when (tool) {
        "timeline" -> "Timeline"
        "summary" -> "Overview"
        "activity" -> "Activity"
        "search" -> "SpaceSearch"
        else -> "Trips"
    }
    val context = LocalContext.current
    // Guide texts are looked up by resource name: mobile_guide<section><part>
    fun word(part: String): String =
        context.getString(context.resources.getIdentifier("mobile_guide$section$part", "string", context.packageName))
    // Each section needs all six strings (Intro, S1 to S4, Tip). getIdentifier returns 0 for a
    // missing name, and getString then throws.
    GuideIcon(
        AppGuide(
            plannerToolName(tool),
            word("Intro"),
            (1..4).map { word("S$it") },
            word("Tip"),
            R.drawable.game_shared_notes
        )
    )
}
