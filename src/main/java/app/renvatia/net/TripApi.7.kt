/*
 * Models a trip plan and its public share links as immutable data classes. Plan edits return new
 * copies: role changes move the start or finish role between stops, and date changes keep the trip
 * range and role-holding stops in step. PublicLink decides whether a link is live and which
 * renewal period its expiry matches.
 */
package app.renvatia.net

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit

object TripApi {

  data class Plan(
    val id: String,
    val title: String,
    val body: String = "",
    val startsOn: String = "",
    val dueOn: String = "",
    val revision: Int = 0,
    val shared: Boolean = false,
    val canEdit: Boolean = false,
    val fromHandle: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val places: List<Stop> = emptyList(),
    val vehicle: String? = null,
  ) {
    /**
     * Gives stop id the new role. A start or finish role pins that stop to the trip's start or due
     * date, clears until and keeps only the matching time, falling back to the trip's startTime or
     * endTime. Any other stop already holding that role is demoted to "stop", so the role moves
     * rather than being duplicated.
     */
    fun role(id: String, role: String): Plan =
      copy(
        places =
          places.map {
            when {
              it.id == id && role != "stop" ->
                it.copy(
                  on = if (role == "start") startsOn else dueOn,
                  until = null,
                  routeRole = role,
                  arrivalTime = if (role == "finish") it.arrivalTime ?: endTime else null,
                  departureTime =
                    if (role == "start") it.departureTime ?: startTime else null,
                  at = "visit",
                )
              it.id == id -> it.copy(routeRole = role)
              role != "stop" && it.routeRole == role -> it.copy(routeRole = "stop")
              else -> it
            }
          },
      )

    // Moving the start date shifts the due date and every stop by the same number of days.
    fun tripDate(key: String, value: String): Plan {
      // Shift is the day difference, used only when the start changes and both dates parse. Moving
      // the start three days later gives 3, while a parse failure gives 0 and falls through to
      // plain assignment.
      val shift =
        if (key == "startsOn" && value.isNotEmpty() && startsOn.isNotEmpty())
          runCatching {
              ChronoUnit.DAYS.between(LocalDate.parse(startsOn), LocalDate.parse(value))
            }
            .getOrDefault(0L)
        else 0L
      if (shift != 0L) {
        // If the shifted due date comes back null, the new start value becomes the due date.
        val finish = tripDate(this, shift, dueOn.ifEmpty { null }) ?: value
        return copy(
          startsOn = value,
          dueOn = finish,
          places =
            places.map {
              it.copy(
                on = tripDate(this, shift, it.on),
                until = tripDate(this, shift, it.until),
              )
            },
        )
      }
      // With no shift, the edited key is set directly. A value for the other key still widens the
      // range when it falls outside it, compared as strings.
      val start = if (key == "startsOn" || (value.isNotEmpty() && startsOn.isNotEmpty() && value < startsOn)) value else startsOn
      val finish = if (key == "dueOn" || (value.isNotEmpty() && dueOn.isNotEmpty() && value > dueOn)) value else dueOn
      return copy(
        startsOn = start,
        dueOn = finish,
        places =
          places.map {
            // Stops holding the start or finish role follow the new range ends, and all other
            // stops keep their dates.
            val target = when {
              it.routeRole == "start" && start.isNotEmpty() -> start
              it.routeRole == "finish" && finish.isNotEmpty() -> finish
              else -> null
            }
            target?.let { d -> it.copy(on = d) } ?: it
          },
      )
    }

    fun visible(day: String): List<Stop> = numbered().filter { it.onDay(day) }
}

  data class PublicLink(
    val id: String,
    val token: String,
    val summary: String,
    val expiresAt: String?,
    val revokedAt: String?,
    val updatedAt: String,
  ) {
    /**
     * A link is active when not revoked and its expiry is either absent or parses to a time after
     * now. An unparsable expiry counts as expired.
     */
    fun active(now: Instant = Instant.now()): Boolean =
      revokedAt == null && expiresAt?.let { runCatching { Instant.parse(it).isAfter(now) }.getOrDefault(false) } != false

    fun renewalDays(): Int? {
      val end = expiresAt ?: return null
      return runCatching {
        // Counts the days from the last update to expiry and rounds them. For example, 6.6 rounds
        // to 7 and is kept, but 14 or a parse failure becomes 30, and no expiry returns null.
        val days = Duration.between(Instant.parse(updatedAt), Instant.parse(end)).toMillis() / 86_400_000.0
        Math.rint(days).toInt().let { if (it in listOf(7, 30, 90)) it else 30 }
      }.getOrDefault(30)
    }
  }

}
