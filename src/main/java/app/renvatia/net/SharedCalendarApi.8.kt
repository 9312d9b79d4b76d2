/*
 * Declares the value types exchanged with the shared calendar endpoint, all nested in a class that
 * holds an OkHttpClient, by default the shared NetworkClient.client. Most of them are plain
 * immutable records built from or sent as JSON, with defaults so that a partial response still
 * yields an object. Task is the only one with behaviour: it turns itself into org.json command
 * objects for a save or a completion.
 */
package app.renvatia.net

import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the shared calendar endpoint.
 */
class SharedCalendarApi(
    private val http: OkHttpClient = NetworkClient.client,
) {
    /**
     * Only configured is required; with the defaults alone, an account reads as enabled, with
     * legacyHash false and no base URL or username.
     */
    data class AccountStatus(
        val configured: Boolean,
        val baseUrl: String? = null,
        val username: String? = null,
        val enabled: Boolean = true,
        val legacyHash: Boolean = false,
    )

    /**
     * Pairs an event id and version number with that event's reminder offsets.
     */
    data class ReminderSnapshot(
        val eventId: String,
        val previousVersion: Int,
        val reminderOffsets: List<Int>,
    )

    /**
     * Carries a revision number alongside the member list.
     */
    data class Members(
        val revision: Int,
        val members: List<String>,
    )

    data class DeleteSnapshot(
        val eventId: String,
        val previousVersion: Int,
    )

    /**
     * The two fields are independent, so a result can report a completed remote deletion together
     * with a publication error, which is null when there is none.
     */
    data class DeleteOutcome(
        val remoteDeleted: Boolean,
        val publicationError: AppLocalizedException? = null,
    )

    /**
     * An event's id, version, summary, start and end are required; the rest default to empty text,
     * the SharedEvent.BOTH assignee, recurrence "none", no reminders or attachments, and visible
     * on the calendar.
     */
    data class PrivateSource(
        val eventId: String,
        val version: Int,
        val summary: String,
        val description: String = "",
        val location: String = "",
        val assignee: String = SharedEvent.BOTH,
        val startsAt: String,
        val endsAt: String,
        val recurrence: String = "none",
        val reminderOffsets: List<Int> = emptyList(),
        val calendarVisible: Boolean = true,
        val attachments: List<SharedEvent.Attachment> = emptyList(),
    )

    /**
     * Amounts are Long values in the units the names give, so they stay whole numbers;
     * sourceMembers defaults to the two member constants on SharedEvent.
     */
    data class ExpensePublicationTarget(
        val linkId: String,
        val sourceEventId: String,
        val summary: String,
        val content: String,
        val assignedTo: String,
        val currency: String,
        val finalAmountPaise: Long,
        val baseAmountPaise: Long,
        val splitMode: String,
        val spender: String,
        val settlement: String,
        val calendarVisible: Boolean,
        val reminderOffsets: List<Int> = emptyList(),
        val exclusions: List<String> = emptyList(),
        val sourceAttachments: List<SharedEvent.Attachment> = emptyList(),
        val sourceMembers: List<String> = listOf(SharedEvent.ALEX, SharedEvent.TAMAR),
    )

    /**
     * Only revision and accepted are required; every list defaults to empty, so a reply that
     * carries one kind of record still parses, while members stays null to tell "not loaded" apart
     * from an empty household.
     */
    data class Envelope(
        val revision: Int,
        val accepted: Boolean,
        val notes: List<SharedNote> = emptyList(),
        val events: List<SharedEvent> = emptyList(),
        val expenses: List<SharedExpense> = emptyList(),
        val invoices: List<SharedInvoice> = emptyList(),
        val purchases: List<SharedPurchase> = emptyList(),
        val reminders: List<SharedReminder> = emptyList(),
        val tasks: List<SharedTaskItem> = emptyList(),
        val pendingMutations: Int = 0,
        val duplicate: Boolean = false,
        val reminderFocusId: String? = null,
        /** The server's calendar day. */
        val today: String? = null,
        /** Household members; null until loaded. */
        val members: Members? = null,
        /** A file the caller just uploaded: its URL and SHA-256. */
        val uploadedUrl: String? = null,
        val uploadedSha256: String? = null,
    )

    /**
     * occurrenceAssignees takes assignees only at construction, so copy(assignees = x) keeps the
     * old occurrence list unless it is passed too; command() writes absent dueOn, dueAt and rrule
     * as JSONObject.NULL because put with a Kotlin null would drop the key, and it leaves out
     * createdBy, bucket, occurrenceOn and reminderOffsets.
     */
    data class Task(
        val id: String,
        val title: String,
        val version: Int = 0,
        val description: String = "",
        val assignees: List<String> = emptyList(),
        /** Assignees of this occurrence; defaults to [assignees]. */
        val occurrenceAssignees: List<String> = assignees,
        val dueOn: String? = null,
        /** An optional time for the due day. */
        val dueAt: String? = null,
        val priority: String = "normal",
        val status: String = "pending",
        val rrule: String? = null,
        val rotate: Boolean = false,
        val calendarVisible: Boolean = true,
        val visibility: String = "shared",
        val createdBy: String = "",
        /** The task's due-day bucket. */
        val bucket: String = "later",
        /** This occurrence's date; null when not set. */
        val occurrenceOn: String? = null,
        /** Reminder offsets for this task. */
        val reminderOffsets: List<Int> = emptyList(),
    ) {
        /** The save command payload for this task. */
        fun command(): JSONObject = JSONObject()
            .put("action", "task.save")
            .put("id", id)
            .put("version", version)
            .put("title", title)
            .put("description", description)
            .put("assignees", JSONArray(assignees))
            .put("dueOn", dueOn ?: JSONObject.NULL)
            .put("dueAt", dueAt ?: JSONObject.NULL)
            .put("priority", priority)
            .put("status", status)
            .put("rrule", rrule ?: JSONObject.NULL)
            .put("rotate", rotate)
            .put("calendarVisible", calendarVisible)
            .put("visibility", visibility)

        /** The completion command for this task's occurrence. */
        fun complete(done: Boolean): JSONObject = JSONObject()
            .put("action", "task.complete")
            .put("id", id)
            .put("done", done)
            .put("occurrenceOn", occurrenceOn ?: JSONObject.NULL)
    }

    /**
     * Groups a task list with a day string held alongside it.
     */
    data class Tasks(
        val today: String,
        val tasks: List<Task>,
    )

}
