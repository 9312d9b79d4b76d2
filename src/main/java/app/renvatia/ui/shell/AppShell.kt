/*
 * Draws the app's bottom navigation bar and keeps its badge counts fresh. Feature entries are
 * sorted into a fixed order and filtered to those shown on the bar. Each bar entry is matched to
 * its AppTab and drawn as a cell that reports taps through onSelect. AppBottomBar calls
 * AppTabSignals so polling runs while the bar is on screen. The poller writes counts into
 * TabRequests state, which the cells read for their badges, so a new count recomposes the bar.
 * Look and layout switch on the C.style flags flat, terminal and sectionColors.
 */
package app.renvatia.ui.shell

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renvatia.net.ApiClient
import app.renvatia.net.MusicApi
import app.renvatia.pen.PenEntry
import app.renvatia.ui.AnimatedFooterWordmark
import app.renvatia.ui.C
import app.renvatia.ui.CalendarEntry
import app.renvatia.ui.ChatEntry
import app.renvatia.ui.FeatureEntry
import app.renvatia.ui.FilesEntry
import app.renvatia.ui.GpsEntry
import app.renvatia.ui.HomeEntry
import app.renvatia.ui.LifeEntry
import app.renvatia.ui.MarkIcon
import app.renvatia.ui.MoreEntry
import app.renvatia.ui.PlayEntry
import app.renvatia.ui.Radii
import app.renvatia.ui.SectionAccents
import app.renvatia.ui.StoriesEntry
import app.renvatia.ui.TabRequests
import app.renvatia.ui.Txt
import app.renvatia.ui.kit.CountBadge
import app.renvatia.ui.kit.chunky
import app.renvatia.ui.kit.coachTarget
import kotlinx.coroutines.delay

/** 全部功能入口，按 TabSpec.order 排序（无 TabSpec 的排最前）。 */
val appEntries: List<FeatureEntry> = listOf<FeatureEntry>(
    HomeEntry, CalendarEntry, StoriesEntry, LifeEntry, GpsEntry,
    PlayEntry, FilesEntry, MoreEntry, PenEntry, ChatEntry,
).sortedBy { it.tab?.order }

/* 底栏只留 onBar 的功能（无 TabSpec 的也留）；顺序同 appEntries。 */
val barEntries: List<FeatureEntry> = appEntries.filter { it.tab?.onBar != false }

@Composable
fun AppBottomBar(current: AppTab, onSelect: (AppTab) -> Unit) {
    // Called first so the badge polling lives and dies with the bar's place in composition.
    AppTabSignals()
    // flat picks between a fixed-height strip with a top border and a padded, framed "chunky" bar
    // with springy icon pops.
    val flat = C.style.flat
    val border = C.border
    Column(
        Modifier.background(C.bg).coachTarget("tabs"),
        verticalArrangement = Arrangement.Top,
    ) {
        // Insets padding comes before height, so in flat mode the bar is 64dp plus the
        // navigation-bar inset. The Column's C.bg shows through the inset area.
        val barMod = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .then(if (flat) Modifier else Modifier.padding(start = 10.dp, top = 4.dp, end = 10.dp, bottom = 8.dp))
            .then(
                if (flat) Modifier
                    .height(64.dp)
                    // flat 底栏：surface 铺底，顶边一根 1dp 边框线
                    .background(C.surface)
                    .drawBehind {
                        drawLine(
                            border,
                            Offset(0f, 0f),
                            Offset(size.width, 0f),
                            strokeWidth = 1.dp.toPx(),
                        )
                    }
                else Modifier.chunky(28.dp, if (C.style.terminal) C.menuFill else C.surface, lip = 4.dp, border = C.menuRule).padding(vertical = 6.dp)
            )
        // Cells share the width by weight: the Life cell takes 1.35 and every other cell takes 1.
        // With five cells, Life gets 1.35/5.35, about a quarter of the width.
        Row(
            barMod,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each entry must be the feature of some AppTab, because first throws if none matches.
            barEntries.forEach { e ->
                val t = AppTab.entries.first { it.feature == e }
                val selected = t == current
                // SideEffect writes the section accent only after the composition is applied,
                // never during it. It runs on every recomposition while this cell is selected.
                if (selected && C.style.sectionColors) SideEffect { C.sectionAccent = SectionAccents.forMark(e.tab!!.markRes) }
                // 选中项用 onMenuChosen，未选项用 menuInk
                val contentColor = if (selected) C.onMenuChosen else C.menuInk
                // 选中图标轻微放大（弹性 spring）；flat 不放大
                val scale by animateFloatAsState(
                    if (selected && !flat) 1.15f else 1f,
                    spring(dampingRatio = 0.35f, stiffness = 500f),
                    label = "bar-pop",
                )
                // The Life cell shows the animated wordmark in place of an icon and label. It has
                // no badge and no pill. Unlike the other cells, it keeps the default click
                // indication.
                if (t == AppTab.Life) {
                    // 页脚动态字标：选中时下缘短高亮条
                    Box(
                        Modifier.weight(1.35f).height(46.dp)
                            .clickable { onSelect(t) },
                        contentAlignment = Alignment.Center,
                    ) {
                        AnimatedFooterWordmark(Modifier.size(62.dp, 31.dp))
                        if (selected) {
                            Box(
                                Modifier.align(Alignment.BottomCenter).size(18.dp, 4.dp)
                                    .clip(Radii.pill).background(C.accent),
                            )
                        }
                    }
                } else {
                // This is remembered by position inside the loop, so each cell keeps its own
                // source while the bar's entry order stays fixed. Passing it with a null
                // indication suppresses the ripple.
                val itemInteraction = remember { MutableInteractionSource() }
                Column(
                    Modifier.weight(1f)
                        .clickable(interactionSource = itemInteraction, indication = null) { onSelect(t) }
                        // flat：选中项铺淡蓝底，顶边一根 2dp 蓝线
                        .then(
                            if (flat) {
                                // The colour is read during composition so the draw lambda below
                                // uses that value.
                                val blue = C.blue
                                Modifier.fillMaxHeight().then(
                                    if (selected) Modifier
                                        .background(blue.copy(alpha = 0.1f))
                                        .drawBehind {
                                            // The rect is anchored at the top-left and 2dp tall,
                                            // which makes the top stripe over the tinted selected
                                            // cell.
                                            drawRect(
                                                color = blue,
                                                size = Size(size.width, 2.dp.toPx()),
                                            )
                                        }
                                    else Modifier
                                )
                            } else Modifier
                        )
                        .padding(vertical = 2.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // This fixed 46x30dp box holds the pill, the icon and the badge. The badge is
                    // offset past the box's top-right corner.
                    Box(Modifier.size(46.dp, 30.dp), contentAlignment = Alignment.Center) {
                        // 选中药丸底色：terminal 用 menuChosen，非 flat 用淡蓝，其余透明
                        val pillFill: Color = when {
                            // Unselected cells get a fully transparent fill in every style.
                            !selected -> C.blue.copy(alpha = 0f)
                            // Terminal is checked before flat, so a flat terminal style still gets
                            // menuChosen.
                            C.style.terminal -> C.menuChosen
                            // A selected cell in a non-flat, non-terminal style gets blue at alpha
                            // 0.24 in dark mode and 0.13 in light mode.
                            !flat -> C.blue.copy(alpha = if (C.isDark()) 0.24f else 0.13f)
                            else -> C.blue.copy(alpha = 0f)
                        }
                        // matchParentSize keeps the pill from changing the box's size.
                        Box(Modifier.matchParentSize().clip(Radii.pill).background(pillFill))
                        // Scaling in graphicsLayer enlarges the icon only when drawn, so
                        // neighbours don't shift. With damping 0.35 the spring overshoots past
                        // 1.15 before settling. Every cell except Life must have a TabSpec, or the
                        // !! throws.
                        MarkIcon(t.feature.tab!!.markRes, 22.dp, Modifier.graphicsLayer { scaleX = scale; scaleY = scale }, contentColor, selected = selected)
                        CountBadge(
                            when (t) {
                                // Home's badge is pending offers plus unread chat. For example, 2
                                // offers and 3 unread messages show 5.
                                AppTab.Home -> TabRequests.pendingOffers.intValue + TabRequests.chatUnread.intValue
                                // Play's badge adds the two counts that AppTabSignals polls.
                                AppTab.Play -> TabRequests.playPending.intValue + TabRequests.musicNew.intValue
                                else -> 0
                            },
                            Modifier.align(Alignment.TopEnd).offset(10.dp, (-6).dp),
                        )
                    }
                    Spacer(Modifier.height(2.dp))
                    // The label is held to one line so long translations can't change the cell
                    // height.
                    Text(
                        stringResource(t.feature.tab!!.labelRes),
                        color = contentColor,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = (0.1).sp,
                        maxLines = 1,
                        style = Txt.xs,
                    )
                }
                }
            }
        }
    }
}

/** 底栏角标信号：每 60 秒拉取 PLAY 待处理数与音乐新分享数；chatUnread 变化时重新开始。 */
@Composable
fun AppTabSignals() {
    // This context is captured by the coroutine for both network calls.
    val ctx = LocalContext.current
    // Reading intValue here makes the key follow chatUnread, so each change cancels the loop and
    // starts a fresh fetch at once.
    val chatUnread = TabRequests.chatUnread.intValue
    LaunchedEffect(chatUnread) {
        // The loop ends only when the effect is cancelled, either by leaving composition or by a
        // key change. delay is where that cancellation is seen.
        while (true) {
            // A failed request keeps the previous count. A response without "pending" sets the
            // count to 0.
            runCatching { ApiClient.get(ctx, "/api/play/xxx/pending").optInt("pending", 0) }.onSuccess { TabRequests.playPending.intValue = it }
            runCatching { MusicApi.sharedNews(ctx).total }.onSuccess { TabRequests.musicNew.intValue = it }
            // The 60 seconds are counted after both requests finish, so each cycle lasts a little
            // longer than a minute.
            delay(60_000)
        }
    }
}
