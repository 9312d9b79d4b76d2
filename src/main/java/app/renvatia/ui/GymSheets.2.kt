/*
 * Renders gym exercise sheets and list rows in Compose from GymApi.Exercise values. ExerciseDetail
 * builds a sheet with an auto-advancing demo still, a type eyebrow, a spec line, numbered
 * instructions, an isometric note and alias pills. ExercisePicker wraps GymLibrary in a sheet and
 * forwards the chosen exercise. ExerciseRow draws one tappable row whose colours depend on whether
 * the exercise has artwork. The detail sheet's only state is a frame counter, which a
 * LaunchedEffect advances and which picks an entry from the still sequence.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.GymApi
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Size
import kotlinx.coroutines.delay

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ExerciseDetail(exercise: GymApi.Exercise, onDismiss: () -> Unit) {
    var frame by remember { mutableIntStateOf(0) }
    // cycles the demo frame every 900 ms while the exercise has more than one image
    LaunchedEffect(exercise.ref) {
        // The condition is checked on each pass, so with zero or one image the effect ends at once
        // and frame stays 0; a new ref cancels this loop and starts another.
        while (exercise.images.size > 1) {
            delay(900L)
            // With three images the frame runs 0, 1, 2, 0.
            frame = (frame + 1) % exercise.images.size
        }
    }
    // A number of 12 and a name of Squat give the title "#12 Squat"; nameEn shows as the eyebrow
    // only when it differs from the name.
    SheetFrame(
        title = exercise.no?.let { "#$it " }.orEmpty() + exercise.name,
        eyebrow = exercise.nameEn.takeIf { it != exercise.name },
        onClose = onDismiss,
    ) {
        // The sequence length can differ from images.size, so the frame is taken modulo the
        // sequence size: frame 2 with two stills shows index 0. An empty sequence hides the demo
        // box.
        val sequence = remember(exercise) { gymStillSequence(exercise) }
        val demo = if (sequence.isNotEmpty()) sequence[frame % sequence.size] else null
        if (demo != null) {
            Box(Modifier.fillMaxWidth().height(260.dp).clip(Radii.sm).background(C.stage), contentAlignment = Alignment.Center) {
                val context = LocalContext.current
                // The request is rebuilt only when the frame moves to another still, and
                // Size.ORIGINAL loads the image at full resolution.
                val request = remember(demo) { ImageRequest.Builder(context).data(demo).size(Size.ORIGINAL).build() }
                AsyncImage(request, null, Modifier.fillMaxWidth().padding(10.dp), contentScale = ContentScale.Fit)
                Text(
                    stringResource(R.string.mobile_auto),
                    Modifier.align(Alignment.TopStart).padding(6.dp).clip(Radii.pill).background(C.ink).padding(horizontal = 8.dp, vertical = 3.dp),
                    color = C.onBlue,
                    style = Txt.xs,
                )
                Text(gymRef(exercise.ref), Modifier.align(Alignment.TopEnd), color = C.onBlue, style = Txt.xsBold)
            }
        }
        // getOrNull drops a group index that is out of range instead of throwing; if both parts
        // are missing the label is empty and no eyebrow is shown.
        val typeLabel = listOfNotNull(
            exercise.equipment.takeIf { it.isNotEmpty() },
            muscleGroups.getOrNull(exercise.group)?.let { muscleName(it.id) },
        ).joinToString(" · ")
        if (typeLabel.isNotEmpty()) Eyebrow(typeLabel)
        // Without a posture, the leading digits of info are used: "12abc" gives "12", while info
        // starting with a non-digit gives null.
        val posture = exercise.posture ?: exercise.info.takeWhile { it.isDigit() }.takeIf { it.isNotEmpty() }
        val (mechanic, force) = gymMechForce(exercise.posture, exercise.info)
        // Parts are force, then posture or info mapped through gymMechLabel (kept as is when it
        // has no label), then equipment; when every part is empty, the muscle name is shown
        // instead.
        val spec = listOfNotNull(
            force.takeIf { it.isNotEmpty() },
            (posture ?: exercise.info.takeIf { it.isNotEmpty() })?.let { gymMechLabel(it) ?: it },
            exercise.equipment.takeIf { it.isNotEmpty() },
        ).filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { muscleName(exercise.muscle) }
        Text(spec, color = C.muted, style = Txt.sm)
        if (mechanic == "static") DemoPill(stringResource(R.string.mobile_gymIsometric), C.blueText, C.accent)
        val instructions = exercise.instructions.asList()
        if (instructions.isNotEmpty()) {
            Eyebrow("${stringResource(R.string.mobile_stepHowDo)} · ${stringResource(R.string.mobile_gymInstrDesc)}")
            Column(Modifier.fillMaxWidth().clip(Radii.sm).background(C.surface), verticalArrangement = Arrangement.spacedBy(0.dp)) {
                // The third argument is false only for the last step, so three steps pass true,
                // true, false.
                instructions.forEachIndexed { index, instruction -> GymInstruction(index + 1, instruction, index < instructions.size - 1) }
            }
        }
        // The size check and the non-blank fourth entry together require exactly four
        // instructions, and that fourth step is repeated in this card.
        if (mechanic == "static" && instructions.size < 5 && !exercise.instructions.getOrNull(3).isNullOrBlank()) {
            Column(Modifier.fillMaxWidth().clip(Radii.sm).background(C.cream3).padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(stringResource(R.string.mobile_gymMoveBack), color = C.ink, style = Txt.xsBold)
                Text(exercise.instructions[3], color = C.muted, style = Txt.xs)
            }
        }
        if (exercise.aliases.isNotEmpty()) {
            // The eyebrow is also given the alias count.
            Eyebrow(stringResource(R.string.mobile_gymAliases), exercise.aliases.size)
            FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                exercise.aliases.forEach { DemoPill(it, C.blueText, C.accent) }
            }
        }
        // Both action buttons and the close control all call onDismiss.
        SheetActionRow(
            listOf(stringResource(R.string.mobile_gymWatch) to onDismiss, stringResource(R.string.mobile_gymOn) to onDismiss),
            onClose = onDismiss,
        )
    }
}

@Composable
private fun ExercisePicker(onDismiss: () -> Unit, onPick: (GymApi.Exercise) -> Unit) {
    SheetFrame(title = stringResource(R.string.mobile_gymAddExercise), eyebrow = null, onClose = onDismiss) {
        // Picks go straight to onPick; the picker does not dismiss itself.
        GymLibrary(onPick)
    }
}

@Composable
fun ExerciseRow(e: GymApi.Exercise, showAdd: Boolean, onClick: () -> Unit) {
    // rows with artwork use the dark stage background and light text
    val art = e.art
    val ink = if (art != null) C.onBlue else C.ink
    // The secondary text uses the light colour at 60% alpha on artwork rows and the muted colour
    // otherwise.
    val accent = if (art != null) C.onBlue.copy(alpha = 0.6f) else C.muted
    Row(
        Modifier.fillMaxWidth().clip(Radii.sm)
            .background(if (art != null) C.stage else C.surface)
            .then(if (art == null) Modifier.border(1.dp, C.border, Radii.sm) else Modifier)
            .clickable(onClick = onClick)
            .padding(end = S.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ExerciseThumb(e, 64.dp)
        Column(Modifier.weight(1f).padding(vertical = S.xs)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                e.no?.let {
                    Text("#$it", Modifier.padding(end = 6.dp), color = if (art != null) C.muscle else C.blueText, style = Txt.mono)
                }
                Text(e.name, color = ink, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis, style = Txt.sm)
            }
            // The subtitle joins the first primary muscle, the equipment and a star for custom
            // exercises, for example "Chest · Barbell · ★".
            Text(
                listOfNotNull(
                    e.primary.firstOrNull()?.let { muscleName(it) },
                    e.equipment,
                    if (e.custom) "★" else null,
                ).joinToString(" · "),
                color = accent,
                style = Txt.xs,
                maxLines = 1,
                overflow = TextOverflow.Clip,
            )
        }
        // The plus sign appears only when showAdd is true and is drawn as text.
        if (showAdd) Text("+", color = if (art != null) C.onBlue else C.blueText, style = Txt.h3)
    }
}
