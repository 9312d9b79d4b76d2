/*
 * Writes made while the server could not be reached, kept per account on disk and sent again,
 * in order, once the network is back (ApiCache's reconnect hook calls replay).
 */
package app.renvatia.net

import android.content.Context
import app.renvatia.LogBus
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/** Queue of offline writes. An entry's [Entry.key] names what it writes: adding a key again
 *  replaces the queued write, so only the latest version is sent. */
object WriteOutbox {
    /** One queued request; [body] is the JSON text sent again as is. */
    data class Entry(val key: String, val method: String, val path: String, val body: String)

    private const val PREFS = "write_outbox"
    private val sending = Mutex()
    private val _entries = MutableStateFlow<List<Entry>>(emptyList())

    /** The signed-in account's queued writes, oldest first. */
    val entries: StateFlow<List<Entry>> = _entries.asStateFlow()

    /** True for a failure that never got a server answer (offline, DNS, timeout). */
    fun unreachable(e: Throwable): Boolean = e is IOException && e !is ApiClient.ApiException

    /** Queues a write for the signed-in account, replacing a queued one with the same key. */
    fun add(ctx: Context, key: String, method: String, path: String, body: JSONObject) {
        val owner = RenvaTiaAuth.userId(ctx) ?: return
        update(ctx, owner) { list -> list.filter { it.key != key } + Entry(key, method, path, body.toString()) }
        LogBus.log("NET", "queued $method ${path.substringBefore('?')}")
    }

    /** Drops the queued write with this key, if any. */
    fun remove(ctx: Context, key: String) {
        val owner = RenvaTiaAuth.userId(ctx) ?: return
        update(ctx, owner) { list -> list.filter { it.key != key } }
    }

    /** The signed-in account's queued writes whose key starts with [prefix], oldest first. */
    fun waiting(ctx: Context, prefix: String): List<Entry> {
        val owner = RenvaTiaAuth.userId(ctx) ?: return emptyList()
        return read(ctx, owner).also { _entries.value = it }.filter { it.key.startsWith(prefix) }
    }

    /** Sends the queued writes in order. It stops at the first one that still cannot reach the
     *  server; one the server refuses (4xx) is dropped, so it cannot block the rest. */
    suspend fun replay(ctx: Context) = sending.withLock {
        val owner = RenvaTiaAuth.userId(ctx) ?: return@withLock
        for (e in read(ctx, owner).also { _entries.value = it }) {
            try {
                val reply = ApiClient.call(ctx, e.method, e.path, JSONObject(e.body), userId = owner)
                // A queued expense create hands its saved row to the expense screens.
                if (e.key.startsWith(CalendarApi.EXPENSE_KEY))
                    CalendarApi.queuedExpenseSent(e.key.removePrefix(CalendarApi.EXPENSE_KEY), reply.json())
                ApiClient.changed(e.path)
            } catch (x: Exception) {
                if (x is CancellationException) throw x
                if (unreachable(x) || (x as? ApiClient.ApiException)?.let { it.status >= 500 || it.status == 401 || it.status == 409 } == true) return@withLock
                LogBus.log("NET", "dropped queued ${e.method} ${e.path.substringBefore('?')}: ${x.message}")
            }
            // An entry re-queued with new content while it was being sent stays for the next run.
            update(ctx, owner) { list -> list.filter { it != e } }
        }
    }

    @Synchronized
    private fun update(ctx: Context, owner: String, change: (List<Entry>) -> List<Entry>) {
        val next = change(read(ctx, owner))
        val json = JSONArray(next.map {
            JSONObject().put("key", it.key).put("method", it.method).put("path", it.path).put("body", it.body)
        })
        prefs(ctx).edit().putString(owner, json.toString()).apply()
        if (RenvaTiaAuth.userId(ctx) == owner) _entries.value = next
    }

    @Synchronized
    private fun read(ctx: Context, owner: String): List<Entry> {
        val a = runCatching { JSONArray(prefs(ctx).getString(owner, "[]")) }.getOrElse { JSONArray() }
        return List(a.length()) { a.getJSONObject(it) }.map {
            Entry(it.getString("key"), it.getString("method"), it.getString("path"), it.getString("body"))
        }
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
