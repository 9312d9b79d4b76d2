/*
 * Draws the settings screen's header card and holds small helpers that read or write the screen's
 * MutableState holders. The header reads the account right away, then fetches usage once in a
 * LaunchedEffect. When that result arrives, the header recomposes, shows the meters and narrows
 * the title column. Layers stack inside one Box: wash, art, back button, meters, then the title
 * stack. Closing a page means setting the page state to null.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SettingsApi
import app.renvatia.ui.kit.ThemeArt

/**
 * Renders a fixed 168dp card that runs onHeaderClick when tapped anywhere; onBack defaults to
 * null, which hides the back button.
 */
@Composable
private fun SettingsHeader(
    onBack: (() -> Unit)? = null,
    onHeaderClick: () -> Unit = {}
) {
    val ctx = LocalContext.current
    // Read on each recomposition rather than remembered; a null account leaves only the title in
    // the bottom stack.
    val acct = RenvaTiaAuth.account(ctx)
    // Storage and transfer usage, fetched once; stays null (meters hidden) when the request fails.
    val usage = remember { androidx.compose.runtime.mutableStateOf<SettingsApi.Usage?>(null) }
    // Keyed on Unit, so the fetch runs once when the header enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        usage.value = runCatching { SettingsApi.usage(ctx) }.getOrNull()
    }
    Box(
        Modifier.fillMaxWidth().height(168.dp)
            .clickable(onClick = onHeaderClick),
        contentAlignment = Alignment.TopStart
    ) {
        // The gradient runs from C.blue at 10% alpha down to C.bg, or from fully transparent
        // C.blue when C.style.terminal is set.
        val washAlpha = if (C.style.terminal) 0.0f else 0.10f
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(C.blue.copy(alpha = washAlpha), C.bg))
            )
        )
        // Declared after the wash, so it draws above it, pinned top-right at 132 by 96dp.
        ThemeArt(
            R.drawable.game_head_settings,
            Modifier.align(Alignment.TopEnd)
                .padding(top = S.sm, end = S.md)
                .size(132.dp, 96.dp)
        )
        // The back button is shown only when a back action is given.
        if (onBack != null) {
            Box(Modifier.align(Alignment.TopStart).padding(S.sm)) {
                HeaderIconBtn(
                    Ink.back,
                    onBack,
                    contentDescription = stringResource(R.string.common_close)
                )
            }
        }
        // Bottom-right meters, left-aligned within their 46% band.
        if (usage.value != null) {
            // The null check on the line above guards this non-null assertion.
            val u = usage.value!!
            // The meters take 0.46 of the width and the title column 0.54, which together fill the
            // card exactly; on a 400dp card that is 184dp and 216dp.
            Column(
                Modifier.align(Alignment.BottomEnd).fillMaxWidth(0.46f)
                    .padding(end = S.lg, bottom = S.lg),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                UsageLines(stringResource(R.string.home_yourStorage), u.used, u.quota)
                Spacer(Modifier.height(S.xs))
                UsageLines(
                    stringResource(R.string.home_transferThisMonth),
                    u.transferred,
                    u.transferQuota
                )
            }
        }
        // Title to the left of the meters' band when they are shown, full-width otherwise — the
        // meters overlay rather than reflow, so the text must measure against the free width.
        Column(
            // fillMaxHeight so the bottom-anchored title/profile stack sits at the card bottom.
            Modifier.fillMaxHeight()
                .fillMaxWidth(if (usage.value != null) 0.54f else 1f)
                .padding(S.lg),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start
        ) {
            val uxSettingsTitle1 = stringResource(R.string.gps_uxSettings)
            Text(uxSettingsTitle1, style = Txt.h1, color = C.ink)
            if (acct != null) {
                // Profile line — avatar (or initial), name, handle and plan.
                Row(
                    Modifier.padding(top = S.sm),
                    horizontalArrangement = Arrangement.spacedBy(S.sm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier.size(36.dp).clip(CircleShape).background(C.blue),
                        contentAlignment = Alignment.Center
                    ) {
                        // When no avatar URL is available, the circle shows the label's first
                        // letter on C.blue instead.
                        val avatar = RenvaTiaAuth.avatarUrl(ctx)
                        if (avatar != null) {
                            RemoteThumb(avatar, Modifier.fillMaxSize())
                        } else {
                            // take(1) then uppercase turns a label of "ada" into "A"; an empty
                            // label leaves the circle without a letter.
                            Text(
                                acct.label.take(1).uppercase(),
                                style = Txt.md, color = C.onBlue
                            )
                        }
                    }
                    Column {
                        // One line each.
                        Text(acct.label, style = Txt.body, color = C.ink,
                            maxLines = 1)
                        // With handle "jo" and plan "Pro" this reads "@jo · Pro"; maxLines = 1
                        // keeps it to one line.
                        Text("@${acct.handle} · ${acct.plan}", style = Txt.xs, color = C.muted,
                            maxLines = 1)
                    }
                }
            }
        }
    }
}

/**
 * Clears the body flag by passing false to setSettingsBodyFlag.
 */
private fun clearSettingsBodyFlag(
    state: MutableState<Boolean>,
) {
    setSettingsBodyFlag(state, false)
}

/**
 * A null result means no page is open, which is the value closeSettingsPage writes.
 */
private fun settingsPage(
    state: MutableState<SetPage?>,
): SetPage? {
    return state.value
}

/**
 * Writing the state makes any composable that reads it recompose; passing null closes the page.
 */
private fun setSettingsPage(
    state: MutableState<SetPage?>,
    page: SetPage?,
) {
    state.value = page
}

private fun settingsBodyText(
    state: MutableState<String>,
): String {
    return state.value
}

/**
 * Routes null through setSettingsPage rather than writing the state directly.
 */
private fun closeSettingsPage(
    state: MutableState<SetPage?>,
) {
    setSettingsPage(state, null)
}
