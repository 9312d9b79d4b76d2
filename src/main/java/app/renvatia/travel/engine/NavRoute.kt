/*
 * Holds one computed route as immutable values: the polyline of points with its total distance and
 * duration, optional per-segment timing, congestion and speed-limit data, a summary, and the
 * ordered steps. Each step nests its spoken announcements and banners, and each banner nests lane
 * hints, so the route is read top-down from route to step to cue.
 */
package app.renvatia.travel.engine

data class NavRoute(
    val points: List<RouteEngine.RoutePoint>,
    val distanceMeters: Double,
    val durationSeconds: Double,
    val typicalSeconds: Double?,
    val steps: List<Step>,
    /** Per-segment travel times along [points]; may be null. */
    val segDurations: DoubleArray?,
    /** Per-segment congestion labels along [points]; may be null. */
    val segCongestion: List<String?>?,
    /** Per-segment speed limits along [points]; may be null. */
    val segMaxspeed: List<Int?>?,
    val summary: String,
) {
    /** One navigation step located at [location]. */
    data class Step(
        val distance: Double,
        val duration: Double,
        val name: String?,
        val instruction: String,
        val type: String,
        val modifier: String?,
        val location: RouteEngine.RoutePoint,
        val voice: List<Voice>,
        val banners: List<Banner>,
    )

    /** Spoken announcement at [distanceAlong]. */
    data class Voice(val distanceAlong: Double, val text: String)

    /** On-screen maneuver banner at [distanceAlong]. */
    data class Banner(
        val distanceAlong: Double,
        val primary: String,
        val type: String?,
        val modifier: String?,
        val secondary: String?,
        val lanes: List<Lane>,
    )

    /**
     * One lane of a banner: its indication strings plus an active flag.
     */
    data class Lane(val indications: List<String>, val active: Boolean)
}
