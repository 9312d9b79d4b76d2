/*
 * Requests an original file's metadata for the signed-in user and accepts it only if the returned
 * id (compared ignoring case), the account, the protected flag and, for private reads, the private
 * cache scope and unlock state are still what they were before the call.
 */
package app.renvatia.net

import android.content.Context

/** Fetches an original file's metadata and re-checks it against the request and the current session. */
object OriginalApi {
    data class File(
        val id: String, val name: String, val mime: String, val size: Long,
        val protected: Boolean, val url: String,
    )

    suspend fun describe(context: Context, fileId: String, privateRead: Boolean = false): File {
        require(Regex("").matches(fileId))
        val user = RenvaTiaAuth.userId(context) ?: throw IllegalStateException("signed_out")
        /**
         * Captured before the request so a scope change made while the call is in flight fails the
         * check after it.
         */
        val privateScope = if (privateRead) AdultApi.cacheScope else null
        val response = ApiClient.call(context, "GET", "/api/files/$fileId/original", null,
            headers = if (privateRead) AdultApi.headers(context) else emptyMap(),
            userId = user)
        val json = response.json()
        if (!json.getString("fileId").equals(fileId, true)) throw IllegalStateException("original_id_changed")
        if (user != RenvaTiaAuth.userId(context)) throw IllegalStateException("account_changed")
        /**
         * A protected file on a normal read, or an unprotected one on a private read, both fail.
         */
        if (json.optBoolean("protected") != privateRead) throw IllegalStateException("private_boundary_changed")
        if (privateRead && (privateScope == null || privateScope != AdultApi.cacheScope || !AdultApi.unlocked))
            throw IllegalStateException("private_session_changed")
        return File(fileId, json.getString("name"), json.getString("mime"),
            json.getString("sizeBytes").toLong(), privateRead, json.getString("url"))
    }
}
