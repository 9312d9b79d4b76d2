/*
 * Provides vault UI helpers: an empty-state message, a touch modifier that swallows the release of
 * stationary presses, and a purge of private images from Coil's memory caches. The modifier reads
 * raw pointer events before descendants do. The purge relies on casts to Coil's concrete classes
 * and silently does nothing if anything fails.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import coil.Coil
import coil.RealImageLoader
import coil.memory.RealMemoryCache
import java.util.regex.Pattern

/**
 * Shows the localized empty-vault text, centered across the full width.
 */
@Composable
private fun VaultEmpty() {
    Box(Modifier.fillMaxWidth().padding(S.xl), contentAlignment = Alignment.Center) {
        Text(stringResource(R.string.adult_empty), color = C.muted, style = Txt.sm)
    }
}

// Watches presses on the initial pass: a press released without moving far has
// its release consumed; moving gestures pass through untouched.
fun Modifier.adultTouch(): Modifier = pointerInput(Unit) {
    awaitPointerEventScope {
        while (true) {
            // The initial pass lets this loop consume a release before descendant handlers see it.
            val e = awaitPointerEvent(PointerEventPass.Initial)
            if (e.changes.any { it.pressed }) {
                val s = e.changes.first { it.pressed }.position
                var still = true
                while (true) {
                    val n = awaitPointerEvent(PointerEventPass.Initial)
                    // After the press, only the first change is tracked, so stillness is judged by
                    // that pointer alone.
                    val ch = n.changes.first()
                    if (ch.pressed) {
                        // Once the pointer strays more than 18 pixels from the press point, the
                        // gesture stays non-still until release.
                        if ((ch.position - s).getDistance() > 18f) still = false
                    } else {
                        if (still) n.changes.forEach { it.consume() }
                        break
                    }
                }
            }
        }
    }
}

/** Drops private vault images (keys starting with "adult-" or original-image keys)
 *  from Coil's strong and weak memory caches. Any failure is ignored. */
internal fun forgetPrivateImages(context: Context) {
    runCatching {
        val mem = (Coil.imageLoader(context) as RealImageLoader).memoryCacheLazy.value
            ?: return
        // Matches keys made of "original:", any text, a 36-character hex-and-hyphen id, then a
        // trailing number.
        val orig = Pattern.compile("^original:.*:[0-9a-f-]{36}:\\d+$")
        val c = mem as RealMemoryCache
        // Keys from both caches are merged before filtering, so a key found in only one cache is
        // still removed from both.
        val keys = (c.strongMemoryCache.keys + c.weakMemoryCache.keys).filter {
            it.key.startsWith("adult-") || orig.matcher(it.key).matches()
        }
        keys.forEach { c.strongMemoryCache.remove(it); c.weakMemoryCache.remove(it) }
    }
}
