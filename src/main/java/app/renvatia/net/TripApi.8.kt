/*
 * Holds immutable data classes, nested in TripApi, for routes, runs and their views, search
 * results and spending entries. They get value equality and copy from being data classes. The only
 * derived value is whether a run is still live.
 */
package app.renvatia.net

class TripApi {
    data class Route(
        val revision: Int,
        val profile: String,
        val distance: Double,
        val duration: Double,
        val coordinates: List<Coordinate>,
        val legs: List<Leg>,
        val avoidanceViolation: Boolean,
    )

    /**
     * Callers building a Run may leave out zone and planShift. These then fall back to a fixed
     * zone id and an empty map.
     */
    data class Run(
        val startedAt: String,
        val endedAt: String?,
        val byMe: Boolean,
        val visits: Map<String, Visit>,
        val km: Double,
        val pauses: List<Pause>,
        /** the run's time zone */
        val zone: String = "Asia/Bangkok",
        val planShift: Map<String, Int> = emptyMap(),
    ) {
        /** A run is live until it has an end time. */
        val live get() = endedAt == null
    }

    /** A run with its track and last known position. */
    data class RunView(
        val run: Run?,
        val track: List<Coordinate>,
        val position: Coordinate?,
        val positionAt: String?,
        val photos: List<Photo> = emptyList(),
        val days: List<Day> = emptyList(),
        val fuel: List<Fuel> = emptyList(),
        val moves: List<Move> = emptyList(),
    )

    data class SearchResult(
        val id: String,
        val name: String,
        val address: String,
        val lat: Double,
        val lng: Double,
    )

    /**
     * Only amount must be given; category and note may be null.
     */
    data class Spent(val amount: Double, val category: String?, val note: String?)
}
