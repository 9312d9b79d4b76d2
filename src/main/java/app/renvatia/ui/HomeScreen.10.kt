/*
 * Builds a home-screen bottom sheet, a thumbnail box and an outlined text action. TallySheet
 * starts a coroutine keyed on date and kind that fetches tally lines through HomeApi and keeps
 * them in composition state. It renders one DataRow per line once they arrive. Thumb and
 * ViewerAction are stateless and only wrap the modifier and click handler they are given.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.net.HomeApi
import app.renvatia.ui.kit.SectionCard
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException

// A filtered tally sheet for the selected day + card kind.
// A failed load shows an empty list; cancellation is passed on.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TallySheet(date: String, kind: String, onDismiss: () -> Unit) {
    // Read during composition because the coroutine below needs a Context to pass to
    // HomeApi.tallyLines.
    val context = LocalContext.current
    // Null means still loading, while an empty list means loaded with nothing to show. With no
    // remember key, old lines stay visible after date or kind changes until the new load assigns.
    var lines by remember { mutableStateOf<List<HomeApi.TallyLine>?>(null) }
    // A change to date or kind cancels the running load and starts a new one.
    LaunchedEffect(date, kind) {
        lines = try {
            HomeApi.tallyLines(context, date, kind)
        } catch (e: CancellationException) {
            // Rethrown so a cancelled load ends rather than being caught below and overwriting
            // lines with an empty list.
            throw e
        } catch (e: Throwable) {
            emptyList()
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = C.bg,
        contentColor = C.ink
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = S.md)
                .padding(bottom = S.xl),
            verticalArrangement = Arrangement.spacedBy(S.sm)
        ) {
            Text(
                text = "${kindLabel(kind)} · ${prettyDate(date)}",
                style = Txt.h3,
                color = C.ink
            )
            SectionCard {
                when {
                    lines == null -> Text("loading\u2026", style = Txt.sm, color = C.muted)
                    // The null case is matched first; the !! is still needed because a delegated
                    // var cannot be smart-cast.
                    lines!!.isEmpty() -> Text("no data yet", style = Txt.sm, color = C.muted)
                    else -> lines!!.forEach { line ->
                        DataRow(
                            label = line.label,
                            value = if (line.unit != null) "${line.value} ${line.unit}" else line.value
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun Thumb(imageUrl: String?, modifier: Modifier) {
    Box(
        modifier = modifier.background(C.raise)
    ) {
        // With no URL only the C.raise background is drawn, at whatever size the caller's modifier
        // gives.
        if (imageUrl != null) {
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

/** Label-sized viewer action with a 1dp outline. */
@Composable
private fun ViewerAction(label: String, onClick: () -> Unit) {
    Text(
        text = label,
        style = Txt.sm,
        color = C.onBlue,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .border(1.dp, C.onBlue.copy(alpha = 0.5f), RectangleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = S.md, vertical = 6.dp)
    )
}
