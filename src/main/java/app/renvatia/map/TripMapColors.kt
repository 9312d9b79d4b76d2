package app.renvatia.map

/** Colours used to draw trips on the map. */
data class TripMapColors(
    val stop: Int,
    val endpoint: Int,
    val ink: Int,
    val route: Int,
    val selected: Int,
)
