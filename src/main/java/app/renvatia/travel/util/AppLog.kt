/*
 * Keeps an in-memory list of recent timestamped log lines and exposes it as a read-only StateFlow,
 * with access_token values masked before anything is stored. Each level method appends through
 * add, which builds a new list, drops the oldest line beyond 500 and then forwards NAV-tagged
 * lines and warnings or errors to LogBus. init and clear replace the whole buffer with a single
 * marker line, and dump joins the current snapshot.
 */
package app.renvatia.travel.util

import app.renvatia.LogBus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 应用内日志:带 tag 的循环缓冲(最多 MAX_LINES 行),以 StateFlow 暴露。
 * W/E 级别以及 tag="NAV" 的日志同时转发到 LogBus。
 */
object AppLog {
    private val _lines = MutableStateFlow<List<String>>(emptyList())
    val lines: StateFlow<List<String>> = _lines.asStateFlow()

    private const val MAX_LINES = 500
    private val sdf = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    /**
     * Group 1 keeps the "access_token=" prefix and the value runs up to the next & or whitespace,
     * so "q?access_token=abc&x=1" becomes "q?access_token=…&x=1".
     */
    private val token = Regex("(access_token=)[^&\\s]+")

    private fun add(level: String, tag: String, msg: String) {
        // 脱敏:access_token 的值不入日志
        val safe = msg.replace(token, "$1…")
        val line = "${sdf.format(Date())} $level/$tag: $safe"
        // A new list is assigned rather than mutated in place, so collectors get a new value. Each
        // call adds one line, so removing one element keeps the size at most 500.
        val current = _lines.value.toMutableList()
        current.add(line)
        if (current.size > MAX_LINES) current.removeAt(0)
        _lines.value = current

        // ── 同时转发到 LogBus 的 NAV 通道:
        // tag="NAV" 或 warn/error level 的日志自动带上 NAV 标签,无需
        // 每个调用方手写 LogBus.log(NAV, ...)。其他 tag+info 不转发。
        if (tag == "NAV") {
            // tag="NAV" 直调 → 原文转发,已经是 NAV 通道(避免双前缀)
            LogBus.log("NAV", safe)
        } else if (level == "W" || level == "E") {
            // 其他 tag 走 W/E → "LEVEL/TAG: msg" 形式
            LogBus.log("NAV", "$level/$tag: $safe")
        }
        // tag 相异 + level=I/D → 不转发
    }

    @Synchronized
    fun init() {
        // Discards all buffered lines and starts again from one marker line.
        _lines.value = listOf("--- log started ---")
    }

    @Synchronized
    fun d(tag: String, msg: String) = add("D", tag, msg)
    @Synchronized
    fun i(tag: String, msg: String) = add("I", tag, msg)
    @Synchronized
    fun w(tag: String, msg: String) = add("W", tag, msg)
    @Synchronized
    fun e(tag: String, msg: String) = add("E", tag, msg)

    @Synchronized
    fun clear() {
        _lines.value = listOf("--- log cleared ---")
    }

    /**
     * Reads one snapshot of the list, so lines added during the join are left out.
     */
    fun dump(): String = _lines.value.joinToString("\n")
}
