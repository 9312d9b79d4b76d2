/*
 * Works out the arrival and departure times for each stop of a trip, building the whole plan from
 * the stop list. `ordered` fixes the walk order. `withSuggested` fills missing durations from a
 * name- or kind-based category. `schedule` then chains each non-skipped stop's departure through
 * the route leg into the next stop's arrival. `actuals` turns recorded visit instants into wall
 * clocks that `schedule` shows in place of the plan. `edit` runs `schedule` before and after a
 * patch, then shifts later stops' set times by the change in the edited stop's departure.
 */
package app.renvatia.net

import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.ceil

/**
 * Derives arrival and departure clocks along the ordered stops of a trip,
 * from set times, suggested durations, route legs and recorded visits.
 */
object TripSchedule {
    /**
     * `day` is an ISO date string and `time` is "HH:mm". `schedule` uses an empty day for stops
     * without a date, and `stopMinutes` and `edit` skip such clocks.
     */
    data class Clock(val day: String, val time: String)

    /**
     * `estimatedArrival` and `estimatedDeparture` are true when the time was derived rather than
     * set on the stop. `travel` is the arrival implied by the previous departure plus the route
     * leg. `waitMinutes` is how far a set arrival lies after that travel estimate.
     */
    data class Stop(
        val arrival: Clock?,
        val departure: Clock?,
        val estimatedArrival: Boolean,
        val estimatedDeparture: Boolean,
        val conflict: Boolean,
        val travel: Clock? = null,
        val waitMinutes: Int = 0,
        val actualArrival: Boolean = false,
        val actualDeparture: Boolean = false,
        /** The planned schedule, kept when recorded visit times replace it. */
        val planned: Planned? = null,
    )

    /**
     * The built-in defaults carry 0 samples.
     */
    data class Suggestion(val minutes: Int, val samples: Int)
    /**
     * `edit` puts these times on the edited stop when it rebuilds the schedule as it was before
     * the edit.
     */
    data class Baseline(val arrivalTime: String? = null, val departureTime: String? = null)
    /**
     * `departure` is null while the visit is still open, and `now` is the current wall clock in
     * the trip zone.
     */
    data class Actual(val arrival: Clock, val departure: Clock?, val now: Clock)
    data class Planned(val arrival: Clock?, val departure: Clock?)

    /**
     * Holds the same keys as `defaultSuggestions`, which are the values `category` can return.
     */
    val categories = listOf("cafe", "meal", "visit", "hotelVisit", "stay")

    /**
     * Start comes first and finish last, then stops sort by day string, then by their original
     * position. The index is kept so callers can write results back into the unsorted list.
     * Undated stops sort as "9999", after any ISO day below that year.
     */
    fun ordered(places: List<TripApi.Stop>): List<IndexedValue<TripApi.Stop>> = places.withIndex()
        .sortedWith(compareBy(
            { when (it.value.routeRole) { "start" -> -1; "finish" -> 1; else -> 0 } },
            { it.value.on ?: "9999" },
            { it.index },
        ))

    /**
     * Checks the shape only. A matching value can still fail to parse later, and the `runCatching`
     * wrappers absorb that.
     */
    private fun validDay(value: String?): Boolean = value?.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")) == true
    /**
     * Accepts 00:00 through 23:59 with two-digit fields.
     */
    fun validTime(value: String?): Boolean =
        value?.matches(Regex("([01][0-9]|2[0-3]):[0-5][0-9]")) == true
    /** Nights of a stay beyond the first one. */
    private fun extraNights(stop: TripApi.Stop): Int {
        val first = stop.on
        val last = stop.until
        // Only a stay with both ends set can have extra nights.
        if (stop.kind != "stay" || first == null || last == null) return 0
        return runCatching {
            // A stay whose ends are three days apart gives 3 - 1 = 2. Equal or reversed days clamp
            // to 0, and an unparseable day gives 0.
            maxOf(0, ChronoUnit.DAYS.between(
                LocalDate.parse(first), LocalDate.parse(last)
            ).toInt() - 1)
        }.getOrDefault(0)
    }
    /**
     * Treats the clock as UTC minutes since the epoch, so only differences and ordering matter. An
     * unparseable clock becomes Long.MIN_VALUE and compares as earliest.
     */
    private fun stamp(clock: Clock): Long = runCatching {
        LocalDateTime.parse("${clock.day}T${clock.time}").toEpochSecond(ZoneOffset.UTC) / 60L
    }.getOrDefault(Long.MIN_VALUE)

    /**
     * The inner `return null` leaves `plus` itself, because `runCatching` is inline. Years outside
     * 0..9999 and parse failures both give null.
     */
    private fun plus(clock: Clock, minutes: Long): Clock? = runCatching {
        val value = LocalDateTime.parse("${clock.day}T${clock.time}").plusMinutes(minutes)
        if (value.year !in 0..9999) return null
        Clock(value.toLocalDate().toString(), "%02d:%02d".format(Locale.US, value.hour, value.minute))
    }.getOrNull()

    /**
     * Yields a clock only when both the day and the time have a valid shape.
     */
    private fun at(day: String?, time: String?): Clock? =
        if (validDay(day) && validTime(time)) Clock(day!!, time!!) else null

    /**
     * A stay defaults to 18 * 60 = 1080 minutes, before `withSuggested` adds extra nights.
     */
    fun defaultSuggestions(): Map<String, Suggestion> = mapOf(
        "cafe" to Suggestion(30, 0),
        "meal" to Suggestion(60, 0),
        "visit" to Suggestion(90, 0),
        "hotelVisit" to Suggestion(90, 0),
        "stay" to Suggestion(18 * 60, 0),
    )

    fun category(place: TripApi.Stop): String {
        // A stay without a proper range, meaning a missing end or `until` not after `on`, counts
        // as a short hotel visit. ISO day strings compare correctly as plain text.
        if (place.kind == "stay") {
            return if (place.on == null || place.until == null || place.until <= place.on) {
                "hotelVisit"
            } else "stay"
        }
        // Applies NFKC and root lowercasing so width and case variants match. The cafe pattern is
        // tested first, so a name matching both patterns is a cafe.
        val name = Normalizer.normalize(place.name, Normalizer.Form.NFKC).lowercase(Locale.ROOT)
        return when {
            cafe.containsMatchIn(name) -> "cafe"
            meal.containsMatchIn(name) -> "meal"
            else -> "visit"
        }
    }

    fun withSuggested(
        places: List<TripApi.Stop>,
        suggestions: Map<String, Suggestion> = defaultSuggestions(),
        resuggest: Boolean = false,
    ): List<TripApi.Stop> {
        return places.map { place ->
            if (place.durationKnown && (!resuggest || place.durationSource != "suggested")) place else {
                // Start and finish endpoints get a duration of 0.
                val value = if (place.endpoint) 0 else {
                    val category = category(place)
                    val base = suggestions[category] ?: defaultSuggestions().getValue(category)
                    // For a stay of three nights the duration is 1080 + 2 * 1440 = 3960 minutes.
                    // The cap is one year, 525600 minutes.
                    minOf(24 * 60 * 365, base.minutes + extraNights(place) * 24 * 60)
                }
                place.withDuration(value, "suggested")
            }
        }
    }

    /**
     * Uses the start stop's departure first, otherwise the first ordered stop's, then `fallback`,
     * then 08:00.
     */
    fun departureTime(places: List<TripApi.Stop>, fallback: String?): String =
        ordered(places).let { items -> items.firstOrNull { it.value.routeRole == "start" } ?: items.firstOrNull() }
            ?.value?.departureTime ?: fallback ?: "08:00"

    /**
     * Gives null for an unparseable instant or an unknown zone id.
     */
    fun wallClock(iso: String, zone: String): Clock? = runCatching {
        val value = Instant.parse(iso).atZone(ZoneId.of(zone))
        Clock(value.toLocalDate().toString(), "%02d:%02d".format(Locale.US, value.hour, value.minute))
    }.getOrNull()

    /**
     * For 10:00 to 11:30 on one day the result is 90. Negative spans, spans over a year and
     * undated clocks give `fallback`.
     */
    fun stopMinutes(stop: Stop?, fallback: Int?): Int {
        val first = stop?.arrival
        val last = stop?.departure
        if (first == null || last == null || first.day.isEmpty() || last.day.isEmpty()) return fallback ?: 0
        val delta = stamp(last) - stamp(first)
        return if (delta in 0L..24 * 60 * 365L) delta.toInt() else fallback ?: 0
    }

    fun actuals(
        places: List<TripApi.Stop>,
        visits: Map<String, TripApi.Visit>?,
        zone: String,
        now: Long = System.currentTimeMillis(),
    ): Map<String, Actual> {
        // With no visits or a zone that cannot be read, no stop has actual times.
        if (visits.isNullOrEmpty()) return emptyMap()
        val current = wallClock(Instant.ofEpochMilli(now).toString(), zone) ?: return emptyMap()
        // An unparseable instant reads as 0 ms.
        val millis = { value: String -> runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(0L) }
        // Length of a visit span; an open span runs until now.
        fun span(pair: Pair<String, String?>): Long = (pair.second?.let(millis) ?: now) - millis(pair.first)
        val result = LinkedHashMap<String, Actual>()
        // Tracks the latest instant reached so far, so each stop's chosen span follows the one
        // before it in trip order.
        var reached = 0L
        for (item in ordered(places)) {
            val place = item.value
            // Skipped stops and stops with no recorded visit are left out.
            val visit = (if (place.state != "skipped") visits[place.id] else null) ?: continue
            val spans: List<Pair<String, String?>> =
                listOf(visit.arrivedAt to visit.leftAt) + visit.again.map { it.arrivedAt to it.leftAt }
            // A stay covers all its spans; other stops take the first span not before the
            // previous stop (with a minute of slack), else the longest one.
            val chosen = if (place.kind != "stay") {
                // For example, if the previous stop ended at 12:00, spans starting at 09:00 and
                // 13:00 lead to the 13:00 span. If every span starts before 11:59, the longest
                // span wins.
                spans.firstOrNull { millis(it.first) >= reached - 60000 } ?: spans.maxBy(::span)
            } else spans.first().first to spans.last().second
            reached = maxOf(reached, millis(chosen.second ?: chosen.first))
            // A span whose arrival cannot be converted is skipped, but it still advances
            // `reached`.
            val arrival = wallClock(chosen.first, zone) ?: continue
            result[place.id] = Actual(arrival, chosen.second?.let { wallClock(it, zone) }, current)
        }
        return result
    }

    fun edit(
        places: List<TripApi.Stop>,
        index: Int,
        keys: Set<String>,
        patch: (TripApi.Stop) -> TripApi.Stop,
        route: TripApi.Route?,
        startsOn: String,
        startTime: String?,
        suggestions: Map<String, Suggestion> = defaultSuggestions(),
        baseline: Baseline? = null,
    ): List<TripApi.Stop> {
        /** Shifts a valid time by [minutes]; null once the result leaves its day. */
        fun shifted(minutes: Long, time: String?, day: String?): String? = time?.let {
            // Without a day, or with an invalid time, the value passes through unchanged.
            if (day == null || !validTime(it)) return it
            val clock = runCatching { LocalDateTime.parse("${day}T$it").plusMinutes(minutes) }.getOrNull()
                ?: return null
            // A shift that crosses midnight clears the time instead of wrapping it.
            if (clock.toLocalDate().toString() != day) return null
            "%02d:%02d".format(Locale.US, clock.hour, clock.minute)
        }
        // An out-of-range index leaves the list untouched.
        val selected = places.getOrNull(index) ?: return places
        val timingChanged = listOf("arrivalTime", "departureTime", "durationMinutes", "on", "until")
            .any(keys::contains)
        // `resuggest` is true here, so a patch that changes the stop's category also refreshes its
        // suggested duration.
        val edited = withSuggested(places.mapIndexed { i, place -> if (i == index) patch(place) else place }, suggestions, true).toMutableList()
        if (!timingChanged) return edited
        // The schedule before the edit is built from the unpatched stops. `baseline` times, when
        // valid, stand in for the edited stop's own times.
        val planning = baseline?.let { edit ->
            places.mapIndexed { i, place ->
                if (i != index) place else place.copy(
                    arrivalTime = edit.arrivalTime?.takeIf(::validTime) ?: place.arrivalTime,
                    departureTime = edit.departureTime?.takeIf(::validTime) ?: place.departureTime,
                )
            }
        } ?: places
        val baseDeparture = schedule(planning, route, startsOn, startTime ?: "08:00")[selected.id]
        // Only editing the start stop's departure moves the trip's opening time.
        val departure = if (selected.routeRole == "start" && "departureTime" in keys)
            edited[index].departureTime ?: "08:00" else startTime ?: "08:00"
        // A duration-only edit clears the set departure, so `schedule` derives it as arrival plus
        // the new duration.
        if ("durationMinutes" in keys && "arrivalTime" !in keys && "departureTime" !in keys && !selected.endpoint) edited[index] =
            edited[index].copy(departureTime = null)
        var scheduled = schedule(edited, route, startsOn, departure)[selected.id]
        val arrival = scheduled?.arrival
        val last = scheduled?.departure
        // A set departure that falls after the arrival is turned into a manual duration equal to
        // the scheduled span, and the stop is then rescheduled.
        if (
            "durationMinutes" !in keys && edited[index].departureTime != null &&
            arrival != null && last != null && arrival.day.isNotEmpty() && last.day.isNotEmpty() &&
            stamp(last) >= stamp(arrival) && !selected.endpoint
        ) {
            edited[index] = edited[index].withDuration(stopMinutes(scheduled, edited[index].durationMinutes), "manual")
            scheduled = schedule(edited, route, startsOn, departure)[selected.id]
        }
        val actual = baseDeparture?.departure
        val after = scheduled?.departure
        // Later stops are only shifted by time edits, and only when both the old and new
        // departures are dated.
        if (listOf("arrivalTime", "departureTime", "durationMinutes").none(keys::contains)) return edited
        if (actual == null || actual.day.isEmpty() || after == null || after.day.isEmpty()) return edited
        val delta = stamp(after) - stamp(actual)
        if (delta == 0L) return edited
        // Every later stop in trip order keeps its spacing. If the departure moves from 10:00 to
        // 10:30, the delta is 30 and a later set arrival of 14:00 becomes 14:30.
        val tail = ordered(edited).dropWhile { it.index != index }.drop(1)
        tail.forEach { item ->
            val source = item.value
            // A stay's departure falls on its last day, so the shift is checked against `until`.
            val extra = if (source.kind == "stay") source.until ?: source.on else source.on
            edited[item.index] = source.copy(
                arrivalTime = shifted(delta, source.arrivalTime, source.on),
                departureTime = shifted(delta, source.departureTime, extra),
            )
        }
        return edited
    }

    /** With recorded [actuals], the plain schedule is kept alongside as the planned times. */
    fun schedule(
        places: List<TripApi.Stop>,
        route: TripApi.Route?,
        startsOn: String?,
        startTime: String?,
        actuals: Map<String, Actual>? = null,
    ): Map<String, Stop> {
        // With actuals present, a plain schedule without actuals is computed first to supply the
        // planned times.
        val placed = if (actuals.isNullOrEmpty()) null else schedule(places, route, startsOn, startTime)
        val ordered = ordered(places)
        // Skipped stops are left out of the chain, so travel legs link neighbouring non-skipped
        // stops.
        val pins = ordered.filter { it.value.state != "skipped" }
        val result = ordered.filter { it.value.state == "skipped" }.associate { it.value.id to Stop(null, null, false, false, false) }.toMutableMap()
        pins.forEachIndexed { index, item ->
            val place = item.value
            val id = place.id
            val previous = pins.getOrNull(index - 1)?.value?.id
            // An undated stop keeps only its own valid times, with an empty day, and feeds no
            // travel into the next stop.
            if (place.on == null) { result[id] = Stop(
                place.arrivalTime?.takeIf(::validTime)?.let { Clock("", it) },
                place.departureTime?.takeIf(::validTime)?.let { Clock("", it) }, false, false, false,
            ); return@forEachIndexed }
            val leg = route?.legs?.firstOrNull { it.from == previous && it.to == id }
            val departure = previous?.let { result[it]?.departure }
            // Leg duration is in seconds and is rounded up to whole minutes, so 125 s becomes 3
            // minutes. The previous departure must be dated.
            val travel = if (departure != null && departure.day.isNotEmpty() && leg != null && leg.duration.isFinite() &&
                !leg.duration.isNaN() && leg.duration >= 0
            ) plus(departure, ceil(leg.duration / 60).toLong()) else null
            // A travel estimate that lands before the stop's day is ignored.
            val start = travel?.takeIf { it.day >= place.on }
            val isStart = place.routeRole == "start"
            val isFinish = place.routeRole == "finish"
            /** A set arrival time outranks the travel estimate. */
            val first = if (isStart) null else at(place.on, place.arrivalTime)
            // An invalid set arrival blocks all fallbacks. Otherwise a set time wins over travel,
            // and the first stop with no departure opens at `startTime`.
            val arrival = if (isStart || (place.arrivalTime != null && !validTime(place.arrivalTime))) null else
                first ?: start ?: if (index == 0 && place.departureTime == null && !isStart) at(place.on, startTime) else null
            /** A finish has no departure. */
            val last = if (isFinish) null else at(if (place.kind == "stay") place.until ?: place.on else place.on, place.departureTime)
            // Tells a multi-night stay apart from a same-day stay. A multi-night stay with no
            // duration gets no derived departure.
            val continuousStay = place.kind == "stay" && place.until != null && place.until > place.on
            // Durations outside zero to one year count as 0.
            val duration = place.durationMinutes?.takeIf { it in 0..24 * 60 * 365 } ?: 0
            // The start stop departs at `startTime` only on the trip's first day.
            val open = if (isStart && place.on == startsOn) at(place.on, startTime) else null
            val departureValue = if (isFinish || (place.departureTime != null && !validTime(place.departureTime))) null else last
                ?: open ?: if (arrival == null || (continuousStay && place.durationMinutes == null)) null
                else plus(arrival, duration.toLong())
            // A conflict is a set arrival before the travel estimate, a departure before the
            // arrival, or travel landing on a different day.
            val conflict = first != null && start != null && stamp(first) < stamp(start) ||
                last != null && arrival != null && stamp(last) < stamp(arrival) ||
                start != null && start.day != place.on
            // If travel arrives at 10:20 and the set arrival is 11:00, the wait is 40 minutes.
            val wait = if (first != null && start != null && stamp(first) > stamp(start))
                (stamp(first) - stamp(start)).toInt() else 0
            val actual = actuals?.get(id)
            val value = if (actual == null) Stop(
                arrival, departureValue, arrival != null && first == null, departureValue != null && last == null,
                conflict, start, wait,
            ) else {
                val previousPlan = placed?.get(id)
                // A stay ends at its set departure, else at the planned departure if that is after
                // the actual arrival, else at arrival plus duration.
                val until = if (place.kind == "stay") {
                    last ?: previousPlan?.departure?.takeIf { stamp(it) > stamp(actual.arrival) }
                        ?: plus(actual.arrival, duration.toLong())
                } else {
                    // An ongoing visit is not expected to end before now.
                    plus(actual.arrival, duration.toLong())?.takeIf { stamp(it) > stamp(actual.now) } ?: actual.now
                }
                // The start shows no arrival and the finish no departure. An open visit's
                // departure is flagged as estimated.
                Stop(
                    if (isStart) null else actual.arrival,
                    if (isFinish) null else actual.departure ?: until,
                    false, actual.departure == null, false,
                    null, 0, !isStart, actual.departure != null,
                    planned = Planned(previousPlan?.arrival, previousPlan?.departure),
                )
            }
            result[id] = value
        }
        return result
    }

    /**
     * Matched against the normalized, lowercased stop name in `category`.
     */
    private val cafe = Regex("\u0e01\u0e32\u0e41\u0e1f|\u0e04\u0e32\u0e40\u0e1f\u0e48|coffee|caf[e\u00e9]|\u73c8\u7432|\u30ab\u30d5\u30a7|\u5496\u5561|\u043a\u0430\u0444\u0435|\u043a\u043e\u0444\u0435|kaffee")
    /**
     * Used only when the cafe pattern does not match, and also matched against the normalized,
     * lowercased name.
     */
    private val meal = Regex("\u0e23\u0e49\u0e32\u0e19\u0e2d\u0e32\u0e2b\u0e32\u0e23|\u0e01\u0e4b\u0e27\u0e22\u0e40\u0e15\u0e35\u0e4b\u0e22\u0e27|\u0e23\u0e49\u0e32\u0e19\u0e02\u0e49\u0e32\u0e27|\u0e02\u0e49\u0e32\u0e27\u0e21\u0e31\u0e19\u0e44\u0e01\u0e48|restaurant|\u0e2d\u0e32\u0e2b\u0e32\u0e23|dining|\u98df\u5802|\u9910\u5385|\u9910\u5ef3|\u0440\u0435\u0441\u0442\u043e\u0440\u0430\u043d|gastst[a\u00e4]tte")
}
