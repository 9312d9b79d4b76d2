/*
 * Renders a two-level tab bar whose selection is driven entirely by the caller: each item is
 * matched to the selected key, and taps report that item's key back through the callbacks. When a
 * workspace presentation is present in the composition, both levels are converted to workspace
 * destinations and handed to the shared Tabs composable instead. Otherwise a padded column draws a
 * segmented main row with a sliding highlight pill, and a scrolling sub row below it, each level
 * only when its list is non-empty. The small Count pill supplies badges for both fallback levels.
 */
package app.renvatia.ui.kit

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlendModeColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.ui.C
import app.renvatia.ui.Fonts
import app.renvatia.ui.Ink
import app.renvatia.ui.LocalWorkspacePresentation
import app.renvatia.ui.Ph
import app.renvatia.ui.Radii
import app.renvatia.ui.S
import app.renvatia.ui.Txt
import app.renvatia.ui.WorkspaceDestination

/** Count badge pill; shows "99+" above 99. */
@Composable
private fun Count(n: Int) {
    // The leading gap belongs to the badge itself, so callers can place Count straight after a
    // label without adding their own spacer.
    Spacer(Modifier.width(5.dp))
    Box(
        Modifier
            .border(1.5.dp, C.badgeRule, Radii.round)
            .clip(Radii.round)
            .background(C.badge)
            .padding(horizontal = 6.dp, vertical = 1.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Values above 99 are capped for display: 150 shows "99+", while 99 shows "99". Both
        // callers only invoke this when the badge is positive.
        Text(
            if (n > 99) "99+" else "$n",
            style = Txt.xs,
            fontWeight = FontWeight.Bold,
            color = C.onBadge,
        )
    }
}

/**
 * Two-level tab navigator. When a workspace presentation is provided, it draws the tabs;
 * otherwise level 1 is a chunky-pill segmented control and level 2 is an optional
 * horizontally-scrolling pill row.
 */
@Composable
fun TwoLevelTabs(
    main: List<TabItem>,
    selected: String,
    onSelect: (String) -> Unit,
    sub: List<TabItem> = emptyList(),
    subSelected: String? = null,
    onSubSelect: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // A non-null presentation takes over drawing completely, and none of the fallback layout below
    // is used.
    val wp = LocalWorkspacePresentation.current
    if (wp != null) {
        // A destination always needs an icon, so items without one fall back to the folder icon.
        // Selection is plain key equality, so a selected key matching no item leaves every
        // destination unselected.
        val mainDestinations = main.map { item ->
            WorkspaceDestination(
                key = item.key,
                title = item.label,
                icon = item.icon ?: Ink.folder,
                selected = item.key == selected,
                badge = item.badge,
                onSelect = { onSelect(item.key) },
            )
        }
        // Sub items are matched against subSelected and report through onSubSelect, keeping the
        // two levels' selections independent.
        val subDestinations = sub.map { item ->
            WorkspaceDestination(
                key = item.key,
                title = item.label,
                icon = item.icon ?: Ink.folder,
                selected = item.key == subSelected,
                badge = item.badge,
                onSelect = { onSubSelect(item.key) },
            )
        }
        // The early return stops the fallback column from also being drawn beneath the delegated
        // tabs.
        wp.Tabs(mainDestinations, subDestinations, modifier)
        return
    }
    Column(
        modifier
            .fillMaxWidth()
            .background(C.bg)
            .padding(horizontal = S.md, vertical = S.sm),
        verticalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        // Level 1 — chunky pill segmented control; a pill slides behind the chosen tab
        // (it jumps without animation in the flat style).
        if (main.isNotEmpty()) {
            // The 4dp padding comes before the content, so the maxWidth seen inside is the inner
            // width, with the padding already taken off.
            BoxWithConstraints(Modifier.fillMaxWidth().height(50.dp).clip(Radii.pill).background(C.menuFill).border(1.5.dp, C.menuRule, Radii.pill).padding(4.dp)) {
                // Each tab gets an equal share, for example 328dp across 4 tabs gives 82dp. The
                // coercion only guards the division, since the list is non-empty here.
                val segW = maxWidth / main.size.coerceAtLeast(1)
                // indexOfFirst returns -1 when no key matches, and coercing that to 0 parks the
                // pill under the first tab.
                val selIdx = main.indexOfFirst { it.key == selected }.coerceAtLeast(0)
                // With 82dp segments and the third tab chosen (index 2), the pill's target offset
                // is 164dp.
                val pillOffset = segW * selIdx
                // The spring value is always computed, but it is only used when the style is not
                // flat.
                val pillXDp by animateDpAsState(pillOffset, spring(0.62f, 420f), label = "tab-pill")
                val flat = C.style.flat
                // Declared before the Row, so the pill is drawn underneath the tab contents.
                Box(
                    Modifier.offset(x = if (flat) pillOffset else pillXDp).width(segW).fillMaxHeight().chunky(20.dp, surface = C.menuChosen, lip = 3.dp, edge = C.menuChosen),
                )
                // This row fills the same inner box, so each weight(1f) cell lines up with one
                // segW-wide pill slot.
                Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                    main.forEach { item ->
                        val on = item.key == selected
                        // The chosen tab's icon or art springs up to 1.18x scale, while the flat
                        // style and unchosen tabs stay at 1x.
                        val pop by animateFloatAsState(if (on && !flat) 1.18f else 1f, spring(0.35f, 500f), label = "tab-pop")
                        // indication = null removes the ripple, so the sliding pill is the only
                        // tap feedback.
                        val interaction = remember { MutableInteractionSource() }
                        // The click lambda is keyed on onSelect and item, so it is rebuilt only
                        // when one of those changes.
                        val click = remember(onSelect, item) { { onSelect(item.key) } }
                        Row(
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .clickable(interactionSource = interaction, indication = null, onClick = click)
                                .padding(bottom = 3.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Tab art if present, else the vector icon. The art is tinted
                            // only in the terminal style; the chosen state pops its scale.
                            val artRes = item.art?.let { themedArt(it) }
                            // Art takes priority over the vector icon, and an item with neither
                            // shows its label alone.
                            if (artRes != null) {
                                Image(
                                    painterResource(artRes),
                                    null,
                                    Modifier.size(26.dp).graphicsLayer { scaleX = pop; scaleY = pop },
                                    colorFilter = if (C.style.terminal) BlendModeColorFilter(if (on) C.onMenuChosen else C.menuInk, BlendMode.SrcIn) else null,
                                )
                                // Art gets a 5dp gap and icons a 6dp gap before the label.
                                Spacer(Modifier.width(5.dp))
                            } else item.icon?.let { ic ->
                                Icon(
                                    if (on) Ph.fill(ic) else ic, null,
                                    Modifier.size(20.dp).graphicsLayer { scaleX = pop; scaleY = pop },
                                    tint = if (on) C.onMenuChosen else C.menuInk,
                                )
                                Spacer(Modifier.width(6.dp))
                            }
                            // Only a chosen tab in a non-flat style switches font family, using
                            // the terminal font in the terminal style and the game font otherwise.
                            val labelStyle = if (on && !flat) Txt.sm.copy(fontFamily = if (C.style.terminal) Fonts.term else Fonts.game) else Txt.sm
                            Text(item.label, style = labelStyle, fontWeight = if (on) FontWeight.Bold else FontWeight.Medium, color = if (on) C.onMenuChosen else C.menuInk, maxLines = 1)
                            if (item.badge > 0) Count(item.badge)
                        }
                    }
                }
            }
        }
        // Level 2 — horizontally-scrolling row; the chosen item is drawn as a chunky pill.
        if (sub.isNotEmpty()) {
            // The row scrolls sideways, so any number of sub items fits, with the scroll position
            // remembered across recompositions.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                sub.forEach { item ->
                    val on = item.key == subSelected
                    val subClick = remember(onSubSelect, item) { { onSubSelect(item.key) } }
                    // Only the chosen item is drawn as a chunky pill, which receives the click
                    // itself. Other items are clipped to a pill shape so their default ripple
                    // stays inside it.
                    val itemMod = if (on) {
                        Modifier.chunky(radius = 19.dp, lip = 3.dp, onClick = subClick)
                    } else {
                        Modifier
                            .clip(Radii.pill)
                            .clickable(onClick = subClick)
                    }
                    // The height is set before itemMod and the padding after it, so the horizontal
                    // padding falls inside the pill and its clickable area.
                    Row(
                        Modifier
                            .height(38.dp)
                            .then(itemMod)
                            .padding(horizontal = S.md),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The sub-level icon is optional and is tinted the same way as the label.
                        item.icon?.let { Icon(it, null, Modifier.size(16.dp), tint = if (on) C.ink else C.muted); Spacer(Modifier.width(5.dp)) }
                        Text(item.label, style = Txt.xs, fontWeight = if (on) FontWeight.Bold else FontWeight.Medium, color = if (on) C.ink else C.muted, maxLines = 1)
                        // The badge appears only for positive counts, matching the main level.
                        if (item.badge > 0) Count(item.badge)
                    }
                }
            }
        }
    }
}
