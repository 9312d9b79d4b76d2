/*
 * Lays out one exercise's details inside a column scope supplied by the enclosing sheet, drawing
 * only the sections whose data is present. Images load asynchronously through GymApi.media. An
 * optional square art image comes first, then one frame of the images list chosen by the
 * caller-held frame index. After these come metadata chips, primary and secondary muscle lines, a
 * one-rep-max card for strength work, and numbered steps.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import coil.compose.AsyncImage
import app.renvatia.core.design.R
import app.renvatia.net.GymApi

/** Inside the ExerciseDetail sheet: images, chips, muscles, 1RM card, steps. */
@Composable
internal fun ColumnScope.ExerciseDetailContent(
    e: GymApi.Exercise,
    frame: MutableIntState,
) {
    // Reading art once into a local lets the null check below cover the exact value passed to
    // GymApi.media.
    val art = e.art
    if (art != null) {
        AsyncImage(
            model = GymApi.media(art),
            contentDescription = e.name,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .background(C.stage, RectangleShape),
        )
    }
    if (e.images.isNotEmpty()) {
        // frame.intValue indexes images directly and only emptiness is checked here, so the caller
        // must keep it within 0 until images.size.
        AsyncImage(
            model = GymApi.media(e.images[frame.intValue]),
            contentDescription = e.name,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.4f)
                .background(C.surface, RectangleShape),
        )
    }
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(S.xs),
    ) {
        // listOfNotNull drops absent fields, so an exercise with only level and category gets two
        // chips. These chips are display-only, are never selected and have an empty click handler.
        listOfNotNull(e.level, e.equipment, e.category).forEach { Chip(it, false, {}) }
    }
    // Each muscle code goes through muscleName, and the results are joined with a comma and a
    // space after the localized label and a colon.
    if (e.primary.isNotEmpty()) Text(
        "${stringResource(R.string.mobile_gymPrimary)}: ${e.primary.map { muscleName(it) }.joinToString(", ")}",
        style = Txt.sm,
        color = C.ink,
    )
    if (e.secondary.isNotEmpty()) Text(
        "${stringResource(R.string.mobile_gymSecondary)}: ${e.secondary.map { muscleName(it) }.joinToString(", ")}",
        style = Txt.sm,
        color = C.muted,
    )
    // The 1RM card appears only for exercises that are neither cardio nor timed.
    if (!e.cardio && !e.timed) OneRmCard(e)
    if (e.steps.isNotEmpty()) {
        Text(stringResource(R.string.mobile_gymSteps), style = Txt.label, color = C.muted)
        // Steps are numbered from 1 by adding one to the zero-based index, so the third step reads
        // "3. …".
        e.steps.forEachIndexed { i, s -> Text("${i + 1}. $s", style = Txt.sm, color = C.ink) }
    }
}
