/*
 * Builds the appearance settings section: a grid of theme cards, an accent picker shown only when
 * the active theme has no fixed accent, and a language chip row. Every selection is written
 * directly through an AppPrefs setter, and the composables read AppPrefs.theme, accentKey and
 * locale to mark what is currently chosen. AppearanceSection lays out a ThemeCard per theme and
 * hosts AccentPicker, and themeLabel turns a theme's labelKey into the caption resource. A locale
 * change saves the preference first and only then calls the caller's onLocaleChanged callback.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.chunky

/**
 * Top-level appearance section; onLocaleChanged is invoked only when the chosen language code
 * differs from the stored one.
 */
@Composable
fun AppearanceSection(onLocaleChanged: () -> Unit) {
    val c = LocalContext.current
    // Holds whether the most recent theme switch threw; a later successful switch sets it back to
    // false, and since it is only remembered, it resets when the section leaves composition.
    var iconSetFailed by remember { mutableStateOf(false) }
    val themes = Themes.available(c)
    Column(Modifier.fillMaxWidth()) {
        SectionLabel(stringResource(R.string.theme_label))
        Text(stringResource(R.string.mobile_themeHint), style = Txt.xs, color = C.muted)
        Spacer(Modifier.height(S.sm))
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Each card needs at least 140dp plus one gap, and n cards have only n-1 gaps, so one
            // gap is added to the width first; with 8dp gaps and 400dp available, 408 / 148 = 2.75
            // gives 2 columns. The upper bound keeps a single short row from leaving empty
            // columns, and themes must not be empty or coerceIn throws.
            val cols = ((maxWidth + S.sm) / (140.dp + S.sm)).toInt()
                .coerceIn(1, themes.size)
            Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
                themes.chunked(cols).forEach { rowItems ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(S.sm),
                    ) {
                        rowItems.forEach { t ->
                            ThemeCard(t, selected = AppPrefs.theme.id == t.id, Modifier.weight(1f)) {
                                // A failing theme switch shows the app-icon error banner below.
                                iconSetFailed = runCatching { AppPrefs.setTheme(c, t) }.isFailure
                            }
                        }
                        // Pads a short last row with weighted spacers so its cards keep the same
                        // width as cards in full rows; 3 themes in 2 columns leave one card and
                        // one spacer in the second row.
                        repeat(cols - rowItems.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
        // The banner stays until the next theme tap runs setTheme without an exception.
        if (iconSetFailed) {
            Spacer(Modifier.height(S.sm))
            Banner(stringResource(R.string.mobile_appIconError), BannerTone.Danger)
        }
        Spacer(Modifier.height(14.dp))
        // Accent picker. Hidden for themes with a fixed accent.
        if (!AppPrefs.theme.fixedAccent) {
            AccentPicker()
            Spacer(Modifier.height(14.dp))
        }
        // Language switcher. Writes `locale` and notifies onLocaleChanged.
        SectionLabel(stringResource(R.string.settings_language))
        // Codes without an entry in names appear as the raw code, and an effective locale outside
        // names highlights "English".
        val codes = AppPrefs.LOCALES
        val names = mapOf("en" to "English", "th" to "ไทย", "zh" to "中文",
            "ja" to "日本語", "ru" to "Русский", "de" to "Deutsch")
        // Reflect the OS locale in the picker before the user has explicitly
        // chosen one (pref is "").
        val effectiveLocale = AppPrefs.locale.ifEmpty {
            // Uses the language of the first configured system locale, so a device set to Thai
            // highlights ไทย until a choice is saved.
            c.resources.configuration.locales[0].language
        }
        // Chips are matched by display name, so the tapped name is looked up in names to recover
        // its code; tapping the already stored language does nothing.
        ChipRow(
            options = codes.map { names[it] ?: it },
            selected = names[effectiveLocale] ?: "English",
            onSelect = { name ->
                val code = names.entries.first { it.value == name }.key
                if (AppPrefs.locale != code) {
                    // The locale is saved before onLocaleChanged runs, so the callback sees the
                    // new value.
                    AppPrefs.setLocale(c, code)
                    onLocaleChanged()
                }
            },
        )
    }
}

/**
 * Looked up with getValue, so every key in Accents.presets must have an entry here or composing
 * the swatch labels throws.
 */
private val accentLabelRes = mapOf(
    "blue" to R.string.mobile_accentCblue, "sky" to R.string.mobile_accentCsky,
    "red" to R.string.mobile_accentCred, "orange" to R.string.mobile_accentCorange,
    "yellow" to R.string.mobile_accentCyellow, "green" to R.string.mobile_accentCgreen,
    "teal" to R.string.mobile_accentCteal, "purple" to R.string.mobile_accentCpurple,
    "pink" to R.string.mobile_accentCpink, "graphite" to R.string.mobile_accentCgraphite,
)

/** Accent picker: preset swatches (light/dark per the active theme) + a custom
 *  hue slider. Stored as `accent` (a preset key or `hue:N`). */
@Composable
private fun AccentPicker() {
    // Read once per composition; both the swatch ring and the custom label colour compare against
    // it.
    val c = LocalContext.current
    val current = AppPrefs.accentKey.orEmpty()
    val customSelected = current.startsWith("hue:")
    // Starts the slider at the stored custom hue, or at 210 when the key is a preset: "hue:30"
    // gives 30f, while "blue" survives removePrefix unchanged and parses to null. Being keyless,
    // it keeps the user's slider position across recompositions even after a preset is picked.
    var hue by remember {
        mutableFloatStateOf(current.removePrefix("hue:").toFloatOrNull() ?: 210f)
    }
    SectionLabel(stringResource(R.string.mobile_accentLabel))
    Text(stringResource(R.string.mobile_accentHint), style = Txt.xs, color = C.muted)
    Spacer(Modifier.height(8.dp))
    // 5 swatches per row.
    Accents.presets.chunked(5).forEach { row ->
        Row(
            Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            row.forEach { a ->
                val sel = current == a.key
                // Swatches use the light or dark variant that matches the active palette.
                val col = if (C.isDark()) a.dark else a.light
                Column(
                    Modifier.width(60.dp).clickable { AppPrefs.setAccent(c, a.key) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A selected swatch gets a 3dp ring in the ink colour; unselected ones have a
                    // zero-width border in their own colour, so nothing shows.
                    Box(
                        Modifier.size(40.dp).clip(CircleShape).background(col)
                            .border(if (sel) 3.dp else 0.dp,
                                if (sel) C.ink else col, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The check mark switches to navy on light swatches (luminance above 0.45)
                        // and to onBlue on dark ones, so it stays visible.
                        if (sel) Icon(Ink.check, null,
                            tint = if (col.luminance() > 0.45f) C.navy else C.onBlue,
                            modifier = Modifier.size(20.dp))
                    }
                    Text(stringResource(accentLabelRes.getValue(a.key)),
                        style = Txt.xs,
                        color = if (sel) C.ink else C.muted,
                        maxLines = 1)
                }
            }
        }
    }
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.mobile_accentCustom),
            style = Txt.sm, color = if (customSelected) C.ink else C.muted,
            modifier = Modifier.width(88.dp))
        // Hue gradient under a continuous slider; the hue is saved on release.
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // Seven stops at hues 0, 59.8 and so on up to 358.8 span the slider's 0 to 359 range,
            // so each thumb position sits over roughly its own colour.
            val stops = (0..6).map { i ->
                val a = Accents.custom(i * 59.8f)
                if (C.isDark()) a.dark else a.light
            }
            Box(Modifier.fillMaxWidth().height(10.dp).clip(Radii.pill)
                .background(Brush.horizontalGradient(stops)))
            // Dragging only updates the local hue and thumb colour; the preference is written once
            // on release, truncated to an integer, so 123.7 is saved as "hue:123". Both track
            // colours are transparent so the gradient beneath shows through.
            Slider(
                value = hue,
                onValueChange = { hue = it },
                onValueChangeFinished = { AppPrefs.setAccent(c, "hue:${hue.toInt()}") },
                valueRange = 0f..359f,
                colors = SliderDefaults.colors(
                    thumbColor = Accents.custom(hue).let { if (C.isDark()) it.dark else it.light },
                    activeTrackColor = Color.Transparent, inactiveTrackColor = Color.Transparent,
                ),
            )
        }
    }
    Spacer(Modifier.height(8.dp))
    // Sample controls previewing the accent; pointer input is swallowed so they stay inert.
    Row(
        Modifier.pointerInput(Unit) {
            // Consuming every change in the Initial pass happens before the child button and
            // switch see the event, so they never react; the endless loop ends only when the
            // coroutine is cancelled as the row leaves composition.
            awaitPointerEventScope {
                while (true) {
                    awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
                }
            }
        },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The empty handlers are never reached, because the row consumes all pointer input.
        PrimaryButton(stringResource(R.string.common_save), onClick = {})
        Text("sample.example", style = Txt.sm, color = C.blueText)
        Switch(checked = true, onCheckedChange = {})
    }
}

/** Swatch card: a miniature of the theme's own palette
 *  (bg canvas + surface/accent/ink stripes) + its name. */
@Composable
private fun ThemeCard(
    theme: AppTheme,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The miniature is drawn from the card's own theme palette, not the active C colours, so each
    // card previews its theme regardless of which one is selected.
    val p = theme.palette
    // The selected card's outline uses the active theme's blue, and all others use the normal
    // border colour.
    val border = if (selected) C.blue else C.border
    Column(
        modifier.chunky(18.dp, C.surface, border = border, onClick = onClick)
            .padding(S.sm),
    ) {
        // miniature
        Row(Modifier.fillMaxWidth().height(44.dp)
            .clip(Radii.sm).background(p.bg).padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Three equal-weight stripes show the surface, accent and ink colours on the theme's
            // background.
            listOf(p.surface, p.blue, p.ink).forEach { col ->
                Box(Modifier.weight(1f).fillMaxHeight().clip(Radii.sm).background(col))
            }
        }
        Spacer(Modifier.height(S.xs))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only the selected card gets the filled check icon and its 4dp gap before the label,
            // which also turns bold.
            if (selected) {
                Icon(Ph.checkCircleFill, null, tint = C.blue,
                    modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
            }
            // Any labelKey other than classic, terminal or jojo falls back to the game theme's
            // label.
            Text(stringResource(themeLabel(theme)), style = Txt.sm, color = C.ink,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
        }
    }
}

/** The localized name for a theme: resolves the stable `labelKey` to a
 *  translated string resource. */
fun themeLabel(t: AppTheme): Int = when (t.labelKey) {
    "classic" -> R.string.mobile_themeClassic
    "terminal" -> R.string.mobile_themeTerminal
    "jojo" -> R.string.mobile_themeJojo
    else -> R.string.mobile_themeGame
}
