package app.renvatia.player

/**
 * 创建 VLC 选项；字幕字号随缩放系数反向调整，系数限制在 0.6..1.8。
 */
fun newVlcOptions(focusBoost: Float = 1f): ArrayList<String> = arrayListOf(
    "--no-video-title-show",
    "--network-caching=1500",
    "--freetype-rel-fontsize=${(16 / focusBoost.coerceIn(.6f, 1.8f)).toInt()}",
)
