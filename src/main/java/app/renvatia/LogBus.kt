/*
 * The app's in-memory debug log: tagged, timestamped lines kept as a StateFlow for the log sheet
 * and the console card, also echoed to logcat.
 */
package app.renvatia

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Recent log lines (at most [MAX] kept, oldest first). */
object LogBus {
    private const val MAX = 500
    private val _lines = MutableStateFlow<List<LogLine>>(emptyList())
    val lines: StateFlow<List<LogLine>> = _lines.asStateFlow()

    fun log(tag: String, msg: String) {
        val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        _lines.update { (it + LogLine(time, tag, msg)).takeLast(MAX) }
        runCatching { Log.i("1ife/$tag", msg) }
    }

    fun clear() {
        _lines.value = emptyList()
    }
}
