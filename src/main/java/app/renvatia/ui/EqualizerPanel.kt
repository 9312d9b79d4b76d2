/*
 * Renders the sound equalizer controls and feeds every user action back to the shared SoundEq
 * object, which loads, holds and exposes the settings. The panel reads SoundEq.settings as Compose
 * state, so each change made through choose, setEnabled or setBand recomposes the chips, curve and
 * sliders from the new values. EqCurve asks SoundEq.responseDb for the combined response and plots
 * it, while each GainSlider maps touches and accessibility actions to a gain snapped to 0.5 dB and
 * hands it to SoundEq.setBand. The private helpers at the end turn band frequencies and presets
 * into labels.
 */
package app.renvatia.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.player.SoundEq
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Sound EQ panel: a header with an optional title and the on/off switch, a scrolling row of
 * preset chips, the combined frequency-response curve and one gain slider per band.
 * [compact] hides the sliders behind a Custom chip; otherwise they are shown from the start.
 * Drives the shared [SoundEq] engine.
 */
@Composable
fun EqualizerPanel(
    modifier: Modifier = Modifier,
    sliderHeight: Dp = 150.dp,
    showTitle: Boolean = true,
    /** `true` hides the band sliders behind a Custom chip; `false` shows them from the start. */
    compact: Boolean = false,
) {
    val context = LocalContext.current
    // Load the saved EQ settings.
    LaunchedEffect(Unit) { SoundEq.load(context) }
    // Delegating to the state means every settings change made through SoundEq recomposes this
    // panel.
    val settings by SoundEq.settings

    // Compact mode hides the sliders by default.
    var showBands by rememberSaveable {
        mutableStateOf(!compact)
    }

    Column(
        modifier = modifier.testTag("sound-eq"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: optional title, then the on/off switch.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            if (showTitle) {
                Icon(Ph.slidersHorizontal, null, Modifier.size(20.dp), tint = C.iconTone)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.mobile_eqTitle), color = C.ink, fontWeight = FontWeight.Bold, style = Txt.h3)
            }
            Spacer(Modifier.weight(1f))
            Text(stringResource(R.string.mobile_eqOn), color = C.muted, style = Txt.xs)
            Spacer(Modifier.width(8.dp))
            Switch(
                checked = settings.enabled,
                onCheckedChange = { SoundEq.setEnabled(it) },
                modifier = Modifier.testTag("sound-eq-switch"),
                colors = SwitchDefaults.colors(
                    checkedThumbColor = C.onBlue,
                    checkedTrackColor = C.blue, uncheckedThumbColor = C.muted,
                    uncheckedTrackColor = C.hover, uncheckedBorderColor = C.border,
                ),
            )
        }

        // Preset chips in a horizontally scrolling row; tapping one applies that preset.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (p in SoundEq.Preset.entries) {
                // A preset chip shows as selected only while the EQ is on and that preset is
                // active, so no chip is highlighted while the EQ is switched off.
                Chip(stringResource(presetLabel(p)), settings.enabled && settings.preset == p) { SoundEq.choose(p) }
            }
            // Compact mode: the Custom chip toggles the band sliders.
            if (compact) {
                // In compact mode this chip stays highlighted while the sliders are open, and also
                // while the EQ is on with hand-set gains (preset is null).
                Chip(stringResource(R.string.mobile_eqCustom), showBands || (settings.enabled && settings.preset == null)) { showBands = !showBands }
            } else if (settings.preset == null) {
                // Otherwise show "Custom" while no preset is active; tapping it turns the EQ on.
                Chip(stringResource(R.string.mobile_eqCustom), settings.enabled) { SoundEq.setEnabled(true) }
            }
        }

        // The combined frequency-response curve, shown in both modes.
        EqCurve(settings.gains, settings.enabled, Modifier.fillMaxWidth().height(if (compact) 36.dp else 52.dp))

        // The per-band sliders, spaced evenly across the panel width.
        if (showBands) {
            Row(
                Modifier.fillMaxWidth().testTag("sound-eq-bands"),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // The index into FREQS is also the index into settings.gains and the band number
                // passed to setBand, so gains must have an entry for every frequency.
                SoundEq.FREQS.forEachIndexed { i, f ->
                    // Boosts extend up toward +12 dB, cuts down toward -12 dB.
                    GainSlider(settings.gains[i], freqLabel(f), settings.enabled, sliderHeight) { SoundEq.setBand(i, it) }
                }
            }
            // Reset to the Flat preset.
            TextButton(onClick = { SoundEq.choose(SoundEq.Preset.Flat) }, modifier = Modifier.align(Alignment.End)) {
                Text(stringResource(R.string.mobile_eqFlat), style = Txt.xs)
            }
        }
    }
}

/**
 * The combined frequency response from 20 Hz to 20 kHz, sampled at 73 log-spaced points:
 * a dashed 0 dB axis, a gradient fill between the axis and the curve, and the response line.
 * While [enabled] is false the curve is drawn in the muted color.
 */
@Composable
private fun EqCurve(gains: List<Float>, enabled: Boolean, modifier: Modifier) {
    val boost = if (enabled) C.blue else C.muted
    val cut = if (enabled) C.glowPink else C.muted
    val axis = C.border

    // Keyed on gains, so the 73 response samples are recomputed only when a band value changes,
    // not on every redraw.
    val points = remember(gains) {
        // Sample the engine's response at 73 log-spaced frequencies.
        (0..72).map { i -> SoundEq.responseDb(gains, 20f * 1000f.pow(i / 72f)) }
    }
    androidx.compose.foundation.Canvas(modifier) {
        val mid = size.height / 2f
        // 0-dB axis hairline.
        drawLine(axis, Offset(0f, mid), Offset(size.width, mid), strokeWidth = 1.dp.toPx(), pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(floatArrayOf(6f, 6f)))

        val path = androidx.compose.ui.graphics.Path()
        val fill = androidx.compose.ui.graphics.Path()
        points.forEachIndexed { i, p ->
            val x = size.width * i / (points.size - 1)
            // ±12 dB maps to 2 dp inside the top or bottom edge, and the clamp keeps larger
            // responses on the canvas; for example, with mid = 26 dp, +6 dB lands 12 dp above the
            // axis.
            val y = mid - (mid - 2.dp.toPx()) * (p / 12f).coerceIn(-1f, 1f)
            if (i == 0) {
                // The fill path starts on the axis and rises to the first sample, so with the
                // closing segment it encloses the area between the curve and 0 dB.
                path.moveTo(x, y); fill.moveTo(x, mid); fill.lineTo(x, y)
            } else {
                path.lineTo(x, y); fill.lineTo(x, y)
            }
        }
        // Close the fill back to the baseline so it tints under the whole curve.
        fill.lineTo(size.width, mid); fill.close()

        // The vertical gradient tints the area above the axis in the boost color and the area
        // below it in the cut color, fading near the axis.
        drawPath(fill, androidx.compose.ui.graphics.Brush.verticalGradient(listOf(boost.copy(alpha = 0.28f), boost.copy(alpha = 0.04f), cut.copy(alpha = 0.22f))))
        // The response line, shading from the boost color to the cut color and back.
        drawPath(
            path,
            androidx.compose.ui.graphics.Brush.horizontalGradient(listOf(boost, cut, boost)),
            style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2.dp.toPx(), cap = androidx.compose.ui.graphics.StrokeCap.Round),
        )
    }
}

/**
 * A vertical gain slider for one band, -12 to +12 dB with 0 dB at the center. Drawn as a
 * track, a fill from the center to the current value and a thumb; tap or drag to set the
 * gain. The value is exposed to accessibility services as an adjustable progress range.
 */
@Composable
private fun GainSlider(value: Float, label: String, enabled: Boolean, height: Dp, onValueChange: (Float) -> Unit) {
    // The pointerInput(Unit) blocks below are never restarted, so they read the callback through
    // this state to always call the latest onValueChange.
    val onChange = androidx.compose.runtime.rememberUpdatedState(onValueChange)

    // Gain at [y] along [height]: top is +12 dB, center 0 dB, bottom -12 dB, snapped to 0.5 dB.
    fun valueAt(y: Float, height: Float): Float =
        ((1f - (y / height).coerceIn(0f, 1f)) * 2f - 1f)
            .let { t -> (t * 12f * 2f).roundToInt() / 2f }

    // Tone of the fill and thumb; muted while the EQ is off.
    val tone = if (enabled) C.blue else C.muted
    val track = C.border; val surface = C.surface; val shadow = C.shadow
    val terminal = C.style.terminal
    // For example, 3.0 shows as "+3", 2.5 as "+2.5", −3.0 as "-3" and 0 as "0", because only
    // positive values get a plus sign.
    val shown = (if (value > 0f) "+" else "") + if (value % 1f == 0f) value.toInt().toString() else "%.1f".format(value)
    // The spoken text always uses one decimal place (for example "+3.0"), unlike the shortened
    // label shown on screen.
    val a11y = stringResource(R.string.mobile_eqBand, label, (if (value > 0f) "+" else "") + "%.1f".format(value))
    androidx.compose.foundation.layout.Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The current gain above the slider.
        Text(
            shown, color = if (enabled && value != 0f) C.ink else C.muted,
            style = Txt.xs, maxLines = 1,
        )
        // The pointer handlers and the Canvas both sit inside the 8 dp vertical padding, so a
        // touch y and the drawn knob use the same coordinate space.
        androidx.compose.foundation.layout.Box(
            Modifier
                .width(28.dp)
                .height(height)
                .padding(vertical = 8.dp)
                // One accessibility node carrying the band label and gain; setProgress
                // snaps to the same 0.5 dB grid as dragging.
                .semantics(mergeDescendants = false) {
                    contentDescription = a11y
                    // From −12 to +12 in 0.5 dB steps there are 48 intervals, which gives 47 steps
                    // between the two endpoints.
                    progressBarRangeInfo = ProgressBarRangeInfo(value, -12f..12f, steps = 47)
                    setProgress { v ->
                        onChange.value((v.coerceIn(-12f, 12f) * 2f).roundToInt() / 2f)
                        true
                    }
                }
                .pointerInput(Unit) {
                    // The gain is set only when the press ends in a release; a press that is
                    // cancelled, for example when the drag handler consumes the movement, does not
                    // fire.
                    detectTapGestures(onPress = { o ->
                        if (tryAwaitRelease()) onChange.value(valueAt(o.y, size.height.toFloat()))
                    })
                }
                .pointerInput(Unit) {
                    // Each drag event consumes the change and sets the gain from the pointer's
                    // absolute y, so the thumb follows the finger rather than moving by the drag
                    // delta.
                    detectDragGestures { change, _ ->
                        change.consume(); onChange.value(valueAt(change.position.y, size.height.toFloat()))
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            androidx.compose.foundation.Canvas(Modifier.matchParentSize()) {
                val cx = size.width / 2f
                val trackW = 6.dp.toPx()
                val mid = size.height / 2f
                // Inverse of valueAt without the snapping: +12 dB is at the top (0), −12 dB at the
                // bottom, and +6 dB halfway between the top and the center.
                val knobY = mid - (value / 12f) * mid
                // The terminal style draws square track ends; otherwise the ends are fully rounded
                // with radius trackW / 2.
                val radius = if (terminal) 0f else trackW / 2f
                // Track.
                drawRoundRect(
                    track, Offset(cx - trackW / 2f, 0f), Size(trackW, size.height),
                    cornerRadius = CornerRadius(radius, radius),
                )
                // Colored fill from the axis center to the live value (boost up / cut down).
                drawRoundRect(
                    tone, Offset(cx - trackW / 2f, min(knobY, mid)), Size(trackW, max(knobY, mid) - min(knobY, mid)),
                    cornerRadius = CornerRadius(radius, radius),
                )
                // Thumb: a filled, outlined rectangle in terminal style, otherwise a shadowed ring.
                val r = 9.dp.toPx()
                // The terminal thumb is a 2r × 1.2r rectangle centered on knobY; the other style
                // draws a shadow 2 dp lower, then the surface disc, then the colored ring.
                if (terminal) {
                    drawRect(surface, Offset(cx - r, knobY - r * 0.6f), Size(r * 2f, r * 1.2f))
                    drawRect(
                        tone, Offset(cx - r, knobY - r * 0.6f), Size(r * 2f, r * 1.2f),
                        style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.5.dp.toPx()),
                    )
                } else {
                    drawCircle(
                        shadow, r, Offset(cx, knobY + 2.dp.toPx()),
                    )
                    drawCircle(surface, r, Offset(cx, knobY))
                    drawCircle(
                        tone, r, Offset(cx, knobY),
                        style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2.5.dp.toPx()),
                    )
                }
            }
        }
        // The band's frequency label below the slider.
        Text(
            label, color = C.muted,
            style = Txt.xs, maxLines = 1,
        )
    }
}

/**
 * Frequencies of 1000 Hz and above are shown in kHz, rounded to whole numbers: for example 1000 →
 * "1k", 1500 → "2k" and 62.5 → "63".
 */
private fun freqLabel(f: Float): String = if (f >= 1000f) "${(f / 1000f).roundToInt()}k" else "${f.roundToInt()}"

/**
 * The when is exhaustive over the enum, so adding a Preset requires adding its label resource here
 * before the code compiles.
 */
private fun presetLabel(p: SoundEq.Preset): Int = when (p) {
    SoundEq.Preset.Flat -> R.string.mobile_eqFlat; SoundEq.Preset.Bass -> R.string.mobile_eqBass; SoundEq.Preset.Treble -> R.string.mobile_eqTreble
    SoundEq.Preset.Vocal -> R.string.mobile_eqVocal; SoundEq.Preset.Rock -> R.string.mobile_eqRock; SoundEq.Preset.Dance -> R.string.mobile_eqDance
    SoundEq.Preset.Soft -> R.string.mobile_eqSoft
}
