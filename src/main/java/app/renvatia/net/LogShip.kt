/*
 * Ships the app's debug log to the server while tracking runs: every five minutes the LogBus lines
 * added since the last shipment are posted to /api/logs. A failed post keeps them for the next
 * round. start is idempotent within a process.
 */
package app.renvatia.net

import android.content.Context
import app.renvatia.LogBus
import app.renvatia.LogLine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object LogShip {
    private const val INTERVAL_MS = 5 * 60_000L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var started = false
    // The newest line already shipped; lines after it in LogBus are still to go.
    private var shipped: LogLine? = null

    @Synchronized
    fun start(ctx: Context) {
        if (started) return
        started = true
        val app = ctx.applicationContext
        scope.launch {
            while (true) {
                delay(INTERVAL_MS)
                runCatching { ship(app) }
            }
        }
    }

    private suspend fun ship(ctx: Context) {
        if (RenvaTiaAuth.userId(ctx) == null) return
        val lines = LogBus.lines.value
        val from = shipped?.let { last -> lines.indexOfLast { it === last } + 1 } ?: 0
        val fresh = lines.drop(from)
        if (fresh.isEmpty()) return
        val body = JSONObject().put("lines", JSONArray(fresh.map { "${it.time} ${it.tag}: ${it.msg}" }))
        if (ApiClient.call(ctx, "POST", "/api/logs", body).ok) shipped = fresh.last()
    }
}
