/*
 * Shared Compose pieces for screen chrome: a header, an empty-state mascot, a header action
 * button, a remote thumbnail, a section label and a terminal-style press background. AppHeader
 * layers an optional background image and a left-to-right fade under its title row, then closes
 * with a divider. RemoteThumb passes every URL through stableImageKey, so a re-signed URL for the
 * same image reuses one Coil memory and disk cache entry. Colors, spacing and style flags are read
 * from C, S and Txt each time these functions compose.
 */
package app.renvatia.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renvatia.core.design.R
import app.renvatia.ui.kit.AppGuide
import app.renvatia.ui.kit.CatPose
import app.renvatia.ui.kit.GuideIcon
import app.renvatia.ui.kit.Mascot
import app.renvatia.ui.kit.ThemeArt
import app.renvatia.ui.kit.chunky
import app.renvatia.ui.kit.whiteInk
import coil.compose.AsyncImage
import coil.request.ImageRequest

/** 页头:背景色 + 状态栏留白 + 底边线。
 *  可选背景:bgPair(按深浅色取图,bgAlpha 对应不透明度)或 bgArt 主题插画,均从左往右羽化融入 bg。
 *  heroIcon 非空时,标题前渲染 ThemeArt 图标;否则终端风显示 '>_' 前缀。 */
@Composable
fun AppHeader(title: String, subtitle: String? = null, trailing: (@Composable RowScope.() -> Unit)? = null,
              leading: (@Composable RowScope.() -> Unit)? = null, onBack: (() -> Unit)? = null,
              action: (@Composable () -> Unit)? = null, bgPair: Pair<Int, Int>? = null,
              bgAlpha: Pair<Float, Float> = 0.34f to 0.26f,
              heroIcon: Int? = null, bgArt: Int? = null, guide: AppGuide? = null) {
    // Applies only to bgArt: when C.style.artTinted is set, the illustration is drawn at 0.32
    // instead of 0.85.
    val heroAlpha = if (C.style.artTinted) 0.32f else 0.85f
    Column(
        Modifier.fillMaxWidth().background(C.bg).statusBarsPadding(),
        horizontalAlignment = Alignment.Start
    ) {
        // Background layers use matchParentSize, so they take the Box size set by the title Row
        // rather than setting it; the Row is declared last and draws on top.
        Box {
        // 背景插画(仅无 bgPair 时):右锚,从左往右羽化
        if (bgArt != null && bgPair == null) {
            // If both bgArt and bgPair are given, only bgPair is drawn.
            ThemeArt(bgArt, modifier = Modifier.matchParentSize().alpha(heroAlpha),
                scale = ContentScale.Crop, alignment = Alignment.CenterEnd)
            // 羽化盖图:bg 实色→透明
            Box(Modifier.matchParentSize().background(
                Brush.horizontalGradient(
                    0f to C.bg, 0.34f to C.bg.copy(alpha = 0.92f), 0.70f to C.bg.copy(alpha = 0.25f), 1f to Color.Transparent)))
        }
        if (bgPair != null) {
            // Both pairs are ordered (light, dark). With the default bgAlpha, the image is drawn
            // at 0.34 in light mode and 0.26 in dark mode.
            val bgImg = if (C.isDark()) bgPair.second else bgPair.first
            Image(painterResource(bgImg), contentDescription = null, modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop, alpha = if (C.isDark()) bgAlpha.second else bgAlpha.first)
            // 羽化盖图:bg 实色→透明
            Box(Modifier.matchParentSize().background(
                Brush.horizontalGradient(
                    0f to C.bg, 0.30f to C.bg.copy(alpha = 0.88f), 0.72f to C.bg.copy(alpha = 0.28f), 1f to Color.Transparent)))
        }
        // The 38dp minimum also fixes the smallest height of the background layers, since they
        // follow this Row.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 10.dp)
                .defaultMinSize(minHeight = 38.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // leading:可选左侧控件
            if (leading != null) {
                // The wrapper Row aligns leading items vertically and keeps a 12dp gap before the
                // brand area.
                Row(Modifier.padding(end = 12.dp), verticalAlignment = Alignment.CenterVertically) { leading() }
            }
            // 品牌区:heroIcon 的 ThemeArt 62×46
            if (heroIcon != null) {
                // heroIcon takes precedence, so the '>_' prefix appears only in terminal style
                // without a heroIcon.
                ThemeArt(heroIcon, Modifier.padding(end = 10.dp).size(62.dp, 46.dp)) {}
            } else if (C.style.terminal) {
                // 终端风标题前缀 '>_'
                Text(
                    ">_",
                    Modifier.padding(end = 10.dp),
                    color = C.ink,
                    style = Txt.h2
                )
            }
            // weight(1f) gives the text column all leftover width, which keeps trailing pinned to
            // the right edge.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(fill = false) + 省略号:标题超长不挤开说明入口
                    Text(title, Modifier.weight(1f, fill = false), color = C.textBright,
                        fontWeight = FontWeight.Bold, letterSpacing = (-0.3).sp,
                        overflow = TextOverflow.Ellipsis, maxLines = 1, style = Txt.h2)
                    // 说明入口:贴标题右,点开说明窗
                    if (guide != null) GuideIcon(guide)
                }
                // onBack and action are used only inside this branch, so without a subtitle
                // neither has any effect.
                if (subtitle != null)
                    Box {
                        // Padding before clickable sits outside the tap area and padding after it
                        // sits inside, so only 1dp above the text responds to taps.
                        Text(subtitle,
                            Modifier.padding(top = 3.dp)
                                .then(if (onBack != null) Modifier.clickable(onClick = onBack) else Modifier)
                                .padding(top = 1.dp),
                            color = C.textMid, overflow = TextOverflow.Ellipsis, maxLines = 1, style = Txt.xs)
                        // action shares the subtitle's Box and is drawn over it at top-start
                        // unless its own modifiers place it elsewhere.
                        if (action != null) action()
                    }
            }
            if (trailing != null)
                Row(Modifier.padding(start = 12.dp), horizontalArrangement = Arrangement.spacedBy(S.sm),
                    verticalAlignment = Alignment.CenterVertically) { trailing() }
        }
        }
        // The divider sits outside the layered Box, so background art never covers it.
        HorizontalDivider(thickness = 1.dp, color = C.border)
    }
}

/**
 * 统一的「空态」插画:按 image id 选 CatPose,渲染像素猫。
 *
 * @param image 插画资源 id(empty_chat / empty_files / empty_friends / empty_stories / empty_requests / empty_shorts)
 */
@Composable
fun EmptyScene(image: Int, height: Int, modifier: Modifier = Modifier) {
    // Only the light drawable ids are matched. Any other id, including a dark variant, falls to
    // Sleep; for example, empty_files_light gives Search.
    val pose = when (image) {
        R.drawable.empty_chat_light -> CatPose.Hello
        R.drawable.empty_files_light, R.drawable.empty_stories_light -> CatPose.Search
        R.drawable.empty_friends_light, R.drawable.empty_requests_light -> CatPose.Wait
        R.drawable.empty_shorts_light -> CatPose.Map
        else -> CatPose.Sleep
    }
    // The drawable itself is never drawn; only the mascot is shown, at a fixed 168dp.
    Box(modifier.fillMaxWidth().padding(top = S.md), contentAlignment = Alignment.Center) {
        Mascot(pose, size = 168.dp)
    }
}

/** HeaderIconBtn:页头动作按钮,按 variant 取底色/前景色/边色 */
@Composable
fun HeaderIconBtn(icon: ImageVector, onClick: () -> Unit, variant: BtnVariant = BtnVariant.Ghost,
                   label: String? = null, contentDescription: String? = null) {
    // These three when expressions have no else branch, so a variant must be listed in all three.
    val face = when (variant) { BtnVariant.Primary -> C.press; BtnVariant.Danger -> C.dangerPress; BtnVariant.Ghost -> C.surface }
    val fg = when (variant) { BtnVariant.Primary -> C.onPress; BtnVariant.Danger -> C.onDanger; BtnVariant.Ghost -> C.iconTone }
    val edge = when (variant) { BtnVariant.Primary -> C.pressEdge; BtnVariant.Danger -> C.redHover; BtnVariant.Ghost -> C.edge }
    // 纯图标 = 42dp 定宽;带文字时取消定宽,按内容长
    val faceMod = Modifier.height(44.dp).then(if (label == null) Modifier.width(42.dp) else Modifier)
    // Only Ghost gets an outline; Primary and Danger pass a null border.
    val outline: Color? = if (variant == BtnVariant.Ghost) C.border else null
    // The horizontal padding comes after chunky, so it pads the content inside the face and
    // applies only when there is a label.
    Row(
        modifier = faceMod.chunky(
            surface = face, edge = edge, lip = 3.dp, border = outline,
            radius = 22.dp, onClick = onClick
        ).then(if (label != null) Modifier.padding(horizontal = 12.dp) else Modifier),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription, Modifier.size(19.dp), tint = fg)
        if (label != null) Text(label, color = fg, fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.2.sp, style = Txt.sm)
    }
}

/** RemoteThumb — 远端缩略图:Coil 内存+磁盘缓存,缓存键为 stableImageKey(去掉签名轮换参数的 URL)。
 *  data 为空就画占位块。 */
@Composable
fun RemoteThumb(data: String?, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Crop) {
    // Null, empty or whitespace-only data draws only the C.card box with the caller's modifier.
    if (data.isNullOrBlank()) {
        Box(modifier.background(C.card))
        return
    }
    val context = LocalContext.current
    // Both values are remembered per data string, so a new signed URL rebuilds the request while
    // still reaching the same cached entry through key.
    val key = remember(data) { stableImageKey(data) }
    val request = remember(data) {
        ImageRequest.Builder(context)
            .data(data)
            .memoryCacheKey(key)
            .diskCacheKey(key)
            .build()
    }
    // The C.card background stays under the image and shows while it loads or when loading fails.
    Box(modifier.background(C.card)) {
        AsyncImage(model = request, contentDescription = null, modifier = Modifier.matchParentSize(),
            contentScale = contentScale)
    }
}

/** 节标签:大写 + 粗体,字号与字距取 Txt.label,弱字色。 */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() does not depend on the device locale, so a label comes out the same on
    // every device.
    Text(text.uppercase(), modifier, color = C.textDim, fontSize = Txt.label.fontSize,
        fontWeight = FontWeight.Bold, letterSpacing = Txt.label.letterSpacing)
}

/**
 * Drops query parameters named t, exp or sig, or starting with X-Amz-, and keeps the rest in
 * order; for example, "/a.png?w=200&sig=x&t=9" becomes "/a.png?w=200".
 */
fun stableImageKey(url: String): String {
    val q = url.indexOf('?')
    if (q < 0) return url // 无查询参:直接作稳定键
    // Names are compared case-sensitively, a segment without '=' counts as a name on its own, and
    // empty segments from doubled or trailing '&' pass through.
    val keep = url.substring(q + 1).split('&').filter { kv ->
        val k = kv.substringBefore('=')
        k != "t" && k != "exp" && k != "sig" && !k.startsWith("X-Amz-") // 剔预签名轮换参
    }
    // When every parameter is removed, the '?' is dropped as well, so "/a.png?sig=x" becomes
    // "/a.png".
    return url.substring(0, q) + if (keep.isEmpty()) "" else "?" + keep.joinToString("&")
}

/** 终端风按压底:内缩 inset 后实色填充 + 1dp 描边;非终端风原样返回。 */
@Composable
fun Modifier.termPress(pressed: Boolean = false, enabled: Boolean = true, inset: Dp = 0.dp): Modifier {
    // Outside terminal style the receiver comes back unchanged, and whiteInk is not applied
    // either.
    if (!C.style.terminal) return this
    val base = if (pressed) C.pressAlt else C.press
    // Disabled fades both the pressed and the resting color to 40%.
    val face = if (enabled) base else base.copy(alpha = 0.40f) // 禁用淡化
    val line = C.pressEdge
    // Both rectangles are shrunk by inset on every side; a 100×40px node with t=4 gets a fill at
    // (4,4) of size 92×32.
    return this.drawBehind {
        val t = inset.toPx()
        val lw = 1.dp.toPx()
        val inner = Size(size.width - t * 2, size.height - t * 2)
        drawRect(face, Offset(t, t), inner)
        // 描边居中落在填充区内缘
        val edge = lw / 2 + t
        // With lw=2px and t=4, the stroke rectangle is at (5,5) with size 90×30, so the full
        // stroke width stays inside the fill.
        drawRect(line, Offset(edge, edge), Size(inner.width - lw, inner.height - lw), style = Stroke(lw))
    }.whiteInk(enabled)
}

/** Looks of a [HeaderIconBtn]. */
enum class BtnVariant { Primary, Danger, Ghost }
