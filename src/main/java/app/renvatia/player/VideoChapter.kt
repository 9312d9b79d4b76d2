package app.renvatia.player

/** A chapter of the video: its place in the list, its title, where it starts (ms), and whether it plays now. */
data class VideoChapter(val index: Int, val title: String, val offset: Long, val selected: Boolean)
