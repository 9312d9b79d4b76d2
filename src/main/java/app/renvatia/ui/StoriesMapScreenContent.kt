/*
 * Shows story pins on a full-screen map, with a top bar holding a close control and a pin count,
 * and a bottom card for the pin the user picked. Two MutableState objects owned by the caller
 * carry the state. The pins list feeds both the map and the count. The picked value is written by
 * a map tap and decides whether the bottom card is drawn. Tapping the card passes the pin id to
 * onOpen, while tapping its maps link starts an ACTION_VIEW geo intent through the given Context.
 * Nothing here clears picked, so the card stays until the caller resets it or another pin is
 * tapped.
 */
package app.renvatia.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import androidx.compose.ui.layout.ContentScale
import app.renvatia.core.design.R
import app.renvatia.map.StoriesPinMap
import app.renvatia.net.LocalDay
import app.renvatia.net.StoriesApi

/**
 * 地理视图:在地图上显示 story 足迹,点中足迹后可打开那天的 story。
 */
internal class StoriesMapScreenContent(
    private val pins: MutableState<List<StoriesApi.StoryPin>>,
    private val picked: MutableState<StoriesApi.StoryPin?>,
    private val onClose: () -> Unit,
    private val onOpen: (String) -> Unit,
    private val ctx: Context,
) {
    /**
     * The operator lets a caller run the instance as a composable, as content(), reading pins and
     * picked on each recomposition.
     */
    @Composable
    operator fun invoke() {
        val bg = C.bg
        Box(Modifier.fillMaxSize().background(bg)) {
            // Remembered without keys, so the map gets the same callback instance on every
            // recomposition. Its write to picked recomposes the card block below.
            val onPinClick = remember {
                { pin: StoriesApi.StoryPin -> picked.value = pin }
            }
            // Drawn first inside the Box, so the top bar and the bottom card, which come later,
            // stack above the map.
            StoriesPinMap(
                pins = pins.value,
                onPinClick = onPinClick,
                modifier = Modifier.fillMaxSize(),
            )

            // 顶部条:关闭 + 足迹数
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(S.md),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    "✕",
                    style = Txt.lg,
                    color = C.ink,
                    modifier = Modifier
                        .background(C.surface)
                        .pressable(onClick = onClose)
                        .padding(horizontal = S.md, vertical = S.xs),
                )
                // Reads pins.value.size, so replacing the list updates the count; twelve pins show
                // "12".
                MonoText(
                    Mono.place,
                    "${pins.value.size}",
                    Modifier
                        .background(C.surface, Radii.pill)
                        .padding(horizontal = S.md, vertical = S.xs),
                    Txt.sm,
                )
            }

            // 点中某个足迹:底部出那天 story 卡 + 地图导航
            picked.value?.let { pin ->
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(S.md)
                        .background(C.surface)
                        .pressable(onClick = { onOpen(pin.id) })
                        .padding(S.sm),
                    horizontalArrangement = Arrangement.spacedBy(S.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The thumbnail appears only when imageUrl is non-null. Without it, the text
                    // column starts at the card's left edge.
                    pin.imageUrl?.let {
                        AsyncImage(
                            model = it,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.size(56.dp).clip(Radii.sm),
                        )
                    }
                    // weight(1f) gives the column all leftover width, which keeps the maps link
                    // pinned at the right end.
                    Column(Modifier.weight(1f)) {
                        // A blank or whitespace-only caption falls back to LocalDay.of applied to
                        // takenAt, so the line is never left empty.
                        Text(
                            pin.caption.ifBlank { LocalDay.of(ctx, pin.takenAt) },
                            style = Txt.sm,
                            color = C.ink,
                            maxLines = 2,
                        )
                        // Keeps at most the first ten characters of takenAt; a shorter string is
                        // shown whole.
                        Text(pin.takenAt.take(10), style = Txt.xs, color = C.muted)
                    }
                    val openMaps = stringResource(R.string.mobile_stOpenMaps)
                    // Keyed on ctx and pin, so picking another pin rebuilds the lambda with that
                    // pin's coordinates instead of the old ones.
                    val onOpenMaps = remember(ctx, pin) {
                        {
                            // The coordinates go in as both position and query; lat 1.5 and lng
                            // 2.5 give geo:1.5,2.5?q=1.5,2.5.
                            val uri = Uri.parse(
                                "geo:${pin.lat},${pin.lng}?q=${pin.lat},${pin.lng}"
                            )
                            try {
                                ctx.startActivity(
                                    Intent(Intent.ACTION_VIEW, uri)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            } catch (e: ActivityNotFoundException) {
                            }
                        }
                    }
                    // This clickable sits inside the card's own press handler and consumes the
                    // tap, so pressing the link opens the maps app rather than calling onOpen.
                    Text(
                        openMaps,
                        style = Txt.xs,
                        color = C.blueText,
                        modifier = Modifier
                            .clickable(onClick = onOpenMaps)
                            .padding(S.xs),
                    )
                }
            }
        }
    }
}
