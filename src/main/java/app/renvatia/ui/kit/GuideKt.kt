/*
 * Shows a how-to guide for an AppGuide in a modal bottom sheet, opened from either a header icon
 * button or a standalone round icon. Each trigger keeps its own remembered open flag. Setting the
 * flag composes GuideSheet, and the sheet's dismiss callback clears it, so the sheet leaves
 * composition once closed. GuideSheet wraps GuideContent, which lays out the guide's title, intro,
 * numbered steps and optional tip. Both triggers carry the same "guide-button" test tag.
 */
package app.renvatia.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.ui.C
import app.renvatia.ui.HeaderIconBtn
import app.renvatia.ui.Ph
import app.renvatia.ui.Radii
import app.renvatia.ui.S
import app.renvatia.ui.Txt

/**
 * A header icon button that opens the guide's bottom sheet ([GuideSheet]) itself,
 * so callers just drop it in any header.
 */
@Composable
fun GuideButton(guide: AppGuide) {
    // Whether the guide sheet is showing.
    val open = remember { mutableStateOf(false) }
    // The tag is on the wrapper Box, so tests can find this trigger and GuideIcon by the same tag.
    Box(Modifier.testTag("guide-button"), contentAlignment = Alignment.TopStart) {
        HeaderIconBtn(Ph.warningCircle, onClick = { open.value = true })
    }
    // The sheet is composed only while the flag is true. The flag is remembered per call site, so
    // two buttons on one screen open and close their sheets independently.
    if (open.value) {
        GuideSheet(guide, onDismiss = { open.value = false })
    }
}

/** Sheet body for one guide: header with optional art, intro, numbered steps and optional tip.
 *  Scrolls vertically on its own. */
@Composable
fun GuideContent(guide: AppGuide) {
    // The full-width outer Box centers the column. On wide screens the content stops at 560dp and
    // stays centered instead of stretching.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        // The scroll is applied before the paddings, so the side and bottom padding belong to the
        // scrolled content and the bottom gap appears only at the end of the scroll.
        Column(
            Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = S.lg)
                .padding(bottom = S.xl)
                .testTag("guide-sheet"),
            verticalArrangement = Arrangement.spacedBy(S.sm)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(S.md), verticalAlignment = Alignment.CenterVertically) {
                // When art is null nothing is drawn here, and the weighted title column takes the
                // whole row.
                guide.art?.let { ThemeArt(it, modifier = Modifier.size(72.dp)) }
                Column(Modifier.weight(1f)) {
                    Text(
                        stringResource(R.string.mobile_guideButton),
                        style = Txt.xs,
                        color = C.muted
                    )
                    Text(guide.title, style = Txt.h3, color = C.ink)
                }
            }
            Text(guide.intro, style = Txt.body, color = C.ink)
            Text(
                stringResource(R.string.mobile_guideHow),
                style = Txt.sm,
                color = C.muted,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = S.xs)
            )
            // Badges are numbered from the zero-based index plus one, so three steps show 1, 2 and
            // 3. With an empty list, the "how" heading above still shows with no steps under it.
            guide.steps.forEachIndexed { i, step ->
                Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
                    Box(
                        Modifier
                            .size(24.dp)
                            .clip(Radii.round)
                            .background(C.press),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            "${i + 1}",
                            style = Txt.xs,
                            fontWeight = FontWeight.Bold,
                            color = C.onPress
                        )
                    }
                    // weight(1f) lets long step text wrap beside the fixed 24dp badge. The 2dp top
                    // padding nudges the text down next to the badge.
                    Text(
                        step,
                        style = Txt.body,
                        color = C.ink,
                        modifier = Modifier.weight(1f).padding(top = 2.dp)
                    )
                }
            }
            // The tip box is drawn only for a non-null tip. The first padding adds space above it.
            // The clip comes before the background so the fill has rounded corners. The last
            // padding insets the content within that fill.
            guide.tip?.let { tip ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = S.xs)
                        .clip(Radii.md)
                        .background(C.raise)
                        .padding(S.md),
                    horizontalArrangement = Arrangement.spacedBy(S.sm),
                    verticalAlignment = Alignment.Top
                ) {
                    // The content description is null because the bold tip label beside the icon
                    // carries the meaning.
                    Icon(
                        Ph.lightbulb,
                        contentDescription = null,
                        tint = C.iconTone,
                        modifier = Modifier.size(20.dp)
                    )
                    Column(Modifier.weight(1f)) {
                        Text(
                            stringResource(R.string.mobile_guideTip),
                            style = Txt.xs,
                            color = C.muted,
                            fontWeight = FontWeight.Bold
                        )
                        Text(tip, style = Txt.sm, color = C.ink)
                    }
                }
            }
        }
    }
}

/**
 * A standalone clickable icon that opens the guide sheet, for use outside a [HeaderIconBtn] header.
 */
@Composable
fun GuideIcon(guide: AppGuide) {
    // This is the same per-call-site open flag as in GuideButton, set by the click and cleared on
    // dismiss.
    val open = remember { mutableStateOf(false) }
    Box(
        Modifier
            .size(36.dp)
            .clip(Radii.round)
            .clickable { open.value = true }
            .testTag("guide-button"),
        contentAlignment = Alignment.Center
    ) {
        // Here the icon is the only visible content of the clickable Box, so it carries the guide
        // label as its content description.
        Icon(
            Ph.warningCircle,
            contentDescription = stringResource(R.string.mobile_guideButton),
            tint = C.iconTone,
            modifier = Modifier.size(22.dp)
        )
    }
    if (open.value) {
        GuideSheet(guide, onDismiss = { open.value = false })
    }
}

/**
 * The guide bottom sheet opened by [GuideButton] and [GuideIcon].
 */
@Composable
fun GuideSheet(guide: AppGuide, onDismiss: () -> Unit) {
    // skipPartiallyExpanded opens the sheet straight to full height with no half-open stop.
    // Dismissal is only reported through onDismiss, so the caller must stop composing the sheet
    // for it to go away.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = C.bg,
        contentColor = C.ink
    ) { GuideContent(guide) }
}
