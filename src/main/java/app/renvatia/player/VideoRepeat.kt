package app.renvatia.player

/** How a video repeats: not at all, or from the start when it ends. VideoRepeat() is [Off]. */
enum class VideoRepeat {
    Off, One;

    /** Where to jump at [position] (or once [ended]): the start when this repeats, else null. */
    fun target(position: Long, ended: Boolean, seekable: Boolean, duration: Long): Long? =
        if (this == One && ended && (seekable || duration > 0L)) 0L else null

    companion object {
        operator fun invoke() = Off
    }
}
