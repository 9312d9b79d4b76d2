/*
 * Computes a trip's day span, stop counts, driving totals and visit time from the stops, their
 * schedule and optional route legs. Calendar days come from the dates the two colour callbacks
 * give each stop. Each leg is assigned to the day its starting stop is left, which drives the
 * per-day figures.
 */
package app.renvatia.net

import java.time.LocalDate

/**
 * Derived trip metrics — a pure function of the stops, the route and the per-stop schedule.
 *
 * `stops` counts the planned stops (endpoints excluded), `stays` the overnight stops among
 * them and `visits` the remaining, non-stay stops.
 */
data class TripSummary(
    val days: Int,
    val nights: Int,
    val stops: Int,
    val visits: Int,
    val stays: Int,
    val visited: Int,
    val distance: Double?,
    val driveSeconds: Double?,
    val visitMinutes: Int,
    val depart: TripSchedule.Clock?,
    val arrive: TripSchedule.Clock?,
    val perDay: List<Day>,
) {
    /**
     * One calendar date in the span. It holds the non-endpoint stops whose on-date is that day,
     * plus the distance and drive time of legs whose from-stop leaves on that day.
     */
    data class Day(val day: String, val stops: Int, val distance: Double, val driveSeconds: Double)

    companion object {
        /** Summarise a trip.
         *
         * @param places      the trip's stops; endpoints are excluded from stops/visits.
         * @param schedule    per-stop schedule, keyed by stop id.
         * @param route       leg summaries, or null when unrouted. Without legs
         *                    distance/driveSeconds stay null.
         * @param colorOn     dated day a stop is attributed to.
         * @param colorLeave  dated day a departure is attributed to.
         */
        fun of(
            places: List<TripApi.Stop>,
            schedule: Map<String, TripSchedule.Stop>,
            route: TripApi.Route?,
            colorOn: (TripApi.Stop) -> String?,
            colorLeave: (TripApi.Stop) -> String?,
        ): TripSummary {
            // Stays are kept here on purpose: the stops total includes them, and visits is derived
            // by subtraction.
            val visits = places.filter { !it.endpoint }
            val stays = visits.count { it.kind == "stay" }

            // Both on-dates and leave-dates widen the span, and strings that fail ISO parsing are
            // dropped. The sort puts parseable ISO dates in calendar order for four-digit years.
            val dated = places.flatMap { listOf(colorOn(it), colorLeave(it)) }
                .filterNotNull()
                .filter { runCatching { LocalDate.parse(it) }.isSuccess }
                .sorted()

            // Every calendar date from the earliest to the latest dated stop, so a date with
            // no stops still counts as a trip day; capped at 400 days.
            val span: List<String> = if (dated.isEmpty()) emptyList() else {
                val start = LocalDate.parse(dated.first())
                val end = LocalDate.parse(dated.last())
                generateSequence(start) { it.plusDays(1) }
                    .takeWhile { !it.isAfter(end) }
                    .take(400)
                    .map { it.toString() }
                    .toList()
            }

            // With no route, every day gets zero distance and drive time, but the trip totals stay
            // null.
            val legs = route?.legs ?: emptyList<TripApi.Leg>()
            // A leg whose from id matches no stop resolves to a null day. It still counts in the
            // trip totals but in no day.
            val stopById = places.associateBy { it.id }
            fun legDay(s: TripApi.Stop?, pick: (TripApi.Stop) -> String?): String? =
                if (s == null) null else pick(s)

            // Non-finite leg values count as zero.
            fun d(v: Double): Double = if (v.isInfinite() || v.isNaN()) 0.0 else v

            val ordered = TripApi.Plan("", "", places = places).ordered()
            // If no stop has the start role, the first ordered stop is used; finish falls back to
            // the last ordered stop in the same way.
            val start = ordered.firstOrNull { it.routeRole == "start" } ?: ordered.firstOrNull()
            val finish = ordered.firstOrNull { it.routeRole == "finish" } ?: ordered.lastOrNull()

            val days = span.size
            // A span of three dates gives 3 days and 2 nights. An empty span gives 0 and 0.
            val nights = maxOf(0, span.size - 1)

            return TripSummary(
                days = days,
                nights = nights,
                stops = visits.size,
                visits = visits.size - stays,
                stays = stays,
                visited = visits.count { it.state == "visited" },
                distance = if (legs.isEmpty()) null else legs.sumOf { d(it.distance) },
                driveSeconds = if (legs.isEmpty()) null else legs.sumOf { d(it.duration) },
                visitMinutes = places.filter { !it.endpoint && it.kind != "stay" }
                    .sumOf { TripSchedule.stopMinutes(schedule[it.id], it.durationMinutes ?: 0) },
                depart = start?.let { schedule[it.id]?.departure },
                arrive = if (finish == start) null else finish?.let { schedule[it.id]?.arrival },
                perDay = span.map { day ->
                    val mine = legs.filter { legDay(stopById[it.from], colorLeave) == day }
                    // A day with no stops or legs still appears, with zero counts and totals.
                    Day(
                        day = day,
                        stops = places.count { !it.endpoint && colorOn(it) == day },
                        distance = mine.sumOf { d(it.distance) },
                        driveSeconds = mine.sumOf { d(it.duration) },
                    )
                },
            )
        }
    }
}
