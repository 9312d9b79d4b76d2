package app.renvatia.player

/**
 * 创建 VLC 选项；字幕字号随缩放系数反向调整，系数限制在 0.6..1.8。
 */
fun newVlcOptions(focusBoost: Float = 1f): ArrayList<String> = arrayListOf(
    "--no-video-title-show",
    "--network-caching=1500",
    "--freetype-rel-fontsize=${(16 / focusBoost.coerceIn(.6f, 1.8f)).toInt()}",
)

/**
 * A video engine (Media3 or VLC) behind one seam: what the player reads every tick and what it
 * tells the engine to do. [release] ends the engine; nothing plays after it.
 */
interface VideoController : AutoCloseable {
    val position: Long
    val duration: Long
    val playing: Boolean
    /** Whether the user asked to play (it may still be buffering or waiting for audio focus). */
    val playRequested: Boolean
    val ended: Boolean
    val failed: Boolean
    val seekable: Boolean
    val buffering: Boolean
    /** The picture's width over its height as it shows, null until the video track is known. */
    val videoAspectRatio: Float?
    /** Why this engine cannot play the source and VLC should take over; null while it copes. */
    val fallbackReason: String? get() = null
    fun play()
    fun pause()
    fun seek(time: Long)
    fun speed(rate: Float)
    fun volume(level: Float)
    /** The audio tracks, or the subtitle tracks when [audioTrack] is false. */
    fun tracks(audioTrack: Boolean): List<VideoTrack>
    /** Picks the audio (or subtitle) track [id]; null turns subtitles off. */
    fun select(audioTrack: Boolean, id: String?)
    fun release() = close()
}

/**
 * The aspect ratio a [width] × [height] picture shows at, with its sample aspect ratio [sar] and
 * turned a quarter when [rotated]; null when the size is not known yet.
 */
fun renderedVideoAspect(width: Int, height: Int, sar: Float, rotated: Boolean): Float? {
    if (width <= 0 || height <= 0) return null
    val aspect = width * sar / height
    return if (rotated) 1f / aspect else aspect
}
