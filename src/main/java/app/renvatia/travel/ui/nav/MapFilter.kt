package app.renvatia.travel.ui.nav

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 地图信息过滤按钮的描述。
 *
 * - [icon] / [label]:按钮图标与文字标签。
 * - [on]:当前 filter 是否启用。
 * - [enabled]:false 时按钮不可用。
 * - [onClick]:点击回调。
 */
data class MapFilter(
    val icon: ImageVector,
    val label: String,
    val on: Boolean,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
