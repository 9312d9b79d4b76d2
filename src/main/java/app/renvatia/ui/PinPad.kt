/*
 * Draws a PIN entry screen's two parts: a row of dots showing how many digits have been typed, and
 * a circular keypad that reports digit, delete, biometric and optional enter presses through
 * callbacks. Neither composable holds state. The caller keeps the entered digits and passes their
 * count back as filled, so the dots stay in step with the keypad only through that value. Both
 * take their colours from a shared PinPadColors.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R

@Composable
fun PinDots(total: Int, filled: Int, colors: PinPadColors, modifier: Modifier = Modifier) {
    // The spoken progress includes only the filled count, not the total, formatted into the string
    // resource.
    val progress = stringResource(R.string.mobile_appLockProgress, filled.toString())
    Row(
        modifier = modifier.semantics {
            // The dots have no descriptions of their own, so a screen reader hears this one
            // progress label for the whole row.
            contentDescription = progress
        },
        horizontalArrangement = Arrangement.spacedBy(if (total > 6) 12.dp else 18.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A dot is filled when its index is below filled. For total 4 and filled 2, dots 0 and 1
        // are solid ink and dots 2 and 3 show ground with a dotRing border. A filled value of zero
        // or less leaves every dot hollow, and a value of total or more fills them all. Above 6
        // dots the gap shrinks from 18dp to 12dp.
        repeat(total) { index ->
            val isFilled = index < filled
            Box(
                modifier = Modifier
                    .size(14.dp)
                    .background(
                        color = if (isFilled) colors.ink else colors.ground,
                        shape = CircleShape,
                    )
                    .border(
                        width = 1.5.dp,
                        color = if (isFilled) colors.ink else colors.dotRing,
                        shape = CircleShape,
                    ),
            )
        }
    }
}

@Composable
fun PinKeys(
    colors: PinPadColors,
    enabled: Boolean,
    showBio: Boolean,
    onDigit: (String) -> Unit,
    onBack: () -> Unit,
    onBio: () -> Unit,
    modifier: Modifier = Modifier,
    /** When non-null the pad shows an "enter" key bottom-right, with back bottom-left and the bio
     *  key moved to an extra row. Null puts the bio key bottom-left and back bottom-right. */
    onEnter: (() -> Unit)? = null,
    /** Whether the enter key is active; when false it is dimmed and not clickable. */
    enterEnabled: Boolean = false,
) {
    val deleteLabel = stringResource(R.string.mobile_appLockDelete)
    val bioLabel = stringResource(R.string.mobile_appLockBioTitle)
    // Cap the pad's width rather than filling the screen, so the keypad doesn't stretch on a wide screen.
    Column(
        modifier = modifier.widthIn(max = 320.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // An empty string is a blank cell that keeps the three-column spacing. With onEnter the
        // bottom row is back, 0, enter. Without it the row is bio (or a blank), 0, back.
        val bottom = if (onEnter != null) listOf("back", "0", "enter") else listOf(if (showBio) "bio" else "", "0", "back")
        // In enter mode the bio key moves to a fifth row, centred between two blanks. Without
        // showBio no fifth row is added.
        val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), bottom) +
            if (onEnter != null && showBio) listOf(listOf("", "bio", "")) else emptyList()
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { key ->
                    val digit = key.length == 1
                    val enterKey = key == "enter"
                    // The order of these cases matters. An enabled enter key gets the ink fill and
                    // a disabled one falls through to the key colour. Bio, back and blank cells
                    // use the ground colour.
                    val keyBg = when {
                        digit -> colors.key
                        enterKey && enterEnabled -> colors.ink
                        !enterKey -> colors.ground
                        else -> colors.key
                    }
                    // Clipping first keeps the rectangular background and the click ripple inside
                    // the circle.
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .clip(CircleShape)
                            .background(keyBg, RectangleShape)
                            .clickable(enabled = key.isNotEmpty() && enabled && (!enterKey || enterEnabled)) {
                                // Blank cells are never clickable, enabled false locks the whole
                                // pad, and enter also needs enterEnabled, so this branch only runs
                                // for live keys.
                                when (key) {
                                    "bio" -> onBio()
                                    "back" -> onBack()
                                    "enter" -> onEnter?.invoke()
                                    else -> onDigit(key)
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // An enabled enter icon is tinted ground so it shows against its ink fill;
                        // a disabled one is muted.
                        when (key) {
                            "" -> Unit
                            "bio" -> Icon(Ph.fingerprint, contentDescription = bioLabel, modifier = Modifier.size(34.dp), tint = colors.accent)
                            "back" -> Icon(Ink.backspace, contentDescription = deleteLabel, modifier = Modifier.size(28.dp), tint = colors.ink)
                            "enter" -> Icon(
                                Ink.next,
                                contentDescription = stringResource(R.string.adult_unlock),
                                modifier = Modifier.size(30.dp),
                                tint = if (enterEnabled) colors.ground else colors.muted,
                            )
                            else -> Text(key, style = Txt.h1, fontWeight = FontWeight.Normal, color = colors.ink)
                        }
                    }
                }
            }
        }
    }
}

/** The colours of a PIN pad: digits and dots, the ground, empty dot rings, key faces, accent, muted. */
data class PinPadColors(
    val ink: Color,
    val ground: Color,
    val dotRing: Color,
    val key: Color,
    val accent: Color,
    val muted: Color,
)

/** The PIN pads' colours: on the app's own page, and on the private vault's dark ground. */
object PinPadDefaults {
    val page: PinPadColors
        @Composable get() = PinPadColors(C.ink, C.bg, C.border, C.surface, C.blue, C.muted)
    val vault = PinPadColors(
        ink = Color(0xFFF2F2F5), ground = Color(0xFF101114), dotRing = Color(0xFF5A5D66),
        key = Color(0xFF24262C), accent = Color(0xFF8AB4FF), muted = Color(0xFF8C8F99),
    )
}
