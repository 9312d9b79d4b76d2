/*
 * The answers of a proposal card posted in chat (ChatProposalCard): ready, maybe later or not now
 * on a shared space's item, recorded as the user's RSVP there (yes, maybe, no).
 */
package app.renvatia.net

import android.content.Context

class ReadySpaces(private val context: Context) {
    suspend fun act(space: String, id: String, action: String) {
        val answer = when (action) { "ready" -> "yes"; "maybeLater" -> "maybe"; else -> "no" }
        SharedCalendarApi.send(context, SharedCalendarApi.envelope(space, SharedPlannerApi.answer(id, answer)))
    }
}
