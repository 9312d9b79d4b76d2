/*
 * The outcome of a write to a shared space's finance (SharedFinanceApi): done, with the server's
 * operation id and the record's new version, or an error the screen shows as "not allowed" or
 * "not synced", with the server's message.
 */
package app.renvatia.net

import org.json.JSONObject

sealed interface SpaceMutationOutcome {
    data class Done(val opId: OpId, val version: Int) : SpaceMutationOutcome
    data class Error(val ui: SyncFailureUi, val message: String) : SpaceMutationOutcome
}

/** How a failed shared write shows: refused for my role, or not sent through. */
enum class SyncFailureUi { DENIED, SYNC }

/** The server's id of one operation. */
@JvmInline
value class OpId(val value: String) {
    companion object {
        fun parse(s: String): OpId = OpId(s)
    }
}

/** The contract code of an error answer ({error}), or null. */
val ApiClient.Reply.contractCode: String?
    get() = runCatching { JSONObject(body).optString("error").ifEmpty { null } }.getOrNull()

/** The message of an error answer, "[prefix]: message"; null when it has none. */
fun ApiClient.Reply.message(prefix: String): String? =
    runCatching { JSONObject(body).optString("message").ifEmpty { null } }.getOrNull()?.let { "$prefix: $it" }
