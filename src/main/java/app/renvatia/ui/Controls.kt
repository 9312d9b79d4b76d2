/*
 * Stateless Compose controls that keep no state of their own: each takes its current value from
 * the caller and reports changes through callbacks, so the screen only changes once the caller
 * passes the new value back. ChipRow draws one Chip per option and marks each option equal to the
 * selected string. SearchField swaps its placeholder and clear icon on whether the text is empty.
 * SectionRow adds an optional trailing label, and SkeletonTile is a fixed loading box.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import app.renvatia.ui.kit.chunky

/** Selectable chip. [selected] switches the fill to blue and drops the border. */
@Composable
fun Chip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The click handler goes to chunky, so the whole chip is the tap target, and the padding
    // applied after it insets the label within that surface.
    Box(
        Modifier
            .chunky(
                18.dp,
                if (selected) C.blue else C.surface,
                if (selected) C.blueHover else C.edge,
                3.dp,
                if (selected) null else C.border,
                onClick = onClick,
            )
            .padding(horizontal = S.md, vertical = S.sm),
    ) {
        Text(
            label,
            fontSize = Txt.xs.fontSize,
            color = if (selected) C.onAccent else C.textMid,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/** A horizontal, scrollable row of selectable chips. */
@Composable
fun ChipRow(
    options: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each option string is both its label and its selection key, so if the list holds duplicates,
    // every copy equal to selected shows as selected.
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        contentPadding = PaddingValues(horizontal = 20.dp),
    ) {
        // A tap only reports the option: tapping "Week" while selected is "Day" calls
        // onSelect("Week"), and the chip turns blue only after the caller passes "Week" back as
        // selected.
        items(options) { opt ->
            Chip(opt, opt == selected, { onSelect(opt) })
        }
    }
}

/**
 * The shared search field: a pill with a search icon, a single-line text field with a
 * placeholder, and a clear button once something has been typed.
 */
@Composable
fun SearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
	Row(
		modifier = modifier.fillMaxWidth().height(46.dp)
			.clip(Radii.pill)
			.background(C.raise)
			.border(1.5.dp, C.controlRule(C.edge), Radii.pill)
			.padding(horizontal = S.md),
		verticalAlignment = Alignment.CenterVertically,
	) {
		// A null content description leaves the icon unannounced by accessibility services.
		Icon(Ink.search, null, Modifier.size(18.dp), tint = C.iconTone)
		// weight(1f) gives the text area all the width left over by the icons, so the clear icon
		// appearing narrows the field rather than pushing past the pill.
		Box(Modifier.weight(1f).padding(start = S.sm)) {
			// The placeholder is stacked in the same Box under the text field, and both sit at the
			// top start, so the cursor lines up with the placeholder text.
			if (value.isEmpty()) {
				Text(placeholder, fontSize = Txt.sm.fontSize, color = C.textDim)
			}
			// ImeAction.Search only sets the keyboard's action key; no keyboardActions are passed
			// here.
			BasicTextField(
				value = value,
				onValueChange = onValueChange,
				singleLine = true,
				textStyle = TextStyle(
					color = C.textBright,
					fontSize = Txt.sm.fontSize,
				),
				cursorBrush = SolidColor(C.accent),
				keyboardOptions = KeyboardOptions(
					imeAction = ImeAction.Search,
				),
				modifier = Modifier.fillMaxWidth(),
			)
		}
		// Clearing sends "" through the same callback as typing, so once the caller stores it, the
		// placeholder returns and this icon disappears.
		if (value.isNotEmpty()) {
			Icon(
				Ink.close,
				null,
				Modifier.size(16.dp).clickable { onValueChange("") },
				tint = C.textDim,
			)
		}
	}
}

/**
 * Section header row: a [SectionLabel] on the left, with an optional accent action on the
 * right (e.g. "See all"). Use [actionLabel] +
 * [onAction] for a tappable label, or just [actionLabel] for a plain value (e.g. "7 items").
 */
@Composable
fun SectionRow(
    label: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SectionLabel(label)
        // A null actionLabel shows nothing even when onAction is given; a label without onAction
        // gets no click handling.
        if (actionLabel != null) {
            Text(
                actionLabel,
                fontSize = Txt.xs.fontSize,
                color = C.accent,
                fontWeight = FontWeight.SemiBold,
                modifier = if (onAction != null) Modifier.clickable(onClick = onAction) else Modifier,
            )
        }
    }
}

/**
 * A static loading placeholder shaped like a content tile: a bordered `card` box.
 * [modifier] sets the size and inset.
 */
@Composable
fun SkeletonTile(modifier: Modifier = Modifier) {
	// The box has no content, so its size comes only from the modifier the caller passes.
	Box(
		modifier
			.clip(Radii.md)
			.background(C.card)
			.border(1.dp, C.border, Radii.md),
	)
}
