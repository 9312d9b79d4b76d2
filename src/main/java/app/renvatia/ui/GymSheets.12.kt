/*
 * Gym screen UI pieces: a personal-record toast, a keep-screen-awake effect, a rest countdown bar
 * and tag chips, plus helpers that turn raw workout data into display text or colors. The rest bar
 * counts down against an absolute elapsed-realtime end stamp and keeps an ongoing rest
 * notification in step, clearing it when the countdown ends or the bar leaves composition. The
 * helpers return null or an empty string rather than throwing on bad input.
 */
package app.renvatia.ui

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.GymApi
import kotlinx.coroutines.delay
import java.time.Duration
import java.time.OffsetDateTime
import java.util.Locale

/* ---- PR toast ---- */

@Composable
internal fun PRToast(name: String) {
    Box(
        Modifier
            .padding(16.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(OL.amberDark)
            .padding(horizontal = 18.dp, vertical = 12.dp),
    ) {
        Text(stringResource(R.string.mobile_gymPrToast, name), color = OL.yellow, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun RestTimerBar(seconds: Int, endAt: Long?, onDismiss: () -> Unit) {
    // Starts at seconds so the first frame shows the full rest before the effect's first tick.
    var remaining by remember { mutableIntStateOf(seconds) }
    // Ongoing rest notification.
    val ctx = LocalContext.current
    val restLabel = stringResource(R.string.mobile_gymRestTimer)
    // Restart the countdown whenever the end timestamp changes.
    LaunchedEffect(endAt) {
        // Drive the countdown from the absolute end timestamp.
        while (endAt != null) {
            // Integer division truncates, so an end 90.4 s away yields 90; the notification starts
            // only on a tick where this equals seconds exactly.
            val left = ((endAt - SystemClock.elapsedRealtime()) / 1000).toInt()
            if (left <= 0) break
            remaining = left
            // Start the ongoing "Rest" notification only on the refresh where the rest begins.
            if (left == seconds) RestNotice.start(ctx, restLabel, seconds)
            // Each tick recomputes from the clock, so drift in delay never accumulates into the
            // shown time.
            delay(1000)
        }
        // Reached when time runs out or endAt is null, which dismisses at once.
        RestNotice.clear(ctx)
        onDismiss()
        remaining = 0
    }
    // Covers the case where the bar is removed before the countdown finishes and the effect is
    // cancelled.
    DisposableEffect(Unit) {
        // Remove the ongoing rest notification when the bar leaves the composition.
        onDispose { RestNotice.clear(ctx) }
    }

    Row(
        Modifier
            .fillMaxWidth()
            .padding(12.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(OL.ink2)
            .border(1.dp, OL.ink4, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.clip(CircleShape).background(OL.amber.copy(alpha = 0.18f)).padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            // For example, 75 remaining seconds shows as "1:15".
            Text("%d:%02d".format(remaining / 60, remaining % 60), color = OL.amberLight, style = MaterialTheme.typography.titleSmall)
        }
        Spacer(Modifier.width(10.dp))
        val cap = stringResource(R.string.mobile_gymRestTimer)
        // An empty resource falls back to the literal "rest".
        Text(if (cap.isNotEmpty()) cap.lowercase() else "rest", style = MaterialTheme.typography.bodySmall, color = OL.ink5, modifier = Modifier.weight(1f))
        val skip = stringResource(R.string.mobile_gymRestSkip)
        Text(
            skip,
            color = OL.amber,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.clickable(onClickLabel = skip) { onDismiss() }.padding(horizontal = 6.dp, vertical = 4.dp),
        )
    }
}

@Composable
internal fun TagChip(text: String) {
    Box(Modifier.clip(CircleShape).background(OL.ink4).padding(horizontal = 10.dp, vertical = 4.dp)) {
        Text(text, style = MaterialTheme.typography.labelSmall, color = OL.ink6)
    }
}

/**
 * parseColor throws on malformed strings, and runCatching maps that to null.
 */
private fun gymColor(hex: String): Color? = runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrNull()

/**
 * Locale.ROOT keeps a dot separator: 62.0 gives "62", 62.5 gives "62.5", and null gives an empty
 * string.
 */
private fun kg(v: Double?): String = if (v != null) (if (v % 1.0 == 0.0) "%.0f".format(Locale.ROOT, v) else "%.1f".format(Locale.ROOT, v)) else ""

/**
 * Null when finishedAt is absent or either timestamp fails to parse; toMinutes truncates, so 59
 * min 59 s gives 59.
 */
private fun minutes(w: GymApi.Workout): Long? = runCatching {
    val s = OffsetDateTime.parse(w.startedAt)
    val f = OffsetDateTime.parse(w.finishedAt ?: return@runCatching null)
    Duration.between(s, f).toMinutes()
}.getOrNull()

/**
 * Muscle name from the mobile_gymM* string resources; falls back to the key with its first letter capitalized.
 */
@Composable
private fun muscleName(key: String): String {
    val ctx = LocalContext.current
    // "lower back" looks up mobile_gymMLowerBack; remember caches the reflective lookup per key,
    // and getIdentifier returns 0 when no such string exists.
    val id = remember(key) {
        ctx.resources.getIdentifier("mobile_gymM${key.split(' ').joinToString("") { it.replaceFirstChar(Char::uppercase) }}", "string", ctx.packageName)
    }
    return if (id != 0) stringResource(id) else key.replaceFirstChar { it.uppercase() }
}
