package app.renvatia.ui

/** State of the video playback controls. */
internal data class VideoControlState(
    val title: String,
    val position: Long,
    val duration: Long,
    /** Whether playing is requested. */
    val requested: Boolean,
    val seekable: Boolean,
    val buffering: Boolean,
    val visible: Boolean,
    val locked: Boolean
)
