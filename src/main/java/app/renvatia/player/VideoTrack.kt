package app.renvatia.player

/** A selectable player track with its display label and selection state. */
data class VideoTrack(val id: String, val label: String, val selected: Boolean)
