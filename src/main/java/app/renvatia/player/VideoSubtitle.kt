package app.renvatia.player

/** A subtitle track to attach to the player (SRT unless another mime type is given). */
data class VideoSubtitle(val uri: String, val name: String, val mime: String = "application/x-subrip", val language: String? = null)
